// Stand-in for a future library's internal state, listener and waiter records (types only here).
package futurestate

class FutureState

class Listener

class Waiter
