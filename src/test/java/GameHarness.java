/*
 * Holds the helpers every UI test shares. start launches MicroEmulator's headless runner only
 * while no GTSMIDlet exists, then waits until the canvas is current, and mainMenu moves past the
 * intro. press, waitState and waitFor pace input and poll GameCanvas's statics. The MIDlet and its
 * static state outlive each test, so callers must set whatever they depend on.
 */
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GTSMIDlet once per test JVM in MicroEmulator without a display (240x320, RMS in
 * memory), and drives its GameCanvas through the canvas's own key methods.
 */
public final class GameHarness {
    /** One run-loop frame of GameCanvas is at least 80 ms. */
    static final int FRAME = 80;

    static GameCanvas start() throws Exception {
        if (GTSMIDlet.instance == null) {
            // Loading the game with the system class loader means the tests and the game share the
            // same classes and statics.
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GTSMIDlet"});
        }
        waitFor(() -> GTSMIDlet.instance != null
                && Display.getDisplay(GTSMIDlet.instance).getCurrent() instanceof GameCanvas, 10000);
        return (GameCanvas) Display.getDisplay(GTSMIDlet.instance).getCurrent();
    }

    /** Starts the game and waits for its main menu (gameState 1). */
    static GameCanvas mainMenu() throws Exception {
        GameCanvas game = start();
        // A game already at the main menu is reused as it is, since waiting for state 0 would time
        // out.
        if (GameCanvas.gameState == 1) {
            return game;
        }
        waitState(0, 15000);
        // Fire is pressed only after animation frame 45 of state 0, and it leads to state 1.
        waitFor(() -> game.animFrame > 45, 10000);
        press(game, -5);
        waitState(1, 15000);
        return game;
    }

    /** Presses and releases a key across two frames, as a player's short press. */
    static void press(GameCanvas game, int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        // Each sleep covers three 80 ms frames, so one press takes about 480 ms.
        Thread.sleep(FRAME * 3);
        game.keyReleased(keyCode);
        Thread.sleep(FRAME * 3);
    }

    static void waitState(int state, long millis) throws Exception {
        waitFor(() -> GameCanvas.gameState == state, millis);
    }

    static boolean midletRunning() {
        return MIDletBridge.getCurrentMIDlet() == GTSMIDlet.instance;
    }

    interface Condition {
        /**
         * Unlike Runnable, holds may throw, so conditions can use reflection calls.
         */
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // The message carries the last gameState, which shows where the game stalled.
                throw new AssertionError("timed out; gameState=" + GameCanvas.gameState);
            }
            // Polls every 20 ms, a quarter of a frame, so a change is seen within a frame of it
            // happening.
            Thread.sleep(20);
        }
    }
}
