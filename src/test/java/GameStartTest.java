/*
 * Starts the game at its main menu and checks the MIDlet runs, then moves to Exit and fires,
 * polling up to five seconds for the MIDlet to end.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void startsToTitleAndExitFromMenuEndsTheMidlet() throws Exception {
        GameCanvas game = GameHarness.mainMenu();
        assertTrue(GameHarness.midletRunning());
        // Up from the first entry wraps to the last one, Exit.
        GameHarness.press(game, -1);
        GameHarness.press(game, -5);
        GameHarness.waitFor(() -> !GameHarness.midletRunning(), 5000);
        assertFalse(GameHarness.midletRunning());
    }
}
