// Stand-in for the state class of the state machine runtime the reader state machine
// (readers.common.ReaderStateMachine) was generated for; no Maven artifact has this package.
package statemachine;

public abstract class State {
    private final String name;

    protected State(String name, int ordinal) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
