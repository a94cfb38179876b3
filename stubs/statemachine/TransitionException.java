// Stand-in for the "event not handled in this state" exception of the state machine runtime the
// reader state machine (readers.common.ReaderStateMachine) was generated for.
package statemachine;

public class TransitionException extends RuntimeException {
    public TransitionException(String message) {
        super(message);
    }
}
