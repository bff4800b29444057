package unnamed;

/** Thrown by redo when there is nothing to redo. */
public final class NotRedoableException extends Exception { }
