/*
 * Loads a level's two-layer tile grid and converts between tile coordinates and isometric screen
 * points. loadMap fills the grid and the static originX, which pixelX, stepCol and stepRow share,
 * so the last map loaded decides them for every TileMap. stepCol and stepRow subtract the static
 * scroll to get back to world space, then invert the diamond projection. canMoveTo pairs them with
 * the code layer to decide passability, and drawMap pairs pixelX and pixelY with the image layer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.DataInputStream;

/**
 * An isometric map of 52×26 px tiles. Tile (column, row) is a diamond whose box starts at
 * pixelX(column, row) and whose middle is 26 px right of that and at y pixelY(column, row); one
 * column moves 26 px right and 13 down, one row 26 left and 13 down. A unit's x is the left of its
 * tile box, and the screen shows world + scroll.
 * <p>
 * The map of a level is the resource /level.map: one byte for the column count, one for the row
 * count, then layer 0 (the image region of each tile) and layer 1 (its code), each layer
 * column by column and each column row by row.
 */
public final class TileMap {
   /**
    * clampScroll returns a negated start, so a scroll set from it is zero or negative.
    */
   public static int scrollX;
   public static int scrollY;
   public static int lastScrollX;
   public static int lastScrollY;
   /**
    * World x of the top corner of tile (0, 0), mapRows × 26, so the map starts at x 0.
    */
   private static int originX;
   /**
    * Indexed [layer][column][row]. Layer 0 indexes the chapter's regions in GameData.clipRects,
    * and layer 1 holds the codes that canMoveTo tests.
    */
   public byte[][][] tileLayers;
   public int mapWidth;
   public int mapRows;
   public int pixelWidth;
   public int pixelHeight;
   /**
    * drawMap reads pages through this by GameCanvas.currentChapter, so it must be set before the
    * first draw.
    */
   public LevelScene tileSet;

   public TileMap(String level) {
      this.loadMap(level);
   }

   /**
    * A missing or unreadable map leaves the current one in place.
    */
   public void loadMap(String level) {
      try {
         // Everything is read into fresh locals before any field changes, so a failure part way
         // leaves every field and originX as they were.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + level + ".map"));
         int columns = stream.readUnsignedByte();
         int rows = stream.readUnsignedByte();
         byte[][][] layers = new byte[2][columns][rows];

         for (int layer = 0; layer < 2; ++layer) {
            for (int column = 0; column < columns; ++column) {
               // readFully takes exactly rows bytes per column, so a file that ends early throws
               // EOFException into the catch.
               stream.readFully(layers[layer][column]);
            }
         }

         stream.close();
         this.tileLayers = layers;
         this.mapWidth = columns;
         this.mapRows = rows;
         // Example: 40 columns and 36 rows give a 1976 × 988 px map and an originX of 936.
         this.pixelWidth = (columns + rows) * 26;
         this.pixelHeight = (columns + rows) * 13;
         originX = rows * 26;
      } catch (Exception e) {
      }
   }

   public int pixelX(int column, int row) {
      // With originX 936, tile (0, 0) starts at x 910 and tile (0, 35) at x 0, the map's left
      // edge. The -26 moves from the top corner to the left of the box.
      return originX + (column - row) * 26 - 26;
   }

   /**
    * The world y of the tile's middle, so a unit there and the point 10 px above it both lie on
    * the tile.
    */
   public static int pixelY(int column, int row) {
      // Example: tile (2, 3) is centred at y 78, and its 26 px box spans y 65 to 91.
      return (column + row) * 13 + 13;
   }

   /**
    * The column of the tile under screen point (x, y) of a unit, moved w, h by the facing. Any
    * point gives a number; points off the map give numbers outside it.
    */
   public static int stepCol(int direction, int x, int y, int w, int h) {
      // With X and Y as the point relative to the top corner of tile (0, 0), X + 2Y is 52 × column
      // + 26 at a tile's middle. At the middle of (2, 3), X is -26 and Y is 78, so X + 2Y = 130
      // and floor(130 / 52) = 2.
      return floorDiv(worldX(direction, x, w) + 2 * worldY(direction, y, h), 52);
   }

   public static int stepRow(int direction, int x, int y, int w, int h) {
      // At that same point 2Y - X is 182, and floor(182 / 52) = 3, the row.
      return floorDiv(2 * worldY(direction, y, h) - worldX(direction, x, w), 52);
   }

   /**
    * Facings -2 and -1 move left, 1 and 2 right; the result is relative to the top corner of tile
    * (0, 0).
    */
   private static int worldX(int direction, int x, int w) {
      if (direction < 0) {
         // A negative facing steps left, and facing 0 probes the point itself with no step.
         w = -w;
      } else if (direction == 0) {
         w = 0;
      }

      // x - scrollX is the world left of the tile box, and +26 moves it to the box's middle.
      return x - scrollX + 26 + w - originX;
   }

   /**
    * Facings -2 and 1 move down, -1 and 2 up.
    */
   private static int worldY(int direction, int y, int h) {
      if (direction == -1 || direction == 2) {
         h = -h;
      } else if (direction != -2 && direction != 1) {
         // Every facing other than -2, -1, 1 and 2, including 0, ignores h.
         h = 0;
      }

      return y - scrollY + h;
   }

   private static int floorDiv(int value, int divisor) {
      // Java division truncates toward zero, so negative values are shifted to round down.
      // floorDiv(-1, 52) is 0 / 52 - 1 = -1, which keeps points just outside the top edges off
      // column or row 0.
      return value >= 0 ? value / divisor : (value + 1) / divisor - 1;
   }

   /**
    * The scroll that puts target in the middle of a view of the given size, kept so the view
    * stays within min..total.
    */
   public static int clampScroll(int total, int view, int min, int target) {
      // Example: total 1976, view 240, min 0 and target 910 give start 790 and return -790. A
      // target of 100 clamps start to 0, and a target of 1950 clamps it to 1736.
      int start = target - view / 2;
      if (start > total - view) {
         start = total - view;
      }

      // The min check runs last, so a view wider than total - min is pinned to min.
      if (start < min) {
         start = min;
      }

      return -start;
   }

   public boolean inBounds(int column, int row) {
      return column >= 0 && column < this.mapWidth && row >= 0 && row < this.mapRows;
   }

   /**
    * Codes 1..60 are obstacles; every other code on the map can be walked on.
    */
   public boolean canMoveTo(int direction, int x, int y, int w, int h) {
      int column = stepCol(direction, x, y, w, h);
      int row = stepRow(direction, x, y, w, h);
      // Off-map tiles count as blocked, so the map's edge stops movement even where no obstacle
      // code lies.
      if (!this.inBounds(column, row)) {
         return false;
      }

      byte code = this.tileLayers[1][column][row];
      // code is a signed byte, so stored values above 127 read as negative and count as walkable.
      return code < 1 || code > 60;
   }

   /**
    * Clears the screen to black, then draws the tiles on screen from their regions of the
    * chapter's map image; with no image only the black shows.
    */
   public void drawMap(Graphics graphics, int shakeX, int shakeY, int layer) {
      // The clip is widened to the whole screen before clearing, so no clip left from earlier
      // drawing limits the clear.
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      Image page = this.tileSet.pages[GameCanvas.currentChapter];
      if (page == null) {
         return;
      }

      short[][] regions = GameData.clipRects[GameCanvas.currentChapter];

      for (int column = 0; column < this.mapWidth; ++column) {
         for (int row = 0; row < this.mapRows; ++row) {
            int x = this.pixelX(column, row) + scrollX + shakeX;
            // pixelY gives the tile's middle, so -13 moves to the top of the box.
            int y = pixelY(column, row) - 13 + scrollY + shakeY;
            // A 52 × 26 box is drawn only when part of it can land on screen. At x -51, for
            // example, one column of pixels still shows.
            if (-52 < x && x < 240 && -26 < y && y < 320) {
               short[] region = regions[this.tileLayers[layer][column][row]];
               GameCanvas.drawFrameOn(graphics, page, region[0], region[1], region[2], region[3], x, y, 0);
            }
         }
      }
   }
}
