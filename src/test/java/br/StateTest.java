/*
 * Checks State on its own: one test saves it and reads it back through the emulator's record
 * store, and the other checks how positions for each book follow the current book index.
 */
package br;

import static org.junit.Assert.*;

import org.junit.Test;

public class StateTest {
    @Test
    public void saveAndReadKeepEveryField() throws Exception {
        Phone.start(); // the record store is the phone's
        State state = new State(true, 2);
        state.setCurTextIndex(1);
        state.setCurPosition(42);
        state.save();
        State read = State.read();
        assertTrue(read.isTransposed());
        assertEquals(1, read.getCurTextIndex());
        assertEquals(42, read.getCurPosition());
        assertEquals(0, read.getPosition(0));
    }

    @Test
    public void positionsGrowWithTheIndexAndIgnoreOutOfRange() {
        State state = new State(false, 1);
        state.setCurPosition(7);
        // Moving the index to 3 makes room for it, so the new entry reads 0 and book 0 keeps its
        // 7. A negative position is then ignored.
        state.setCurTextIndex(3);
        assertEquals(0, state.getCurPosition());
        assertEquals(7, state.getPosition(0));
        state.setCurPosition(-5);
        assertEquals(0, state.getPosition(3));
        state.setCurPosition(9);
        assertEquals(9, state.getPosition(3));

        // The test expects this set at index 4 to be dropped. With index -1, the current position
        // reads 0 and cannot be set.
        state.setPosition(4, 1);
        state.setCurTextIndex(-1);
        state.setCurPosition(1);
        assertEquals(0, state.getCurPosition());
        assertEquals(0, state.getPosition(4));
    }
}
