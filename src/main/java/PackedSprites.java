/*
 * Loads a sheet image and three lookup tables, then answers drawing and timing queries through a
 * chain of indirections. An anim row gives its first frame, a frame row gives its first layer and
 * layer count, and a layer row gives where to cut from the sheet and where to place the piece.
 * load must run before any other method, because every table starts null. drawAnim, getPartValue
 * and getLayerValue all find the frame the same way, as anims[anim][0] + frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One sprite set: the sheet /name.png and the tables of /name.spr. The data file holds three
 * tables of big-endian shorts, each led by its row count: layers {sheet x, sheet y, x, y, width,
 * height}, where x and y place the piece relative to the point drawAnim is given, so a frame's
 * first layer is also its hit box; frames {first layer, layer count, ticks held}; anims {first
 * frame, frame count}. Frame numbers count within their anim.
 */
public final class PackedSprites {
   private Image sheet;
   private short[][] layers;
   private short[][] frames;
   private short[][] anims;

   public void load(String name) {
      this.sheet = GameCanvas.loadImage(name);

      try {
         // The resource path is absolute from the classpath root, and the three tables follow back
         // to back in the order read here.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + name + ".spr"));
         this.layers = readTable(stream, 6);
         this.frames = readTable(stream, 3);
         this.anims = readTable(stream, 2);
         stream.close();
      } catch (IOException e) {
         // Any read failure, including a file that ends early, comes out as
         // IllegalArgumentException carrying only the name, so callers never see IOException.
         throw new IllegalArgumentException(name);
      }
   }

   private static short[][] readTable(DataInputStream stream, int columns) throws IOException {
      // The leading short, which is signed, fixes the row count. A count of 0 gives an empty table
      // and reads nothing more for it, and a negative count throws NegativeArraySizeException.
      short[][] table = new short[stream.readShort()][columns];

      for (int row = 0; row < table.length; ++row) {
         for (int column = 0; column < columns; ++column) {
            table[row][column] = stream.readShort();
         }
      }

      return table;
   }

   /**
    * Draws every layer of the frame, each through its own clip as GameCanvas.drawFrameOn does. A
    * frame with no layers draws nothing.
    */
   public void drawAnim(Graphics graphics, int x, int y, int anim, int frame) {
      // Example: if anims[3] is {20, 4}, frame 2 of anim 3 is frames row 22. If that row is {50,
      // 3, 5}, layers 50, 51 and 52 are drawn in that order, each over the ones before it.
      short[] entry = this.frames[this.anims[anim][0] + frame];

      for (int part = 0; part < entry[1]; ++part) {
         short[] layer = this.layers[entry[0] + part];
         // Sheet x and y and the width and height cut the piece out, and the layer's x and y shift
         // it from the given point.
         GameCanvas.drawFrameOn(graphics, this.sheet, layer[0], layer[1], layer[4], layer[5], x + layer[2], y + layer[3], 0);
      }
   }

   public int getAnimLength(int anim) {
      return this.anims[anim][1];
   }

   /**
    * Field 0 is the frame's first layer, 1 its layer count and 2 the ticks it holds.
    */
   public int getPartValue(int anim, int frame, byte field) {
      // Uses the same lookup as drawAnim. In that example, anim 3, frame 2, field 2 returns 5
      // ticks.
      return this.frames[this.anims[anim][0] + frame][field];
   }

   /**
    * Fields 2..5 are the layer's x, y, width and height relative to the drawing point.
    */
   public int getLayerValue(int anim, int frame, int part, byte field) {
      // Adds part to the frame's first layer, as drawAnim's loop does. In that example, part 1
      // reads layers row 51.
      return this.layers[this.frames[this.anims[anim][0] + frame][0] + part][field];
   }

   /**
    * Effects, and units whose life is their animation, are removed on reaching the last frame, so
    * in their animations it is never shown and is left empty.
    */
   public boolean isLastFrame(int anim, int frame) {
      // For an anim of count 4 this is true only at frame 3.
      return frame == this.anims[anim][1] - 1;
   }

   /**
    * True once the unit, anim [12] at frame [13], has played through to the last frame.
    */
   public boolean isBlocked(int[] unit) {
      return this.isLastFrame(unit[12], unit[13]);
   }
}
