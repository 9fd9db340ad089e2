package com.lemon.faceu.sdk.state;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Moves between the states its user defines: addRule(state, action, nextState) says which state an
 * action leads to from a state; doAction follows the rule of the current state. A pair without a
 * rule leaves the state as it is.
 */
public class StateMachine {

    static final String TAG = "StateMachine";

    final Map<Long, Integer> rules = new HashMap<>();
    /**
     * 0 until setState; every rule is looked up from the current value.
     */
    int state;

    static long key(int state, int action) {
        // State in the high 32 bits, action in the low; the mask keeps a negative action from
        // overwriting the state. State 1 with action -1 gives 0x00000001FFFFFFFF.
        return ((long) state << 32) | (action & 0xffffffffL);
    }

    public synchronized void addRule(int state, int action, int nextState) {
        rules.put(key(state, action), nextState);
    }

    public synchronized boolean hasRule(int state, int action) {
        return rules.containsKey(key(state, action));
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * Follows the rule for the current state and action; false (state unchanged) when there is none.
     */
    public synchronized boolean doAction(int action) {
        Integer next = rules.get(key(state, action));
        if (null == next) {
            // Logged as an error and the state is left as it is.
            Logger.e(TAG, "no rule for state-action %d-%d", state, action);
            return false;
        }
        state = next;
        return true;
    }
}
