// Stand-in for the state machine base class of the state machine runtime the reader state machine
// (readers.common.ReaderStateMachine) was generated for; no Maven artifact has this package.
package statemachine;

public abstract class StateMachine {
    // The current state; subclasses dispatch each event to it.
    protected State state;
    // The name of the event being handled, for error messages.
    protected String transition = "";

    protected StateMachine(State initialState) {
        this.state = initialState;
    }

    public void setState(State state) {
        this.state = state;
    }

    // Called when a transition's actions begin, before setState ends it. The current state is
    // kept, so a listener called during the actions can still read it.
    public void lock() {
    }

    public String getTransition() {
        return transition;
    }

    // Runs the entry actions of the current state.
    public abstract void start();
}
