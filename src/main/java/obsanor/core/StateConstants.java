/*
 * Holds one shared State built from the name NULL and the number 1.
 */
package obsanor.core;

import state.State;

public abstract class StateConstants {
    public static final State nullState = new State("NULL", 1);
}
