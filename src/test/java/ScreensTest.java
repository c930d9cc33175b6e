/*
 * Walks the menu screens, a new game's assembly and naming, and a continued battle with its pause,
 * loss and part prompts, all through key presses on one GameCanvas started once for the class. A
 * tee on System.err collects what the host prints; shows() waits for a gameState and fails once a
 * GameCanvas.paint frame has been printed. Before each test the canvas is made current and, when
 * needed, put back into state 1 by running StateThread in place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens a player opens from the main menu, reached through the game's own keys. The host
 * prints what a paint throws to System.err (and the game stops painting), so each screen is
 * checked to draw without an exception; the check also covers the logo splash, the title and the
 * loading bar drawn on the way to the menu.
 */
public class ScreensTest {
    /**
     * Never cleared, so one paint failure also fails every later shows() call, with the whole log
     * as its message.
     */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    private static GameCanvas game;
    private static Display display;

    @BeforeClass
    public static void startWatchingPaints() throws Exception {
        PrintStream err = System.err;
        // Each byte goes to errors and to the original stream, so the host's output still appears.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                errors.write(b);
                err.write(b);
            }
        }, true));
        game = GameHarness.mainMenu();
        display = Display.getDisplay(GTSMIDlet.instance);
    }

    /** Each test starts at the main menu, its cursor on the first entry. */
    @Before
    public void backToTheMainMenu() {
        if (display.getCurrent() != game) {
            display.setCurrent(game);
        }
        if (GameCanvas.gameState != 1) {
            GameCanvas.stateArg = 1;
            // run, not start: the state change is done before the test goes on.
            new StateThread(game).run();
        }
        game.menuState[0] = game.menuState[2] = 0;
    }

    private static void press(int keyCode) throws InterruptedException {
        GameHarness.press(game, keyCode);
    }

    /** Waits for the state and lets it paint a few frames, none of which may throw. */
    private static void shows(int state) throws Exception {
        GameHarness.waitState(state, 5000);
        // Three frames let the new state paint before the log is read.
        Thread.sleep(GameHarness.FRAME * 3);
        String printed = errors.toString();
        // A stack frame in GameCanvas.paint marks a paint that threw.
        assertFalse(printed, printed.contains("at GameCanvas.paint("));
    }

    /** Moves the main menu cursor down to the entry and opens it. */
    private static void open(int entry, int state) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-5);
        shows(state);
    }

    /** Steps down through the pages of the shown text, each drawn. */
    private static void pages() throws Exception {
        // currentIndex counts pages from 1, so the first page is already shown and only pages 2
        // onward need a press.
        for (int page = 2; page <= GameCanvas.getPageCount(); page++) {
            press(-2);
            assertEquals(page, GameCanvas.currentIndex);
            shows(GameCanvas.gameState);
        }
    }

    private static void fireUntil(GameHarness.Condition condition) throws Exception {
        // At most 15 presses, stopping once the condition holds; the wait then covers a press
        // whose effect lands later.
        for (int i = 0; i < 15 && !condition.holds(); i++) {
            press(-5);
        }
        GameHarness.waitFor(condition, 5000);
    }

    private static String text() throws Exception {
        Field field = GameCanvas.class.getDeclaredField("textChars");
        field.setAccessible(true);
        return new String((char[]) field.get(null));
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        // Upload my castle: its text, the castle view, back
        open(2, 28);
        press(-6);
        shows(29);
        press(-7);
        shows(1);
        // Settings: right turns the music off, left on again
        open(4, 19);
        press(-4);
        assertFalse(game.soundOn);
        shows(19);
        press(-3);
        assertTrue(game.soundOn);
        press(-7);
        shows(1);
        // Help: its four pages (controls, rules, equipment, tips), then its last entry leaves
        open(5, 20);
        String[] headings = {"\u64cd\u4f5c", "\u6e38\u620f\u89c4\u5219", "\u88c5\u5907\u8bf4\u660e", "\u5c0f\u63d0\u793a"};
        for (int entry = 0; entry < 4; entry++) {
            // open counts its steps from the first help entry, so the list is expected back there
            // after each -7.
            open(entry, 21 + entry);
            assertTrue(text().startsWith(headings[entry]));
            pages();
            press(-7);
            shows(20);
        }
        open(4, 1);
        // About: up wraps to Exit, and once more is About; its pages, back
        press(-1);
        press(-1);
        open(0, 25);
        assertTrue(text().startsWith("\u5173\u4e8e"));
        pages();
        press(-7);
        shows(1);
    }

    @Test
    public void newGameAssemblyNamesThePartsAndTheIntroShowsTheEnteredName() throws Exception {
        open(0, 7);
        // Fire runs through the opening screens into assembly (state 3), then into its second
        // phase.
        fireUntil(() -> GameCanvas.gameState == 3);
        fireUntil(() -> GameCanvas.menuPhase == 2);
        // the second slot's part list: the prompt names the chosen part, also after moving
        press(-2);
        press(-5);
        shows(4);
        int slot = game.stageCursor;
        // item_name holds eight names per slot, so slot times 8 plus the part cursor indexes the
        // chosen part's name.
        assertTrue(text().startsWith(GameData.item_name[slot * 8 + game.partCursors[slot][0]]));
        press(-2);
        assertEquals(1, game.partCursors[slot][0]);
        assertTrue(text().startsWith(GameData.item_name[slot * 8 + 1]));
        press(-7);
        shows(3);
        press(-6);
        // The intro is state 6; fire steps through it until startFlag clears.
        shows(6);
        fireUntil(() -> !game.startFlag);
        // the left soft key opens the name dialog: lower case is refused with an alert
        press(-6);
        GameHarness.waitFor(() -> game.nameDialog != null && display.getCurrent() == game.nameDialog, 3000);
        // The lower-case name is refused: an Alert shows and the dialog returns.
        game.nameField.setString("Zoe");
        game.commandAction(game.okCommand, game.nameDialog);
        GameHarness.waitFor(() -> display.getCurrent() instanceof Alert, 2000);
        GameHarness.waitFor(() -> display.getCurrent() == game.nameDialog, 5000);
        game.nameField.setString("ZOE");
        game.commandAction(game.okCommand, game.nameDialog);
        // Z, O and E are stored as their places counting A as 0, and the five unused of eight
        // bytes hold 26.
        assertArrayEquals(new byte[] {25, 14, 4, 26, 26, 26, 26, 26}, GameCanvas.nameBuffer);
        GameHarness.waitFor(() -> display.getCurrent() == game, 2000);
        shows(6);
    }

    /** Continues from a fresh save into the first stage's battle. */
    private static void intoBattle() throws Exception {
        // the next paint saves a fresh player, so Continue finds a save
        LevelScene.initPlayer();
        GameCanvas.savePending = true;
        GameHarness.waitFor(() -> !GameCanvas.savePending, 2000);
        // stage select, the first stage's assembly, its chapter intro, the battle
        open(1, 18);
        press(-5);
        shows(30);
        press(-6);
        shows(8);
        // Once fire reaches state 9, the wait lets the transition end and a few battle frames
        // draw.
        fireUntil(() -> GameCanvas.gameState == 9);
        GameHarness.waitFor(() -> !GameCanvas.transitionActive, 5000);
        Thread.sleep(GameHarness.FRAME * 3);
    }

    @Test
    public void continueLeadsToBattleWhereInterruptionAndLossScreensDraw() throws Exception {
        intoBattle();
        // a shot with its muzzle flash
        LevelScene.hero[19] = 1;
        // The key is held until the shot adds an effect, then released.
        game.keyPressed(-5);
        GameHarness.waitFor(() -> !game.stageView.effects.isEmpty(), 2000);
        game.keyReleased(-5);
        shows(9);
        // an interruption hides the canvas: the overlay, and 5 resumes into the pause menu
        display.callSerially(game::hideNotify);
        shows(260);
        // 53 is the code of the number 5 key.
        press(53);
        shows(10);
        press(-5);
        shows(9);
        // a first part at 0: the loss banner, drawn from frame 40 on
        LevelScene.hero[50] = 0;
        GameHarness.waitFor(() -> GameCanvas.gameState == 14 && game.frameCounter >= 40, 5000);
        shows(14);
    }

    @Test
    public void fireTurnsEachPageOfAPartPromptAndOfItsReplaceChoice() throws Exception {
        intoBattle();
        // a part prompt as a first pickup opens it (state 35), here with a text of several pages
        display.callSerially(() -> {
            game.startLevelPrompt(100, 175, 235 - GameCanvas.lineHeightPx);
            GameCanvas.gameState = 35;
        });
        shows(35);
        int pageCount = GameCanvas.getPageCount();
        // A one-page prompt would leave turnPages nothing to check.
        assertTrue(pageCount > 1);
        turnPages(35, pageCount);
        // its last page leads to the replace choice, which shows the next-page label until the
        // last page too; no is chosen, so fire there leaves with the parts unchanged
        press(-5);
        shows(36);
        // The replace choice starts again from page 1.
        assertEquals(1, GameCanvas.currentIndex);
        press(-4);
        turnPages(36, pageCount);
        press(-5);
        shows(9);
    }

    /** Fire turns the text from its second page to its last, each drawn in the given state. */
    private static void turnPages(int state, int pageCount) throws Exception {
        for (int page = 2; page <= pageCount; page++) {
            press(-5);
            assertEquals(page, GameCanvas.currentIndex);
            shows(state);
        }
    }
}
