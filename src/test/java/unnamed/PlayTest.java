/*
 * Plays scripted scenes through Game's helpers. Each test starts a level, uses Game.place to put
 * the player on a ground segment at a pixel x with a speed, steps 40 ms frames, and then checks
 * LevelController's counters and HUD copies, links between sprites, and the MIDlet's messages and
 * states. The scenes cover pickups, hazards and losing the player, the lift and the one-way
 * platform, the avalanche, the checkpoint, lives, level goals and the ending, and the in-game
 * menu. The last two tests exercise block collisions directly and the release of a sprite that
 * falls out of the world.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sorrent.game.GameMIDletIce2;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
    @Test
    public void aPickupRaisesTheCountAndFlashesTheMarker() throws Exception {
        Game.level(0);
        int count = LevelController.coinsCollected;
        // The player starts at 290 px (18560 units) on segment 0 at speed 4000 and reaches the
        // pickup within 10 frames. The HUD copy must then equal the count, and hintTime must lie
        // ahead of the elapsed time.
        Game.place(0, 290, 4000);
        Game.frames(10);
        assertEquals(count + 1, LevelController.coinsCollected);
        assertEquals(LevelController.coinsCollected, LevelController.hudCollected);
        assertTrue(LevelController.hintTime > LevelController.elapsedTime);
    }

    @Test
    public void aHazardHurtsShakesAndAtNoHealthLosesThePlayer() throws Exception {
        Game.level(0);
        // At health 512 the hazard at 970 px leaves the HUD health at 256 and switches the
        // portrait to 1.
        LevelController.health = 512;
        Game.place(0, 970, 4000);
        Game.frames(6);
        assertEquals(256, LevelController.hudHealth);
        assertEquals(1, LevelController.hudPortrait);
        assertTrue(LevelController.hurtTime > 0);
        // The play freezes for the 500 window
        Game.frames(20);
        // The second hazard, at 1680 px on segment 1, takes the remaining 256 to 0. The state bits
        // read 0 at first and 12 twenty frames later, the value each loss test expects.
        Game.place(1, 1680, 4000);
        Game.frames(6);
        assertEquals(0, LevelController.hudHealth);
        assertEquals(0, LevelController.player.values[6] & 0xe);
        Game.frames(20);
        assertEquals(12, LevelController.player.values[6] & 0xe);
    }

    @Test
    public void aSwitchStartsTheLiftWhichCarriesThePlayerUpAndDown() throws Exception {
        Game.level(1);
        // Game.find returns the first sprite of a type, so lift is the first sprite of type 10.
        Sprite player = LevelController.player, lift = Game.find(10);
        Game.place(0, 980, 3000);
        Game.frames(10);
        // Riding over 980 px removes the type-4 sprite, which WorldTest shows linked to the lift.
        assertNull(Game.find(4));
        // A rider sits 1792 units above the lift's position, so this drops the player from 256
        // units (4 px) higher, with speed and state zeroed so that it lands.
        player.setPosition(lift.pos[0], lift.pos[1] - 1792 - 256);
        player.values[2] = player.values[6] = 0;
        Game.frames(10);
        assertSame(lift, player.linked);
        assertSame(player, lift.linked);
        int low = player.pos[1];
        // Sixty frames carry the rider up. After 120 more the lift's vertical speed is positive,
        // moving it down, and the rider stays exactly 1792 units above it.
        Game.frames(60);
        assertTrue(player.pos[1] < low);
        Game.frames(120);
        assertTrue(lift.values[3] > 0);
        assertEquals(lift.pos[1] - 1792, player.pos[1]);
        // Jumping for one frame unlinks the lift, and the player's vertical speed becomes
        // negative.
        Game.hold(Game.UP, 1);
        assertNull(lift.linked);
        assertTrue(player.values[3] < 0);
    }

    @Test
    public void theOneWayPlatformLetsAJumpThroughFromBelowAndCarriesOnTop() throws Exception {
        Game.level(1);
        // From a standstill at 1400 px on segment 1, a jump and 40 frames end with the player
        // linked to the type-16 sprite.
        Game.place(1, 1400, 0);
        Game.hold(Game.UP, 1);
        Game.frames(40);
        assertSame(Game.find(16), LevelController.player.linked);
    }

    @Test
    public void theAvalancheShowsItsAlertAndBandAndCatchesAStandingPlayer() throws Exception {
        Game.level(1);
        // Passing 2580 px on segment 2 at speed 8000 sets off the avalanche within 5 frames.
        Game.place(2, 2580, 8000);
        Game.frames(5);
        assertTrue(LevelController.avalancheActive);
        assertTrue(LevelController.alertTime > LevelController.elapsedTime);
        Image image = Game.paint();
        // The white pixel two rows above the viewport's bottom is the band, and bright text one
        // line high, a quarter of the way down the clip area, is the alert.
        assertEquals(0xFFFFFF, Game.pixel(image, 1, Screen.viewport.bottom - 2));
        assertNotNull(Game.brightSpan(image, 0, Screen.viewport.clipY + Screen.viewport.clipHeight / 4, Screen.viewport.width,
                Screen.viewport.clipY + Screen.viewport.clipHeight / 4 + LevelController.lineHeight));
        // With the player stopped, 100 frames (4 s) let the avalanche reach it and set the loss
        // value 12.
        LevelController.player.values[2] = 0;
        Game.frames(100);
        assertEquals(12, LevelController.player.values[6] & 0xe);
    }

    @Test
    public void theFlagShowsTheCheckpointIcon() throws Exception {
        Game.level(1);
        // Passing 1420 px on segment 1 must push checkpointTime past the elapsed time and set
        // flipped.
        Game.place(1, 1420, 4000);
        Game.frames(10);
        assertTrue(LevelController.checkpointTime > LevelController.elapsedTime);
        assertTrue(LevelController.flipped);
    }

    @Test
    public void aLostPlayerCostsALifeAndRestartsTheLevelUntilNoLifeIsLeft() throws Exception {
        Game.level(0);
        int startX = LevelController.savedX;
        Game.place(1, 2000, 4000);
        // resetPlayer is called directly to lose the player. Forty frames then play out the loss:
        // lives drop from 3 to 2 and message 62 is shown.
        LevelController.resetPlayer();
        Game.frames(40);
        assertEquals(2, LevelController.lives);
        assertEquals(Strings.getString(62), Screen.midlet.message);
        // Fire dismisses the message, and four frames restart the level in phase 0 at the saved x,
        // with deadlineTime set ahead.
        Game.press(Game.FIRE);
        Game.frames(4);
        assertEquals(0, LevelController.gamePhase);
        assertEquals(startX, LevelController.player.pos[0]);
        assertTrue(LevelController.deadlineTime > LevelController.elapsedTime);
        // With no lives left the same loss shows message 63, and fire leads back to the title.
        LevelController.lives = 0;
        LevelController.resetPlayer();
        Game.frames(40);
        assertEquals(Strings.getString(63), Screen.midlet.message);
        Game.press(Game.FIRE);
        Game.frames(3);
        assertEquals(GameMIDletIce2.TITLE, Screen.midlet.state);
        // A new game's intro message still offers OK
        Game.key(CommandBar.leftKeyCode);
        Game.frames(2);
        assertSame(CommandBar.getCommand(3), CommandBar.leftCommand());
    }

    @Test
    public void theGoalLoadsTheNextLevelAndAfterTheLastTheEndingLeadsToTheTitle() throws Exception {
        Game.level(0);
        // The goal is near 3870 px on segment 2. From level 0 it loads level 1 with message 37;
        // from level 4 it enters phase 6, where holding fire for 2 frames returns to the title.
        Game.place(2, 3870, 4000);
        Game.frames(10);
        assertEquals(1, LevelController.levelIndex);
        assertEquals(Strings.getString(37), Screen.midlet.message);
        Game.level(4);
        Game.place(2, 3870, 4000);
        Game.frames(10);
        assertEquals(6, LevelController.gamePhase);
        Game.hold(Game.FIRE, 2);
        assertEquals(GameMIDletIce2.TITLE, Screen.midlet.state);
    }

    @Test
    public void theMenuFreezesTheGameUnderTheDialogUntilResumeAndQuitLeads() throws Exception {
        Game.level(0);
        Game.place(0, 20, 8000);
        // The left soft key during play opens phase 5 and puts command 8 on the right soft key.
        // The player's x stays fixed while the dialog colour is drawn mid-clip.
        Game.key(CommandBar.leftKeyCode);
        assertEquals(5, LevelController.gamePhase);
        assertSame(CommandBar.getCommand(8), CommandBar.rightCommand());
        int x = LevelController.player.pos[0];
        Game.frames(5);
        assertEquals(x, LevelController.player.pos[0]);
        assertEquals(0x203050, Game.pixel(Game.paint(), 40, Screen.viewport.clipY + Screen.viewport.clipHeight / 2 - 4));
        // Pressing left again resumes play. Left and then right quits to the title.
        Game.key(CommandBar.leftKeyCode);
        Game.frames(5);
        assertTrue(LevelController.player.pos[0] > x);
        Game.key(CommandBar.leftKeyCode);
        Game.key(CommandBar.rightKeyCode);
        Game.frames(2);
        assertEquals(GameMIDletIce2.TITLE, Screen.midlet.state);
    }

    @Test
    public void solidSidesStopTheMoverAndItsTopCarriesIt() {
        Sprite block = new Sprite(), mover = new Sprite();
        block.reset();
        block.type = 0;
        mover.reset();
        mover.newValues[2] = mover.newValues[3] = 5000;
        // Side 1 stops the horizontal speed and side 3 the vertical one. Side 2 (on top) links
        // both sprites both ways, sets flag bits to 8 and sets bit 0 of newValues[6], the bit that
        // WorldTest reads as grounded.
        block.onCollision(mover, 1);
        assertEquals(0, mover.newValues[2]);
        block.onCollision(mover, 3);
        assertEquals(0, mover.newValues[3]);
        block.onCollision(mover, 2);
        assertSame(mover, block.linked);
        assertSame(block, mover.linked);
        assertEquals(8, mover.flags & 0xe);
        assertEquals(1, mover.newValues[6] & 1);
    }

    @Test
    public void aSpriteFallenOutOfTheWorldIsReleasedAndARetryStartsTheAvalancheAtTheDeadline() throws Exception {
        Game.level(0);
        Sprite rock = SpriteManager.allocate(7);
        // A next y one unit below Camera.groundY is enough for update to release the sprite,
        // leaving type -1.
        rock.newValues[1] = Camera.groundY + 1;
        rock.update();
        assertEquals(-1, rock.type);
        // The sprite before it in the update list still moves in the frame of the release
        int x = LevelController.player.pos[0] + 50000;
        // other is allocated before the falling rock, and 50000 units (about 781 px) ahead of the
        // player; the check is that it still falls from y 0 during the frame that releases the
        // rock.
        Sprite other = SpriteManager.allocate(7);
        other.setPosition(x, 0);
        rock = SpriteManager.allocate(7);
        rock.setPosition(x, Camera.groundY - 10);
        rock.values[3] = rock.newValues[3] = 20000;
        Game.frames(1);
        assertEquals(-1, rock.type);
        assertTrue(other.pos[1] > 0);
        LevelController.avalancheActive = false;
        // With the avalanche off and the deadline one unit in the past, a single player update
        // must start it and set the alert time ahead.
        LevelController.deadlineTime = LevelController.elapsedTime - 1;
        LevelController.player.update();
        assertTrue(LevelController.avalancheActive);
        assertTrue(LevelController.alertTime > LevelController.elapsedTime);
    }
}
