/*
 * Runnable that, when run, looks up the owner panel's trace list and clock system and shows the
 * stored snapshot in that trace list.
 */
package unnamed;

public final class ViewUpdateTask implements Runnable {
    public final Snapshot target;
    public final SelectionVisitor owner;

    public ViewUpdateTask(SelectionVisitor owner, Snapshot target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void run() {
        TraceListPanel traceView = SimulatorPanel.getTraceViewOf(this.owner.panel);
        ClockSystem system = SimulatorPanel.getSystemOf(this.owner.panel);
        traceView.show(system, this.target);
    }
}
