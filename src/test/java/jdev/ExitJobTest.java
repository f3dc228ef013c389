package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

// Exit quits the game, so it runs on a phone of its own.
public class ExitJobTest {
    @Test
    public void job09ExitShowsTwoPicturesThenOpensTheLinkAndQuits() throws Exception {
        // Exit is item 7 of the menu, state 6; the right soft key backs out to the menu first.
        open(7);
        waitState(6);
        assertTrue(drawn());
        press(RIGHT_SOFT);
        waitState(100);
        open(7);
        waitState(6);
        // held for a while, the key still takes one step
        hold(LEFT_SOFT, 12);
        pause(300);
        assertNotNull(CatMID.instance);
        assertEquals(6, state());
        assertTrue(((Boolean) get(screen, "exitReady")).booleanValue());
        assertTrue(drawn());
        // This key goes straight to the screen, without the frame waits of press, because the game
        // quits on it.
        screen.keyPressed(LEFT_SOFT);
        waitFor(new Condition() {
            public boolean holds() {
                return CatMID.instance == null;
            }
        }, 5000);
        assertTrue(messages.toString().indexOf("http://games.example") >= 0);
        assertTrue(((Boolean) get(screen, "quitRequested")).booleanValue());
    }
}
