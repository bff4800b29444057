//This file was generated from TALVITEC 1.0

/*
The receiver can get the token.
*/
E<> R.got

/*
At most three handovers.
*/
A[] n <= 3

/*
The system never deadlocks,
which does not hold.
*/
A[] not \
deadlock
