package com.sorrent.game;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

import unnamed.CommandBar;
import unnamed.LevelController;
import unnamed.Screen;
import unnamed.Viewport;

/**
 * The MIDlet: the canvas, the play loop, and what the canvas shows. Viewport runs the soft keys'
 * commands through commandAction.
 */
public class GameMIDletIce2 extends MIDlet implements CommandListener, Runnable {
    /** States: nothing, the game, a message over the paused game, the title screen */
    public static final int NONE = 0, GAME = 1, MESSAGE = 2, TITLE = 3;
    public int state;
    /** The text the message state shows */
    public String message;
    private Thread loop;
    private final Timer timer = new Timer();
    /** Tone of each sound cue: 2 level started, 3 player lost, 6 ending */
    private static final int[] NOTES = {
            60, 60, 72, 48, 60, 60, 84
    };

    /**
     * The Viewport exists only after the first start, so a later startApp is a return from pause
     * and just resumes play.
     */
    protected void startApp() {
        if (Screen.viewport == null) {
            Screen.midlet = this;
            // Camera reads Screen.viewport when its class initializes, so the Viewport must exist
            // before the first level is loaded.
            Screen.viewport = new Viewport();
            Display.getDisplay(this).setCurrent(Screen.viewport);
            CommandBar.init();
            // This needs the Viewport, because changeState repaints it.
            changeState(TITLE);
            (loop = new Thread(this)).start();
        } else {
            LevelController.resume();
        }
    }

    protected void pauseApp() {
        LevelController.pause();
    }

    public void destroyApp(boolean unconditional) {
        // Clearing loop ends run at its next check, because the play thread no longer matches it.
        loop = null;
    }

    public void run() {
        // Only the thread stored in loop keeps stepping, so a stale loop thread stops by itself.
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            Viewport viewport = Screen.viewport;
            // The first step after savedTime is 0 gets delta 0 rather than the whole clock value.
            int delta = viewport.savedTime == 0L ? 0 : (int) (now - viewport.savedTime);
            viewport.savedTime = now;
            if (state == GAME) LevelController.updateGame(delta);
            try {
                // getTargetFps must not return 0. The sleep is fixed (at 20 fps, 50 ms), and delta
                // takes up the time each step itself costs.
                Thread.sleep(1000 / LevelController.getTargetFps());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Picks what the canvas shows, and the title's and message's commands */
    public void changeState(int newState) {
        state = newState;
        if (newState == TITLE) CommandBar.setCommands(2, 5);
        if (newState == MESSAGE) CommandBar.setCommands(3, -1);
        requestRepaint();
    }

    public void leaveGame() {
        // NONE comes first so that paint stops drawing the level while it is unloaded.
        state = NONE;
        LevelController.unloadLevel();
    }

    /** Shows text over the paused game until OK or FIRE */
    public void showMessage(String text) {
        message = text;
        LevelController.pause();
        changeState(MESSAGE);
    }

    /** Plays the event's sound cue after the delay */
    public void postEvent(final int event, int delayMs) {
        // The cue plays on the Timer's thread, not on the play loop.
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    // The low 16 bits of event index NOTES and must be 0 to 6. The tone lasts 150
                    // ms at volume 60.
                    Manager.playTone(NOTES[event & 0xffff], 150, 60);
                } catch (MediaException e) {
                    // No audio device: the game goes on silent
                }
            }
        }, delayMs);
    }

    public void requestRepaint() {
        Screen.viewport.repaint();
    }

    public void syncState() {
        Screen.viewport.serviceRepaints();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == CommandBar.getCommand(2)) {
            LevelController.resetGame();
            LevelController.startLevel(0);
            // GAME is set only after the level is loaded, because the loop updates the game as
            // soon as it sees that state.
            changeState(GAME);
        } else if (command == CommandBar.getCommand(5)) {
            destroyApp(true);
            notifyDestroyed();
        } else if (command == CommandBar.getCommand(3)) {
            changeState(GAME);
            LevelController.resume();
            CommandBar.setCommands(4, -1);
        } else if (command == CommandBar.getCommand(4)) {
            // Phase 5 shows the in-game menu, with Resume (7) and Quit (8) on the soft keys.
            LevelController.gamePhase = 5;
            CommandBar.setCommands(7, 8);
        } else if (command == CommandBar.getCommand(7)) {
            LevelController.gamePhase = 0;
            CommandBar.setCommands(4, -1);
        } else if (command == CommandBar.getCommand(8)) {
            LevelController.gamePhase = 4;
        }
    }
}
