/*
 * Declares one abstract callback that receives an integer id and its boolean state.
 */
package app.state;

public abstract class StateCallback {
    public abstract void setState(int id, boolean state);
}
