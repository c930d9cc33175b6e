/*
 * Checks GameCanvas.loadText against /word.txt by reading the static textChars it fills, and plays
 * every battle effect through LevelScene.updateEffectFrames, counting the updates each is present
 * in before it removes itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The rules the screens rest on: loadText's choice of entry in /word.txt, and the frame timing of
 * the sprite sets as the battle's effects play them.
 */
public class ScreenRulesTest {

    private static String load(int tagIndex, String suffix) throws Exception {
        GameCanvas.loadText("/word.txt", tagIndex, suffix);
        // The text is read from the static textChars that loadText fills.
        Field field = GameCanvas.class.getDeclaredField("textChars");
        field.setAccessible(true);
        return new String((char[]) field.get(null));
    }

    @Test
    public void loadTextReturnsTheEntryOfItsTag() throws Exception {
        // D and a number match that number alone: D1 (the story), D10 (the intro), D100 (assembly help)
        assertTrue(load(5, "1").startsWith("\u5f88\u4e45\u4ee5\u524d"));
        assertTrue(load(5, "10").startsWith("\u51fa\u5f81\u4e4b\u524d"));
        assertTrue(load(5, "100").startsWith("\u7ec4\u88c5\u8bf4\u660e"));
        // the whole entry, up to its second closing tag
        assertEquals("\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", load(5, "23"));
        // a one-letter tag: index 1 is A, the about pages
        assertTrue(load(1, null).startsWith("\u5173\u4e8e"));
        // a missing tag gives no text: H (index 0) and D9 are asked for by nothing
        assertEquals("", load(0, null));
        assertEquals("", load(5, "9"));
    }

    @Test
    public void effectsHoldEachFrameItsTicksAndLeaveOnTheEmptyLastFrame() {
        LevelScene.loadSpriteSets();
        // A scene with no canvas is enough for adding and advancing effects.
        LevelScene scene = new LevelScene(null);
        // {sprite set, anim} of every effect the battle adds: boom (2) shots and hits, fire02 (14)
        // muzzle flashes in four facings, yan (12) smoke, overboom (16), fupao (22)
        int[][] added = {{2, 0}, {2, 20}, {2, 21}, {2, 22}, {14, 0}, {14, 1}, {14, 2}, {14, 3}, {12, 0}, {16, 0}, {22, 0}};
        int[][] effects = new int[added.length][];
        int[] shown = new int[added.length];
        for (int i = 0; i < added.length; i++) {
            scene.addEffect(100, 100, added[i][1], 0, added[i][0], 0, 0);
            // The array itself is kept, so contains finds this effect later by identity, as arrays
            // compare.
            effects[i] = (int[]) scene.effects.lastElement();
        }
        for (int update = 0; update < 100; update++) {
            for (int i = 0; i < added.length; i++) {
                if (scene.effects.contains(effects[i])) {
                    // a frame that is drawn has a layer to draw
                    assertTrue(LevelScene.spriteSets[added[i][0]].getPartValue(added[i][1], effects[i][2], (byte) 1) > 0);
                    shown[i]++;
                }
            }
            // Frames are counted before each update, so an effect's starting frame is counted too.
            scene.updateEffectFrames();
        }
        for (int i = 0; i < added.length; i++) {
            // Each effect must be drawn at least once and be gone within 100 updates.
            assertTrue(shown[i] > 0);
            assertFalse(scene.effects.contains(effects[i]));
        }
        // overboom: five frames of one tick, each drawn twice; boom 21: eight frames of three ticks
        assertEquals(10, shown[9]);
        assertEquals(32, shown[2]);
    }
}
