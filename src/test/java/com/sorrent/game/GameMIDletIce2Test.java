/*
 * Drives the one headless MIDlet that Game.midlet starts through its states: title to game by the
 * left soft key, the swapped soft-key layout from swapped.jad, pausing and resuming through the
 * MIDlet lifecycle calls, and a message that holds play until fire. The tests share static state
 * in LevelController, Screen and CommandBar, so the setup resumes the controller and title()
 * leaves any running game before showing the title.
 */
package com.sorrent.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.CommandBar;
import unnamed.Game;
import unnamed.LevelController;
import unnamed.Screen;
import unnamed.Strings;
import unnamed.Viewport;

public class GameMIDletIce2Test {
    private GameMIDletIce2 midlet;

    @Before
    public void start() throws Exception {
        midlet = Game.midlet();
        // showMessage pauses the controller (see the last test), so resuming here keeps an earlier
        // test's pause from freezing this one.
        LevelController.resume();
    }

    private void title() {
        // Leaving the game before the state change keeps a game started by an earlier test from
        // running under the title.
        midlet.leaveGame();
        midlet.changeState(GameMIDletIce2.TITLE);
    }

    @Test
    public void selectStartsANewGameWithTheLoadingPanelThenLevelZero() throws Exception {
        title();
        // Lives are zeroed so that the later value of 3 proves Select resets them for the new
        // game.
        LevelController.lives = 0;
        Game.key(CommandBar.leftKeyCode);
        assertEquals(GameMIDletIce2.GAME, midlet.state);
        assertEquals(3, LevelController.lives);
        assertEquals(1, LevelController.gamePhase);
        Viewport viewport = Screen.viewport;
        Image loading = Game.paint();
        // Phase 1 is checked by a panel colour at x 14, mid-height, and by bright text in a band 8
        // rows high between x 14 and width - 14.
        assertEquals(0x203050, Game.pixel(loading, 14, viewport.height >> 1));
        assertNotNull(Game.brightSpan(loading, 14, viewport.height / 2 - 4, viewport.width - 14, viewport.height / 2 + 4));
        // Two 40 ms frames load level 0 and raise its intro message, string 36; the left key then
        // dismisses it, and holding RIGHT for 20 frames moves the player right.
        Game.frames(2);
        assertEquals(0, LevelController.levelIndex);
        assertEquals(GameMIDletIce2.MESSAGE, midlet.state);
        assertEquals(Strings.getString(36), midlet.message);
        Game.key(CommandBar.leftKeyCode);
        int x = LevelController.player.pos[0];
        Game.hold(Game.RIGHT, 20);
        assertTrue(LevelController.player.pos[0] > x);
    }

    @Test
    public void placementOneSwapsTheSoftKeysLabelsAndCodes() throws Exception {
        title();
        // swapped.jad swaps the codes, so the left soft key sends -7 and the right sends -6.
        assertEquals(-7, CommandBar.leftKeyCode);
        assertEquals(-6, CommandBar.rightKeyCode);
        Viewport viewport = Screen.viewport;
        Image image = Game.paint();
        int[] right = Game.brightSpan(image, viewport.width / 2, viewport.bottom, viewport.width, viewport.height);
        int[] left = Game.brightSpan(image, 0, viewport.bottom, viewport.width / 2, viewport.height);
        // Each label's bright pixels must span its string's font width within 2 pixels: string 12
        // in the right half and string 18 in the left half.
        assertEquals(viewport.font.stringWidth(Strings.getString(12)), right[1] - right[0], 2);
        assertEquals(viewport.font.stringWidth(Strings.getString(18)), left[1] - left[0], 2);
        Game.key(-7);
        assertEquals(GameMIDletIce2.GAME, midlet.state);
    }

    @Test
    public void pausingStopsThePlayLoopAndResumingRepaintsTheHud() throws Exception {
        Game.level(0);
        // A speed of 8192 makes the player move whenever frames actually run, so an unchanged x
        // shows the loop is stopped.
        LevelController.player.values[2] = 8192;
        midlet.pauseApp();
        int x = LevelController.player.pos[0];
        Game.frames(10);
        assertEquals(x, LevelController.player.pos[0]);
        // With fadeTimer at 0 the HUD draws only its dirty sections (see DrawingTest), so the HUD
        // colour at (150, 35) after startApp shows resuming marks it for redraw.
        LevelController.fadeTimer = 0;
        midlet.startApp();
        assertEquals(0x1E2846, Game.pixel(Game.paint(), 150, 35));
        Game.frames(10);
        assertTrue(LevelController.player.pos[0] > x);
    }

    @Test
    public void aMessagePausesTheGameUntilFireThenMenuIsOffered() throws Exception {
        Game.level(0);
        LevelController.player.values[2] = 8192;
        // The message pauses the controller and puts command 3 on the left soft key; five frames
        // then leave x unchanged.
        midlet.showMessage(Strings.getString(61));
        assertTrue(LevelController.isPaused());
        assertSame(CommandBar.getCommand(3), CommandBar.leftCommand());
        int x = LevelController.player.pos[0];
        Game.frames(5);
        assertEquals(x, LevelController.player.pos[0]);
        // Fire dismisses the message, unpauses play and puts command 4 on the left soft key.
        Game.press(Game.FIRE);
        assertEquals(GameMIDletIce2.GAME, midlet.state);
        assertFalse(LevelController.isPaused());
        assertSame(CommandBar.getCommand(4), CommandBar.leftCommand());
    }
}
