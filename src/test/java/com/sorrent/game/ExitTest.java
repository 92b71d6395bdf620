/*
 * Starts the shared headless MIDlet, checks it opens on the title with commands 2 and 5 on the
 * left and right soft keys and a fixed corner colour, then presses the right soft key and expects
 * the emulator to drop this MIDlet.
 */
package com.sorrent.game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.CommandBar;
import unnamed.Game;

/** In a JVM of its own (surefire's reuseForks is false): Exit ends the MIDlet. */
public class ExitTest {
    @Test
    public void theTitleOffersSelectAndExitAndExitEndsTheMidlet() throws Exception {
        GameMIDletIce2 midlet = Game.midlet();
        assertEquals(GameMIDletIce2.TITLE, midlet.state);
        assertSame(CommandBar.getCommand(2), CommandBar.leftCommand());
        assertSame(CommandBar.getCommand(5), CommandBar.rightCommand());
        assertEquals(0x1E3C78, Game.pixel(Game.paint(), 2, 2));
        Game.key(CommandBar.rightKeyCode);
        // The MIDlet ends asynchronously, so the check waits before asking for the current MIDlet.
        Thread.sleep(500);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
