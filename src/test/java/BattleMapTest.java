/*
 * Checks map rules without starting the game. It covers round trips between tiles and screen
 * points on level 61 under a fixed scroll, passability at walls, map edges and a link tile, the
 * scroll clamp, LevelScene's private angle offsets through reflection, and the layout of all 16
 * level maps with their links. TileMap keeps originX and the scroll in statics, so each test sets
 * what it reads, and the last map constructed decides originX.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The map rules the battle rests on: TileMap's tile geometry and bounds, the scroll clamp, the
 * curve table as LevelScene reads it, and the 16 level maps.
 */
public class BattleMapTest {

    @Test
    public void tilesRoundTripAndTheMapEdgesBlock() {
        TileMap map = new TileMap("61");
        // An arbitrary scroll keeps screen and world apart. Each lookup below subtracts it again.
        TileMap.scrollX = -700;
        TileMap.scrollY = -200;
        int[][] tiles = {{0, 0}, {39, 0}, {0, 35}, {39, 35}, {5, 5}, {17, 30}};
        for (int[] tile : tiles) {
            int x = map.pixelX(tile[0], tile[1]) + TileMap.scrollX;
            int y = TileMap.pixelY(tile[0], tile[1]) + TileMap.scrollY;
            // the middle, the point 10 px above it, and the box's left and right corners
            for (int[] point : new int[][] {{26, 0}, {26, -10}, {1, 0}, {51, 0}}) {
                // The -26 turns a point in the box back into a box-left x, because worldX adds 26.
                // With w and h at 0, facing 1 takes no step.
                assertEquals(tile[0], TileMap.stepCol(1, x + point[0] - 26, y + point[1], 0, 0));
                assertEquals(tile[1], TileMap.stepRow(1, x + point[0] - 26, y + point[1], 0, 0));
            }
        }
        int x = map.pixelX(1, 5) + TileMap.scrollX;
        int y = TileMap.pixelY(1, 5) + TileMap.scrollY;
        // A small right-down step from (1, 5) stays on walkable ground.
        assertTrue(map.canMoveTo(1, x, y, 6, 3));
        // a step of a tile or more: left-up reaches the wall column 0, then column -1 off the map
        assertFalse(map.canMoveTo(-1, x, y, 26, 13));
        // Facing -1 subtracts 26 from X and 13 from Y per 26, 13 step, which lowers X + 2Y by 52,
        // one column. So 52, 26 reaches column -1.
        assertFalse(map.canMoveTo(-1, x, y, 52, 26));
        // A huge step lands far off the map, and inBounds rejects it before any array read.
        assertFalse(map.canMoveTo(2, x, y, -10000, 10000));
        int cornerX = map.pixelX(39, 35) + TileMap.scrollX;
        int cornerY = TileMap.pixelY(39, 35) + TileMap.scrollY;
        // From (39, 35), facing 1 with 52, 26 raises X + 2Y by 104 and leaves 2Y - X unchanged,
        // giving column 41, off the map.
        assertFalse(map.canMoveTo(1, cornerX, cornerY, 52, 26));
        // the link tile to 62 can be walked on
        assertTrue(map.canMoveTo(0, map.pixelX(33, 3) + TileMap.scrollX, TileMap.pixelY(33, 3) + TileMap.scrollY, 0, 0));
    }

    @Test
    public void scrollCentresTheTargetWithinTheMap() {
        // Each case takes one path through the clamp: none, the high clamp at total - view, and
        // the low clamp at min.
        assertEquals(-790, TileMap.clampScroll(1976, 240, 0, 910));
        assertEquals(0, TileMap.clampScroll(1976, 240, 0, 100));
        assertEquals(-(1976 - 240), TileMap.clampScroll(1976, 240, 0, 1950));
    }

    @Test
    public void curveGivesTheScreenOffsetsOfAnAngle() throws Exception {
        // The offsets are private and static, so they are made accessible and invoked with a null
        // receiver.
        Method offsetX = LevelScene.class.getDeclaredMethod("offsetX", int.class, int.class);
        Method offsetY = LevelScene.class.getDeclaredMethod("offsetY", int.class, int.class);
        offsetX.setAccessible(true);
        offsetY.setAccessible(true);
        // 0 is straight up and angles turn clockwise; 45 degrees is within a degree of 707 each way
        int[][] expected = {{0, 0, -1000}, {45, 707, -707}, {90, 1000, 0}};
        for (int[] angle : expected) {
            // invoke returns a boxed Integer, unboxed here before the comparison, which allows a
            // delta of 13.
            assertEquals(angle[1], (int) (Integer) offsetX.invoke(null, 0, angle[0]), 13);
            assertEquals(angle[2], (int) (Integer) offsetY.invoke(null, 0, angle[0]), 13);
        }
    }

    @Test
    public void everyLevelHasAStartAndEveryLinkTileAWalkableArrival() {
        // Levels 61..76 come four to a chapter, and only the fourth of each group, 64, 68, 72 and
        // 76, must hold exactly one boss code.
        for (int level = 61; level <= 76; level++) {
            TileMap map = new TileMap(String.valueOf(level));
            int starts = 0;
            int bosses = 0;
            for (int column = 0; column < map.mapWidth; column++) {
                for (int row = 0; row < map.mapRows; row++) {
                    int code = map.tileLayers[1][column][row];
                    // Code 80 marks a start tile, and codes 84, 87, 90 and 93 are counted as
                    // bosses.
                    starts += code == 80 ? 1 : 0;
                    bosses += code == 84 || code == 87 || code == 90 || code == 93 ? 1 : 0;
                    // A code within 61..76 names the level it links to. GameData.pointLinks must
                    // hold a row {from level, to level, arrival column, arrival row}.
                    if (61 <= code && code <= 76) {
                        byte[] link = null;
                        for (byte[] candidate : GameData.pointLinks) {
                            // There is no break, so with duplicate rows the last match is the one
                            // checked.
                            if (candidate[0] == level && candidate[1] == code) {
                                link = candidate;
                            }
                        }
                        assertNotNull(level + " -> " + code, link);
                        TileMap next = new TileMap(String.valueOf(code));
                        assertTrue(next.inBounds(link[2], link[3]));
                        int arrival = next.tileLayers[1][link[2]][link[3]];
                        // The arrival must be code 0 or the start code 80, so the hero never
                        // arrives on an obstacle or on another link.
                        assertTrue(level + " -> " + code, arrival == 0 || arrival == 80);
                    }
                }
            }
            assertTrue("start of " + level, starts > 0);
            assertEquals("boss of " + level, (level - 60) % 4 == 0 ? 1 : 0, bosses);
        }
    }
}
