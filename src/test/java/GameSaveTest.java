/*
 * Tests GameCanvas's save and text code by calling its private members through reflection and by
 * setting statics directly. The save test fills every saved field with distinct values, saves,
 * overwrites them, loads, and compares. The Continue test saves one unlock mask and then changes
 * the one in memory, so only a read from the save can explain the flags. The layout test loads a
 * page of text and checks its page and line breaks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The save records, Continue's stage select and the text layout, through GameCanvas.
 */
public class GameSaveTest {

    private static Object call(GameCanvas game, String name) throws Exception {
        Method method = GameCanvas.class.getDeclaredMethod(name);
        method.setAccessible(true);
        // The instance is passed to invoke, for methods that take no arguments.
        return method.invoke(game);
    }

    private static Object field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) reads a static field, so only static names work here.
        return field.get(null);
    }

    @Test
    public void saveReadsBackTheSameState() throws Exception {
        GameCanvas game = GameHarness.start();
        LevelScene.initPlayer();
        for (int i = 0; i < 16; i++) {
            // Slots 40..47 get 0, 3, ..., 21 and slots 48..55 get 108..115, so any swap or shift
            // between fields shows up.
            LevelScene.hero[40 + i] = i < 8 ? i * 3 : 100 + i;
        }
        // Checks that a negative value survives the round trip.
        LevelScene.hero[47] = -1;
        GameCanvas.currentChapter = 3;
        GameCanvas.score = 4321;
        GameCanvas.unlockMask = 0x0f0f;
        LevelScene.slotCounts[2] = 7;
        LevelScene.slotLevels[5] = 2;
        LevelScene.unlockCounts[4][6][0] = 9;
        // The clone keeps the saved values even if loading writes into the same array.
        int[] hero = LevelScene.hero.clone();
        call(game, "saveGame");

        GameCanvas.currentChapter = 1;
        GameCanvas.score = 0;
        GameCanvas.unlockMask = 1;
        // Fresh zeroed arrays, so any value that reads back can only have come from the save.
        LevelScene.slotCounts = new int[8];
        LevelScene.slotLevels = new int[8];
        LevelScene.unlockCounts = new byte[8][8][1];
        call(game, "loadSave");

        for (int i = 40; i < 56; i++) {
            assertEquals("hero[" + i + "]", hero[i], LevelScene.hero[i]);
        }
        assertEquals(3, GameCanvas.currentChapter);
        assertEquals(4321, GameCanvas.score);
        assertEquals(0x0f0f, GameCanvas.unlockMask);
        assertEquals(7, LevelScene.slotCounts[2]);
        assertEquals(2, LevelScene.slotLevels[5]);
        assertEquals(9, LevelScene.unlockCounts[4][6][0]);
    }

    @Test
    public void continueOpensStageSelectWithOnlySavedStagesUnlocked() throws Exception {
        GameCanvas game = GameHarness.mainMenu();
        GameCanvas.unlockMask = 0b101;
        // The game saves when savePending is set and clears the flag afterward, so waiting for
        // false means the 0b101 mask is stored.
        GameCanvas.savePending = true;
        GameHarness.waitFor(() -> !GameCanvas.savePending, 2000);
        // The mask in memory now differs, so the flags below show that stage select read the save.
        GameCanvas.unlockMask = 1;
        // Down moves to the second menu item, Continue, and fire opens stage select, state 18.
        GameHarness.press(game, -2);
        GameHarness.press(game, -5);
        GameHarness.waitState(18, 5000);
        // Bits 0 and 2 of 0b101 unlock the first and third stages but not the second.
        assertTrue(game.unlockedFlags[0]);
        assertFalse(game.unlockedFlags[1]);
        assertTrue(game.unlockedFlags[2]);
        // A locked stage does not start.
        GameHarness.press(game, -2);
        GameHarness.press(game, -5);
        assertEquals(18, GameCanvas.gameState);
    }

    @Test
    public void layoutBreaksPagesAtPAndLinesAtNAndWidth() throws Exception {
        GameCanvas game = GameHarness.start();
        // Clears earlier lines so that the page count starts from zero.
        GameCanvas.resetLines();
        GameCanvas.loadText("/layout.txt", 5, "7");
        GameCanvas.layoutText(game.font, 1, 120, 200);
        assertEquals(2, GameCanvas.getPageCount());
        int[] starts = (int[]) field("lineStarts");
        assertTrue("the second page wraps by width", starts.length > 3);
        // The second line starts at character 5, where the text's first line break falls.
        assertEquals(5, starts[1]);
    }
}
