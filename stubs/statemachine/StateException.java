// Stand-in for the "no current state" exception of the state machine runtime the reader state
// machine (readers.common.ReaderStateMachine) was generated for.
package statemachine;

public class StateException extends RuntimeException {
    public StateException() {
        super("The state machine has no current state");
    }
}
