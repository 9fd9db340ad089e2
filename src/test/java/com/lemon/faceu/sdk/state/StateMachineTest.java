package com.lemon.faceu.sdk.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The machine follows the rules its user defines; a pair without a rule changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    // The rules of SinglePicRecvProcessor: 1 download, 2 save, 3 done, 4 failed; action 0
    // advances, 1 fails.
    static StateMachine picRecvMachine() {
        // Rules are (from, action, to). No rule leaves state 3 or 4, so no action moves the
        // machine out of either.
        StateMachine machine = new StateMachine();
        machine.addRule(1, 0, 2);
        machine.addRule(2, 0, 3);
        machine.addRule(1, 1, 4);
        machine.addRule(2, 1, 4);
        machine.setState(1);
        return machine;
    }

    @Test
    public void actionsMoveAlongTheRules() {
        StateMachine machine = picRecvMachine();
        assertTrue(machine.doAction(0));
        assertEquals(2, machine.getState());
        // From 2, action 1 takes the rule added for failing, ending in 4.
        assertTrue(machine.doAction(1));
        assertEquals(4, machine.getState());
    }

    @Test
    public void pairWithoutRuleLeavesTheState() {
        StateMachine machine = picRecvMachine();
        // setState jumps to any state, whatever the rules say.
        machine.setState(3);
        assertFalse(machine.hasRule(3, 0));
        // Without a matching rule, doAction returns false and the state stays as it was.
        assertFalse(machine.doAction(0));
        assertEquals(3, machine.getState());
    }
}
