// Stand-in for kotlinx-coroutines' internal Symbol (a named marker object), as obsanor.core.StateConstants makes it.
package state;

public final class State {
    public final String name;
    public final int kind;

    public State(String name, int kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
