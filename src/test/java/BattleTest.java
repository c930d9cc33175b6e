/*
 * Plays the game end to end in MicroEmulator through GameHarness. Each test sets GameCanvas's
 * static level fields, runs a StateThread on the test thread to enter battle state 9, then presses
 * keys and polls statics until the expected gameState or unit data appears. One GameCanvas is kept
 * in a static field for every test, and every level entry goes through battle, so leftover state
 * is reset each time. Units are int arrays read by index: 0 and 1 hold the world position, 16 the
 * kind, 23 the facing, 40..47 the equipped parts, and 48 onward the part values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * The battle, played through GameCanvas's keys while LevelScene runs the level. Each test
 * starts its level as the game's own state thread does, so the tests run in any order.
 */
public class BattleTest {
    private static GameCanvas game;

    /** Enters the level with full health and the first-time prompts already seen. */
    private static void battle(int level) throws Exception {
        if (game == null) {
            game = GameHarness.mainMenu();
        }
        // Example: level 64 is chapter 1, 65 is chapter 2, and 76 is chapter 4.
        GameCanvas.currentChapter = (level - 61) / 4 + 1;
        GameCanvas.levelNumber = level;
        LevelScene.initPlayer();
        LevelScene.tutorialDone = LevelScene.hintShown = LevelScene.warningShown = true;
        // State 9 is the battle itself, the state most assertions wait to return to.
        enter(9);
        settle();
    }

    /** A level opens with a wipe that locks the keys until two frames after it. */
    private static void settle() throws Exception {
        GameHarness.waitFor(() -> !GameCanvas.transitionActive, 5000);
        // Three 80 ms frames cover the two locked frames after the wipe, with one frame to spare.
        Thread.sleep(GameHarness.FRAME * 3);
    }

    /** Runs the game's state change to the given state, as startStage does on its own thread. */
    private static void enter(int state) {
        GameCanvas.stateArg = state;
        // Calling run rather than start keeps the state change on the test thread, so it is
        // complete when this returns.
        new StateThread(game).run();
    }

    private static void place(int column, int row) {
        // Writes the hero's world position directly, so the jump ignores walls and movement.
        LevelScene.hero[0] = game.stageView.map.pixelX(column, row);
        LevelScene.hero[1] = TileMap.pixelY(column, row);
    }

    private static int[] tileOf(int[] unit) {
        // The scroll is added back to give screen coordinates, which stepCol and stepRow subtract
        // again, and facing 0 probes the unit's own point. After place(5, 5), for example, this
        // returns {5, 5}.
        return new int[] {TileMap.stepCol(0, unit[0] + TileMap.scrollX, unit[1] + TileMap.scrollY, 0, 0),
                TileMap.stepRow(0, unit[0] + TileMap.scrollX, unit[1] + TileMap.scrollY, 0, 0)};
    }

    /** Holds a key until the condition holds, then lets go. */
    private static void hold(int keyCode, GameHarness.Condition until) throws Exception {
        // finally releases the key even on a timeout, so a held key cannot carry into the next
        // test.
        game.keyPressed(keyCode);
        try {
            GameHarness.waitFor(until, 4000);
        } finally {
            game.keyReleased(keyCode);
        }
        // Gives the release a few frames to take effect before the caller reads state.
        Thread.sleep(GameHarness.FRAME * 3);
    }

    private static void fireUntil(GameHarness.Condition condition) throws Exception {
        // Each press sleeps six frames, 480 ms, so fifteen presses bound the loop to about 7 s
        // before the last wait of up to 5 s.
        for (int i = 0; i < 15 && !condition.holds(); i++) {
            GameHarness.press(game, -5);
        }
        GameHarness.waitFor(condition, 5000);
    }

    @Test
    public void newGameGoesThroughAssemblyIntoChapterOne() throws Exception {
        // The first test to run reaches the main menu through the harness. Otherwise, entering
        // state 1 brings the running game back to the main menu.
        if (game == null) {
            game = GameHarness.mainMenu();
        } else {
            enter(1);
            Thread.sleep(GameHarness.FRAME * 3);
        }
        // The flow passes through states 7, 3 and menuPhase 2, then -6 moves on to state 6, and
        // firing reaches 8 and then battle 9.
        GameHarness.press(game, -5);
        GameHarness.waitState(7, 5000);
        fireUntil(() -> GameCanvas.gameState == 3);
        fireUntil(() -> GameCanvas.menuPhase == 2);
        GameHarness.press(game, -6);
        GameHarness.waitState(6, 5000);
        fireUntil(() -> GameCanvas.gameState == 8);
        fireUntil(() -> GameCanvas.gameState == 9);
        assertEquals(1, GameCanvas.currentChapter);
        assertEquals(61, GameCanvas.levelNumber);
        // A new game starts on tile (5, 5) of level 61.
        assertArrayEquals(new int[] {5, 5}, tileOf(LevelScene.hero));
    }

    @Test
    public void heroMovesInEachFacing() throws Exception {
        battle(61);
        // up, down, left, right turn the hero to facings 2, -2, -1, 1: (+x, -y), (-x, +y), (-x, -y), (+x, +y)
        int[][] moves = {{-1, 2, 1, -1}, {-2, -2, -1, 1}, {-3, -1, -1, -1}, {-4, 1, 1, 1}};
        for (int[] move : moves) {
            int x = LevelScene.hero[0];
            int y = LevelScene.hero[1];
            // x and y are captured per move, so both the wait and the sign checks measure from the
            // position before this move.
            hold(move[0], () -> Math.abs(LevelScene.hero[0] - x) > 12);
            assertEquals(move[1], LevelScene.hero[23]);
            // Only signs are compared, so a change of walking speed does not break this check.
            assertEquals(move[2], Integer.signum(LevelScene.hero[0] - x));
            assertEquals(move[3], Integer.signum(LevelScene.hero[1] - y));
        }
        // the wall around the map stops the hero
        place(1, 5);
        // Left turns the hero to facing -1, whose step lowers the column. After ten frames of
        // holding, the wall column 0 still keeps the hero in column 1.
        game.keyPressed(-3);
        Thread.sleep(GameHarness.FRAME * 10);
        game.keyReleased(-3);
        assertEquals(1, tileOf(LevelScene.hero)[0]);
    }

    private static int[] heroShot() {
        for (Object unit : game.stageView.units) {
            int[] shot = (int[]) unit;
            // A kind 1 unit whose [9] equals the hero's [9] is taken as its shot, and the first
            // one found is returned.
            if (shot[16] == 1 && shot[9] == LevelScene.hero[9]) {
                return shot;
            }
        }
        return null;
    }

    @Test
    public void fireLaunchesAShotThatLands() throws Exception {
        battle(61);
        LevelScene.hero[19] = 1;
        GameHarness.press(game, -5);
        GameHarness.waitFor(() -> heroShot() != null, 2000);
        int[] shot = heroShot();
        // The array itself is captured, so this waits for that exact shot to leave units.
        GameHarness.waitFor(() -> !game.stageView.units.contains(shot), 8000);
    }

    @Test
    public void turretHitDrainsHealthAndShowsTheHint() throws Exception {
        battle(61);
        // Cleared so that the hint, state 34, opens on this hit.
        LevelScene.hintShown = false;
        // the turret of 61 at (24, 18)
        place(23, 18);
        // One tile left of the turret is enough to be hit, and state 34 opens only because
        // hintShown was cleared.
        GameHarness.waitState(34, 8000);
        // The sum must fall below 1200, the total of 500, 300 and 400, so damage to any one of the
        // three values passes.
        assertTrue(LevelScene.hero[48] + LevelScene.hero[49] + LevelScene.hero[50] < 500 + 300 + 400);
        fireUntil(() -> GameCanvas.gameState == 9);
    }

    @Test
    public void pickedUpPartIsOfferedAndEquipped() throws Exception {
        battle(61);
        int[] pickup = null;
        for (Object unit : game.stageView.units) {
            int[] item = (int[]) unit;
            // Takes a kind 2 unit with [17] equal to 2 whose part [6] is not already in that
            // part's slot, 40 + part / 8. Part 13, for example, checks slot 41. With several
            // matches the last one wins.
            if (item[16] == 2 && item[17] == 2 && LevelScene.hero[40 + item[6] / 8] != item[6]) {
                pickup = item;
            }
        }
        assertNotNull(pickup);
        int part = pickup[6];
        // part / 8 picks one of eight slots. Clearing that slot's seen flag and counts lets the
        // offer, state 35, open for this part.
        LevelScene.chapterSeen[part / 8] = false;
        LevelScene.unlockCounts[part / 8] = new byte[8][1];
        // Puts the hero 13 px right and 7 px down of the pickup's position, close enough for the
        // pickup to trigger state 35.
        LevelScene.hero[0] = pickup[0] + 13;
        LevelScene.hero[1] = pickup[1] + 7;
        GameHarness.waitState(35, 5000);
        assertEquals(part, LevelScene.lastPart);
        fireUntil(() -> GameCanvas.gameState == 36);
        fireUntil(() -> GameCanvas.gameState == 9);
        // Accepting sets the slot to the part and its value at 48 + part / 8 to the part's first
        // partStats entry, and removes the pickup unit.
        assertEquals(part, LevelScene.hero[40 + part / 8]);
        assertEquals(GameData.partStats[part][0], LevelScene.hero[48 + part / 8]);
        assertFalse(game.stageView.units.contains(pickup));
    }

    @Test
    public void linkTilesLeadToTheNextLevelAndBack() throws Exception {
        battle(61);
        // the arrival tile from 62, below the link to 62 at (33, 3)
        place(33, 4);
        // Up is facing 2, which lowers the row while keeping the column, so from (33, 4) the hero
        // walks onto the link at (33, 3).
        hold(-1, () -> GameCanvas.levelNumber == 62);
        // The hero arrives at 62's arrival tile, next to the link back at (30, 27).
        assertArrayEquals(new int[] {30, 26}, tileOf(LevelScene.hero));
        // The new level's wipe locks the keys again, so the test waits it out before the next
        // hold.
        settle();
        // the link back to 61 lies at (30, 27)
        hold(-2, () -> GameCanvas.levelNumber == 61);
        // Coming back lands on 61's arrival tile, one row below the link to 62.
        assertArrayEquals(new int[] {33, 4}, tileOf(LevelScene.hero));
        assertEquals(9, GameCanvas.gameState);
    }

    @Test
    public void linkToTheBossLevelShowsTheCastleFirst() throws Exception {
        battle(63);
        // the link to 64 lies at (32, 4)
        place(32, 5);
        hold(-1, () -> GameCanvas.levelNumber == 64);
        // Crossing into a boss level opens state 26 first. Fire after 40 animation frames leads
        // into battle.
        assertEquals(26, GameCanvas.gameState);
        GameHarness.waitFor(() -> game.animFrame >= 40, 8000);
        GameHarness.press(game, -5);
        GameHarness.waitState(9, 2000);
        // When the boss level opens, selectedUnit holds the boss, which starts on tile (35, 32).
        int[] boss = game.stageView.selectedUnit;
        assertTrue(game.stageView.units.contains(boss));
        assertArrayEquals(new int[] {35, 32}, tileOf(boss));
    }

    /** Brings the boss to its last point of health and shoots it from two tiles away, up to the tips box. */
    private static void destroyBoss() throws Exception {
        // State 26 appears only when the level is reached through a link. Entering through battle
        // goes straight to 9, so this step is skipped.
        if (GameCanvas.gameState == 26) {
            GameHarness.waitFor(() -> game.animFrame >= 40, 8000);
            GameHarness.press(game, -5);
            GameHarness.waitState(9, 2000);
        }
        int[] boss = game.stageView.selectedUnit;
        // Two columns before the boss on its row, which is 52 px left and 26 px up in world space.
        place(tileOf(boss)[0] - 2, tileOf(boss)[1]);
        // One point in each of the three values, so a single hit should finish the boss.
        boss[48] = boss[49] = boss[50] = 1;
        GameHarness.waitFor(() -> LevelScene.hero[30] != 0, 3000);
        LevelScene.hero[19] = 1;
        GameHarness.press(game, -5);
        // State 15 follows the boss's destruction, and its box needs 37 frames before fire closes
        // it.
        GameHarness.waitState(15, 10000);
        GameHarness.waitFor(() -> game.frameCounter >= 37, 8000);
        GameHarness.press(game, -5);
    }

    @Test
    public void destroyingTheBossSavesAndOpensTheNextChapter() throws Exception {
        battle(64);
        destroyBoss();
        // By state 32 the next chapter and its first level are already set.
        GameHarness.waitState(32, 8000);
        assertEquals(2, GameCanvas.currentChapter);
        assertEquals(65, GameCanvas.levelNumber);
        // Resetting the chapter before loading shows that the new chapter came from the save, not
        // from memory.
        GameCanvas.currentChapter = 1;
        Method loadSave = GameCanvas.class.getDeclaredMethod("loadSave");
        loadSave.setAccessible(true);
        loadSave.invoke(game);
        assertEquals(2, GameCanvas.currentChapter);
        // chapter 2's assembly, its intro, then its first level
        fireUntil(() -> GameCanvas.menuPhase == 2);
        GameHarness.press(game, -6);
        fireUntil(() -> GameCanvas.gameState == 9);
        assertEquals(65, GameCanvas.levelNumber);
        assertArrayEquals(new int[] {5, 5}, tileOf(LevelScene.hero));
    }

    @Test
    public void destroyingTheLastBossShowsTheEndingThenScoreSubmission() throws Exception {
        battle(76);
        destroyBoss();
        // After the last boss the game goes to state 16 instead of 32. Firing through it returns
        // to the main menu while score submission opens on the display.
        GameHarness.waitState(16, 8000);
        fireUntil(() -> GameCanvas.gameState == 1);
        leaveScoreSubmission();
    }

    /** Score submission opens over the game; its right soft key returns to the game's main menu. */
    private static void leaveScoreSubmission() throws Exception {
        Display display = Display.getDisplay(GTSMIDlet.instance);
        // The display is polled, not gameState, because GameCanvas is not the current screen while
        // submission shows.
        GameHarness.waitFor(() -> display.getCurrent() instanceof ScoreCanvas, 3000);
        ((ScoreCanvas) display.getCurrent()).keyPressed(-7);
        GameHarness.waitFor(() -> display.getCurrent() == game, 3000);
        GameHarness.waitState(1, 3000);
    }

    @Test
    public void losingAFirstPartEndsInScoreSubmission() throws Exception {
        battle(61);
        // One point is left in [50], and the turret next to (23, 18) takes it.
        LevelScene.hero[50] = 1;
        place(23, 18);
        // State 14 follows the loss, and fire after 39 frames moves on to score submission.
        GameHarness.waitState(14, 8000);
        GameHarness.waitFor(() -> game.frameCounter >= 39, 8000);
        GameHarness.press(game, -5);
        leaveScoreSubmission();
    }

    @Test
    public void key7ShowsHelpPagesOverTheMinimap() throws Exception {
        battle(61);
        // 55 is the character code of '7'. It pauses the stage and opens help.
        GameHarness.press(game, 55);
        assertTrue(game.stageView.paused && GameCanvas.helpShown);
        int pages = GameCanvas.getPageCount();
        // currentIndex starts at page 1, so pages - 1 presses reach the last page.
        for (int page = 1; page < pages; page++) {
            GameHarness.press(game, -5);
        }
        assertEquals(pages, GameCanvas.currentIndex);
        // One more press closes help but leaves the stage paused, and -7 then resumes the battle.
        GameHarness.press(game, -5);
        assertFalse(GameCanvas.helpShown);
        assertTrue(game.stageView.paused);
        GameHarness.press(game, -7);
        assertFalse(game.stageView.paused);
        assertEquals(9, GameCanvas.gameState);
    }

    @Test
    public void pauseMenuContinuesTogglesMusicAndLeavesOnYes() throws Exception {
        battle(61);
        // 35 is the character code of '#', which opens the pause menu, state 10. Fire on its first
        // item continues the battle.
        GameHarness.press(game, 35);
        assertEquals(10, GameCanvas.gameState);
        GameHarness.press(game, -5);
        assertEquals(9, GameCanvas.gameState);
        // -6 reopens the menu, and two downs reach the music item, which fire toggles.
        GameHarness.press(game, -6);
        GameHarness.press(game, -2);
        GameHarness.press(game, -2);
        boolean music = game.soundOn;
        GameHarness.press(game, -5);
        assertEquals(!music, game.soundOn);
        // One more down reaches the leave item, and fire there asks yes or no.
        GameHarness.press(game, -2);
        GameHarness.press(game, -5);
        // no stays in the menu
        GameHarness.press(game, -4);
        GameHarness.press(game, -5);
        assertEquals(10, GameCanvas.gameState);
        // Asking again and firing on the first choice leaves to the main menu, state 1.
        GameHarness.press(game, -5);
        GameHarness.press(game, -5);
        GameHarness.waitState(1, 3000);
    }

    @Test
    public void key0EquipmentScreenEquipsAStockedPart() throws Exception {
        battle(61);
        GameCanvas.menuPhase = 2;
        // Stocks one of part 1, the second part of slot 0.
        LevelScene.unlockCounts[0][1][0] = 1;
        // 48 is the character code of '0', which opens the equipment screen.
        GameHarness.press(game, 48);
        assertEquals(11, GameCanvas.gameState);
        GameHarness.press(game, -5);
        assertEquals(12, GameCanvas.gameState);
        // Down moves to the stocked part 1, and the two presses of fire equip it and return to
        // state 11.
        GameHarness.press(game, -2);
        GameHarness.press(game, -5);
        GameHarness.press(game, -5);
        assertEquals(11, GameCanvas.gameState);
        assertEquals(1, LevelScene.hero[40]);
        assertEquals(GameData.partStats[1][0], LevelScene.hero[48]);
        // -7 goes from the equipment screen straight back to battle.
        GameHarness.press(game, -7);
        assertEquals(9, GameCanvas.gameState);
    }
}
