/*
 * Runs one level of a top-down game in which every actor is an int array: a static hero array plus
 * the units Vector, whose entries are grouped by [16] and typed by [17]. Each update call first
 * works out contacts between pairs of foes in reach, then aims and moves units, resolves deaths in
 * two passes, spawns new shots and drops, scrolls the view and ages effects. Each draw call queues
 * units into drawList, paints that list in ascending layer order, and then adds launch animations,
 * world-anchored effects, the HUD panels, a charge bar and, while paused, a minimap. enter and
 * loadLevel rebuild the units from codes in tile layer 1: 80 is the start, values from 61 upward
 * link levels, and 81 to 93 place drops, turrets and enemies. Much of the state is static and
 * shared: the hero, the TileMap scroll, flash timers, unlock counters and the pending event pair.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.util.Vector;

/**
 * A unit array uses fixed indexes: [0],[1] position, [2] height, [3] reach, [4],[5] step speed,
 * [6] a per-kind counter or id, [8] movement flag (1 free, 2 blocked), [9] side, [11] sprite set,
 * [12] anim, [13] frame, [14],[15] frame tick limit and counter, [16] group, [17] kind, [18] score
 * value, [19] charges or damage, [22] state, [23] facing, [24..27] hit box, [28..39] targeting,
 * [40..47] item ids and [48..55] their healths.
 */
public final class LevelScene {
   /**
    * Set once, the first time the hero is hit while isPowerLow holds. Nothing in this class clears
    * it, so the low-power prompt shows at most once while the class stays loaded.
    */
   public static boolean warningShown = false;
   /**
    * The canvas this scene reports to. It receives prompt requests and supplies font, animFrame,
    * cursorState and cheatActive.
    */
   private GameCanvas owner;
   /**
    * Holds the last group-0 unit of a non-player, non-turret kind that touched a foe. draw shows
    * its bar at (180, 286). It is cleared when such a unit is resolved in handleStateChange and on
    * every loadLevel.
    */
   public int[] cursorHint;
   /**
    * One blink counter per item slot, set to 20 on a hit and decremented by drawHeroPanel.
    */
   public static byte[] flashTimers = new byte[8];
   /**
    * Indexed by item id / 8. collectPart sets an entry the first time a drop of that category is
    * picked up, so the category prompt shows once.
    */
   public static boolean[] chapterSeen = new boolean[64];
   /**
    * Indexed by item id. collectPart sets an entry once the item prompt (event 39) has been shown
    * for an already owned item.
    */
   public static boolean[] itemSeen = new boolean[64];
   /**
    * update checks this before running the intro prompts on level 61. Nothing in this class sets
    * it.
    */
   public static boolean tutorialDone = false;
   /**
    * Incremented each time addEffectSprite queues an image entry.
    */
   public static int effectCount = 0;
   /**
    * Incremented once per update. As a short it wraps after 32767 ticks. drawHeroPanel's
    * half-health blink reads frameCounter % 20 < 10, which gives ten ticks on and ten ticks off.
    */
   public static short frameCounter;
   /**
    * Incremented by drawImageEntry for each entry that uses page image 1. The count rises before
    * the on-screen test, so culled entries count too.
    */
   public static int smokeCount = 0;
   /**
    * Counts unpaused ticks on level 61 while the tutorial is pending. Prompts fire when it equals
    * exactly 60 and exactly 160.
    */
   public static int introTicks;
   /**
    * Output of setAim, read straight after by canMove. Pairs (0,1), (2,3) and (4,5) are three
    * probe offsets from the unit position. Because the array is shared and static, calls to setAim
    * and canMove must not interleave.
    */
   public static int[] scratchOffsets = new int[6];
   /**
    * Only index 0 is read. tickAction sets it to 10, and draw counts it down, shaking the map by a
    * random offset for those ten frames.
    */
   public byte[] shakeTimer = new byte[]{0, 0, 8};
   /**
    * Becomes true when selectedUnit is removed in processUnit after dying.
    */
   public boolean hasSelection = false;
   /**
    * The single placeholder enemy built for the first tile coded 84, 87, 90 or 93. Its presence on
    * the chapter's fourth level switches gameState to 26.
    */
   public int[] selectedUnit = null;
   /**
    * Guards creation of selectedUnit. It is never cleared here, so later level loads re-add the
    * array that was created first.
    */
   public boolean selectedDone = false;
   /**
    * Background image names indexed by currentChapter. Entry 0 is empty, so chapters start at 1.
    */
   public static String[] mapNames = new String[]{"", "Map1", "Map2", "Map3", "Map4"};
   /**
    * Built by loadSpriteSets with one slot per effectNames entry at the same index. Slots whose
    * name is empty stay null and must never be drawn.
    */
   public static PackedSprites[] spriteSets;
   /**
    * Holds the int[8] entries made by addEffect. updateEffectFrames advances them and removes each
    * one on its last frame.
    */
   public Vector effects = new Vector();
   /**
    * Background pages indexed by chapter. Only the current chapter's page is loaded, and
    * drawImageEntry picks a page by entry[3].
    */
   public Image[] pages = new Image[10];
   public static boolean hintShown;
   /**
    * Latch for level links. It is cleared when a link tile triggers a load and set again once the
    * hero stands on any other in-bounds tile.
    */
   public boolean canTeleport = true;
   /**
    * Every non-hero actor. update appends to it and removes from it during the tick, which is why
    * several loops re-read size().
    */
   public Vector units = new Vector();
   public TileMap map = null;
   /**
    * Draw entries queued during draw. drawAll empties it after painting, so nothing carries over
    * to the next frame.
    */
   public Vector drawList = new Vector();
   /**
    * Set by key 128, which also opens help. Cleared by key 8192 only after help has been closed.
    * While it is set, draw adds the minimap and introTicks stops advancing.
    */
   public boolean paused = false;
   /**
    * A fire request from key 32 made while unpaused. spawnUnit uses it up when the hero has a
    * charge and drops it when the hero has none.
    */
   public boolean waiting = false;
   /**
    * All entries start at -1, so hasNegative(imageCodes) is true until every code is set to zero
    * or above.
    */
   public static byte[] imageCodes = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
   /**
    * Replaced by a 58-int array in initPlayer and in startLevel. The 57-int initial array is used
    * only until one of them runs.
    */
   public static int[] hero = new int[57];
   public static int[] slotLevels = new int[8];
   public static int[] slotCounts = new int[8];
   /**
    * unlockCounts[row][column][0] counts pickups of the item at partIdsByType[row][column].
    * markSeen caps each count at 99.
    */
   public static byte[][][] unlockCounts = new byte[8][8][1];
   /**
    * Row n styles bar n: column 0 colours the filled health part and column 1 the background
    * behind it. Only rows 0 to 2 are read, by drawHeroPanel and drawUnitBar.
    */
   public static final int[][] barColors = new int[][]{
      {16728576, 5114942},
      {50943, 1448294},
      {16774400, 7099930},
      {16721960, 8978432},
      {16721960, 8978432},
      {16721960, 8978432},
      {16721960, 8978432},
      {16721960, 8978432},
      {16721960, 8978432},
      {16721960, 8978432},
      {16721960, 8978432}
   };

   static {
      // unused tables
      int[] colors = new int[9];
      colors[1] = 16711680;
      colors[2] = 65280;
      colors[3] = 255;
      colors[4] = 16776960;
      colors[5] = 65535;
      colors[6] = 65535;
      colors[7] = 16711935;
      colors[8] = 986895;
      short[][] layouts = new short[][]{
         {24, 21, 23, 7},
         {47, 1, 19, 7},
         {27, 1, 18, 7},
         {4, 11, 18, 7},
         {4, 21, 18, 7},
         {49, 21, 18, 7},
         {24, 11, 23, 7},
         {49, 11, 18, 7}
      };
   }

   /**
    * The anim index that newUnitBase gives fresh group-1 units.
    */
   public static int defaultSprite = 4;
   /**
    * The chain gives kindPlayer 0, kindTower 1, spriteBoom 2, kindMissile 3, spriteBase 4 and
    * spriteBaseB/C 5 and 6. It continues with spriteBaseD 7 through spriteBaseH 11, spriteSmoke 12
    * through spriteEquipment 15, spriteExplosion 16 and spriteTeleport 17. These index spriteSets,
    * so inserting a name shifts every later value.
    */
   public static int kindPlayer = 0;
   public static int kindTower = kindPlayer + 1;
   public static int spriteBoom = kindTower + 1;
   public static int kindMissile = spriteBoom + 1;
   public static int spriteBase = kindMissile + 1;
   public static int spriteBaseB = spriteBase + 1;
   public static int spriteBaseC = spriteBaseB + 1;
   public static int spriteBaseD = spriteBaseC + 1;
   public static int spriteBaseE = spriteBaseD + 1;
   public static int spriteBaseF = spriteBaseE + 1;
   public static int spriteBaseG = spriteBaseF + 1;
   public static int spriteBaseH = spriteBaseG + 1;
   public static int spriteSmoke = spriteBaseH + 1;
   public static int spriteTurret = spriteSmoke + 1;
   public static int spriteMuzzleFlash = spriteTurret + 1;
   public static int spriteEquipment = spriteMuzzleFlash + 1;
   public static int spriteExplosion = spriteEquipment + 1;
   /**
    * The anim newShot uses for side-0 shots. Side 1 uses the next anim.
    */
   public static int mainSlot = 2;
   /**
    * spriteShot, spriteLaunch, spriteHit and spriteTargetMark all alias spriteBoom (2), so they
    * share one sprite set and differ only in the anim they play.
    */
   public static int spriteShot = spriteBoom;
   public static int spriteTeleport = spriteExplosion + 1;
   public static int slotAnim = 1;
   public static int spriteLaunch = spriteBoom;
   /**
    * Resource names that loadSpriteSets loads. Each index is a sprite set id, so the fixed ids 18
    * to 22 used elsewhere point into this list, and indices 0, 1 and 3 load nothing.
    */
   public static String[] effectNames = new String[]{"", "", "boom", "", "build1", "build2", "build3", "build4", "build5", "build3", "build5", "build1", "yan", "paotai", "fire02", "zhuangbei", "overboom", "chuansong", "remains1", "remains2", "yanwu", "cl", "fupao"};
   public static int slotA = 4;
   /**
    * spriteTarget and spriteBlast are fixed indexes into effectNames, not part of the chain above.
    * heroHitAnim and targetMarkAnim are anim numbers inside a set.
    */
   public static int spriteTarget = 18;
   public static int spriteBlast = 19;
   public static int spriteHit = spriteBoom;
   public static int heroHitAnim = 20;
   public static int spriteTargetMark = spriteBoom;
   public static int targetMarkAnim = 21;
   /**
    * spriteSmall (20) draws the player's moving legs in drawCrosshair. spriteSpark (21) draws the
    * ring sparks and the marker over the hero.
    */
   public static int spriteSmall = 20;
   public static int spriteSpark = 21;
   /**
    * Anim numbers inside spriteSpark for the three sparks that chase round the selection ring.
    */
   public static int firstAnim = 0;
   public static int secondAnim = 1;
   public static int thirdAnim = 2;
   /**
    * A two-slot event record: pendingEvents[eventHead] holds an item id and
    * pendingEvents[eventTail] an event code. collectPart writes 39 or 40, and resuming from pause
    * writes 0.
    */
   public static short[] pendingEvents = new short[]{-1, 0};
   public static byte eventHead = 0;
   public static byte eventTail = 1;
   /**
    * animFrame cycles 0..9 once per parts entry drawn. spinFrame cycles 0..11 and spinAngle steps
    * 9 degrees per ring draw.
    */
   public static byte animFrame = 0;
   public static short spinAngle = 0;
   public static byte spinFrame = 0;
   /**
    * The item id of the last drop the player collected.
    */
   public static int lastPart = 0;

   /**
    * Only the map and the initial scroll are prepared here. enter must run before update or draw,
    * because it loads the page, spawns units and builds the hero.
    */
   public LevelScene(GameCanvas owner) {
      this.owner = owner;
      this.initMap();
   }

   /**
    * Picks a random facing and tries once more if canMove rejects it, though the second pick may
    * also be blocked. It then sets a wait in [6]: |nextInt() % 2| is 0 or 1, giving 2000 or 3000,
    * which advanceWait counts down by frame time.
    */
   private void scheduleTurn(int[] unit) {
      randomizeFacing(unit);
      if (!this.canMove(unit)) {
         randomizeFacing(unit);
      }

      unit[6] = (Math.abs(GameCanvas.random.nextInt() % 2) + 2) * 1000;
   }

   /**
    * Group-0 non-player units move only while the wait from scheduleTurn is running, so they
    * wander for 2 to 3 seconds after being hit and then stand still.
    */
   private void advanceWait(int[] unit) {
      if (unit[6] > 0) {
         unit[6] = (int)(unit[6] - GameCanvas.frameTime);
         boolean free = this.canMove(unit);
         int count = this.units.size();

         // Runs count + 1 passes: the extra pass at index == count checks the hero as well.
         for (int index = 0; index < count + 1; ++index) {
            int[] other;
            if (index == count) {
               other = hero;
            } else {
               other = (int[])this.units.elementAt(index);
            }

            if (other[16] == 0 && other != unit && this.foesInReach(unit, other)) {
               free = false;
               break;
            }
         }

         // A unit also stops inside a ring around the hero of radius [26] + 20. For example, a
         // width of 36 gives 56, so any squared distance below 3136 blocks the step.
         if (free && distSq(unit, hero) < (unit[26] + 20) * (unit[26] + 20)) {
            free = false;
         }

         if (free) {
            step(unit, false);
         }
      }
   }

   /**
    * Returns spriteBase plus the column where id sits in partIdsByType. The row is dropped, so ids
    * in the same column share a sprite set. Only an id of -1 yields -1.
    */
   private static int indexOfSprite(int id) {
      if (id == -1) {
         return -1;
      }

      int row = 0;
      int column = 0;

      // The labeled continue moves to the next row when a row has no match. The inner break and
      // then the outer break leave column at the matching position.
      search:
      while (row < GameData.partIdsByType.length) {
         column = 0;

         while (true) {
            if (column >= GameData.partIdsByType[row].length) {
               ++row;
               continue search;
            }

            if (GameData.partIdsByType[row][column] == id) {
               break;
            }

            ++column;
         }

         break;
      }

      return spriteBase + column;
   }

   /**
    * More than five filled item slots make the hero step slowly. For example, six items turn a
    * speed of (6, 3) into (4, 2). The tile check then runs at the new position.
    */
   private void moveHero(int[] unit) {
      int filled = 0;

      for (int slot = 0; slot < 8; ++slot) {
         if (unit[slot + 40] != -1) {
            ++filled;
         }
      }

      step(unit, filled > 5);
      this.checkTileEvent(unit);
   }

   /**
    * The player moves only while [8] is still 1, which means checkBounds found no wall and no
    * group-0 foe was in reach this tick. Every other kind goes through the timed wander.
    */
   private void dispatchAction0(int[] unit) {
      switch (unit[17]) {
      case 0:
         if (unit[8] == 1) {
            this.moveHero(unit);
         }
         break;
      default:
         this.advanceWait(unit);
         break;
      }
   }

   /**
    * Group 0 acts only in state 1, which the arrow keys set for the hero and the spawn helpers set
    * for enemies. Group 1 always runs its flight logic.
    */
   private void dispatchState(int[] unit) {
      switch (unit[16]) {
      case 0:
         if (unit[22] == 1) {
            this.dispatchAction0(unit);
         }
         break;
      case 1:
         this.dispatchKind(unit);
         break;
      default:
         break;
      }
   }

   /**
    * Queues a plain sprite entry whose layer is the screen y of the feet (topY), so drawAll paints
    * units lower on the screen later and on top.
    */
   private void addSpriteA(int[] unit) {
      this.drawList.addElement(newSpriteData(unit[11], topY(unit), unit[2], centerX(unit), centerY(unit), unit[12], unit[13]));
   }

   /**
    * Makes the same entry as addSpriteA. drawByType picks between the two by kind.
    */
   private void addSpriteB(int[] unit) {
      this.drawList.addElement(newSpriteData(unit[11], topY(unit), unit[2], centerX(unit), centerY(unit), unit[12], unit[13]));
   }

   /**
    * Frame 41 is the frame of the bar and frame 42 its fill, cut to hero[32] / 60 of full width.
    * For example, a 60 px fill at hero[32] = 30 shows 30 px. At the charge limit the full fill is
    * drawn, and frame 43 + hero[19] shows the charge count.
    */
   private static void drawChargeBar() {
      GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[41][0], GameCanvas.spriteRectsA[41][1], GameCanvas.spriteRectsA[41][2], GameCanvas.spriteRectsA[41][3], 0, 320 - GameCanvas.spriteRectsA[41][3], 0);
      GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[42][0], GameCanvas.spriteRectsA[42][1], GameCanvas.spriteRectsA[42][2] * hero[32] / 60, GameCanvas.spriteRectsA[42][3], 2, 320 - GameCanvas.spriteRectsA[41][3] + 7, 0);
      byte limit;
      if (hero != null && hero[42] != -1) {
         limit = GameData.frameIndices[hero[42] - 16];
      } else {
         limit = 5;
      }

      if (hero[19] == limit) {
         GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[42][0], GameCanvas.spriteRectsA[42][1], GameCanvas.spriteRectsA[42][2], GameCanvas.spriteRectsA[42][3], 2, 320 - GameCanvas.spriteRectsA[41][3] + 7, 0);
      }

      GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[hero[19] + 43][0], GameCanvas.spriteRectsA[hero[19] + 43][1], GameCanvas.spriteRectsA[hero[19] + 43][2], GameCanvas.spriteRectsA[hero[19] + 43][3], 20, 320 - GameCanvas.spriteRectsA[41][3], 0);
   }

   /**
    * Queues the same sprite entry as addSpriteA, used for group-2 kind 2.
    */
   private void addSpriteC(int[] unit) {
      this.drawList.addElement(newSpriteData(unit[11], topY(unit), unit[2], centerX(unit), centerY(unit), unit[12], unit[13]));
   }

   /**
    * Queues an image entry cut from page 1 at source (0, 0), 135 by 82. Its draw point is centerX
    * - 67 and centerY - 82, which centres it horizontally above the unit, and its layer is the
    * centre x.
    */
   private void addEffectSprite(int[] unit) {
      ++effectCount;
      this.drawList.addElement(newUnit(1, centerX(unit), unit[2], 0, 0, 135, 82, centerX(unit) - 67, centerY(unit) - 82));
   }

   /**
    * Queues the same sprite entry as addSpriteA, used for group-2 kinds 1, 10 and 11.
    */
   private void addSpriteD(int[] unit) {
      this.drawList.addElement(newSpriteData(unit[11], topY(unit), unit[2], centerX(unit), centerY(unit), unit[12], unit[13]));
   }

   /**
    * A type-2 entry carries a copy of the item slots, so drawCrosshair can paint each equipped
    * part on top of the body.
    */
   private void addProjectile(int[] unit) {
      this.drawList.addElement(newPartsEntry(unit[11], topY(unit), unit[2], centerX(unit), centerY(unit), unit[12], unit[13], unit));
   }

   /**
    * Turret entries draw the anim chosen by facing rather than [12]: directionIndex maps the four
    * facings to anims 0 to 3.
    */
   private void addRangedSprite(int[] unit) {
      int direction = directionIndex(unit);
      this.drawList.addElement(newSpriteData(unit[11], topY(unit), unit[2], centerX(unit), centerY(unit), direction, unit[13]));
   }

   /**
    * For group-1 units [6] counts ticks of flight. fireOrReload gives up after 40.
    */
   private static void bumpCounter(int[] unit) {
      ++unit[6];
   }

   /**
    * Each spawn helper returns a 1-int array when nothing was produced, so a length over 5 means a
    * real unit. Because size() is re-read, units appended here also pass through computeNextAction
    * this tick, but they are group 1 and yield nothing.
    */
   private void rebuildUnits() {
      int[] spawned = this.computeNextAction(hero);
      if (spawned.length > 5) {
         this.units.addElement(spawned);
      }

      for (int index = 0; index < this.units.size(); ++index) {
         int[] next = this.computeNextAction((int[])this.units.elementAt(index));
         if (next.length > 5) {
            this.units.addElement(next);
         }
      }
   }

   /**
    * Group-2 kinds 1, 10, 14 and 15 end (state 4) once their sprite set reports the current frame
    * as blocked.
    */
   private static void triggerAction(int[] unit) {
      switch (unit[17]) {
      case 1:
      case 10:
      case 14:
      case 15:
         if (spriteSets[unit[11]].isBlocked(unit)) {
            unit[22] = 4;
         }
         break;
      default:
         break;
      }
   }

   /**
    * A group-0 unit of any kind other than 0, 1, 4, 7 and 10 dies (state 3) as soon as any of the
    * first three healths [48], [49] or [50] reaches 0. handleAction then scores it.
    */
   private static void checkRequirements(int[] unit) {
      switch (unit[17]) {
      case 0:
      case 1:
      case 4:
      case 7:
      case 10:
         break;
      default:
         if (unit[48] > 0 && unit[49] > 0 && unit[50] > 0) {
            break;
         }

         unit[22] = 3;
         break;
      }
   }

   /**
    * Per-group bookkeeping (health check, animation, counters) runs before dispatchState, so
    * movement in the same tick already sees a unit marked dead.
    */
   private void updateByState(int[] unit) {
      switch (unit[16]) {
      case 0:
         checkRequirements(unit);
         break;
      case 1:
         advanceAnim(unit);
         bumpCounter(unit);
         break;
      case 2:
         advanceAnim(unit);
         triggerAction(unit);
         break;
      default:
         break;
      }

      this.dispatchState(unit);
   }

   /**
    * Only group 0 produces new units. The player charges and fires, turret kinds 1, 4, 7 and 10
    * shoot, and every other kind uses the timed pattern.
    */
   private int[] computeNextAction(int[] unit) {
      int[] result = new int[1];
      if (unit[16] == 0) {
         switch (unit[17]) {
         case 0:
            result = this.spawnUnit(unit);
            break;
         case 1:
         case 4:
         case 7:
         case 10:
            result = this.spawnShot(unit);
            break;
         default:
            result = this.computeDefaultAction(unit);
            break;
         }
      }

      return result;
   }

   /**
    * [32] rises by 2 modulo 60, so from an even start it returns to 0 every 30 calls. On that tick
    * a launched unit of type [42] heads for the sight target [34],[35]. On other ticks a shot goes
    * out every 20 calls while a fire target exists and slot 47 has health.
    */
   private int[] computeDefaultAction(int[] unit) {
      int[] result = new int[1];
      unit[32] += 2;
      unit[32] %= 60;
      unit[33] = ++unit[33] % 20;
      // On the wrap tick with no sight target the method returns before the shot branch, so that
      // tick fires nothing.
      if (unit[32] == 0) {
         if (unit[30] == 0) {
            return result;
         }

         // Launched units carry damage summed from item stat column 1. The shot below uses column
         // 2.
         result = this.newUnitType(unit[0], unit[1], unit[9], unit[42], 100);
         result[28] = unit[34];
         result[29] = unit[35];
         result[19] = sumCost(unit, 1);
         result[18] = 0;
         result[23] = -1;
         // Resets the launch counter, so drawCooldowns plays its five launch frames from the
         // start.
         unit[56] = 0;
      } else {
         if (unit[33] != 0 || unit[31] == 0 || unit[47] <= 0) {
            return result;
         }

         result = this.newShot(unit[0], unit[1], unit[36], unit[9], unit[36], unit[37], 10);
         result[2] -= 10;
         result[19] = sumCost(unit, 2);
         result[18] = 0;
      }

      return result;
   }

   /**
    * Fires every 20 ticks while [31] marks a target. Damage is column 1 of partStats for [42].
    * The switch moves the muzzle for each facing, and a flash is added at that direction's
    * collision offset.
    */
   private int[] spawnShot(int[] unit) {
      int[] shot = new int[1];
      // [33] advances on every call, even with no target, so the 20-tick firing rhythm stays
      // aligned to the unit's own clock.
      unit[33] = ++unit[33] % 20;
      if (unit[33] == 0 && unit[31] != 0) {
         shot = this.newShot(unit[0], unit[1], unit[36], unit[9], unit[36], unit[37], GameData.partStats[unit[42]][1]);
         // Facing -2 and -1 shift the muzzle left, 1 and 2 shift it right. The up facings (-1, 2)
         // also raise it by about 20 px.
         switch (unit[23]) {
         case -2:
            shot[0] -= 15;
            shot[1] += 2;
            break;
         case -1:
            shot[0] -= 17;
            shot[1] -= 23;
            break;
         case 1:
            shot[0] += 11;
            shot[1] -= 2;
            break;
         case 2:
            shot[0] += 18;
            shot[1] -= 19;
            break;
         default:
            break;
         }

         shot[2] -= 10;
         shot[19] = 30;
         shot[18] = 0;
         int direction = directionIndex(unit);
         // The flash is stored with the negated scroll, so drawEffects keeps it at the world point
         // even if the view scrolls before it ends.
         this.addEffect(GameData.anchorOffsets[direction][0] + centerX(unit), GameData.anchorOffsets[direction][1] + centerY(unit), direction, 0, spriteMuzzleFlash, -TileMap.scrollX, -TileMap.scrollY);
      }

      return shot;
   }

   /**
    * [32] counts 0..59, and each time it reaches 59 one charge is added to [19], up to the limit
    * frameIndices[[42] - 16]. The limit is 5 when [42] is -1, so [42] must be -1 or at least
    * 16. A pending waiting flag, set by key 32, spends one charge. Otherwise a secondary shot goes
    * out every 10 ticks while [31] marks a target and [47] > 0. Nothing to spawn returns a 1-int
    * array.
    */
   private int[] spawnUnit(int[] unit) {
      int[] result = new int[1];
      byte limit;
      if (unit[42] != -1) {
         limit = GameData.frameIndices[unit[42] - 16];
      } else {
         limit = 5;
      }

      // Charging happens only below the limit. At or above it [32] is held at 0, so the bar in
      // drawChargeBar shows empty progress while full.
      if (unit[19] < limit) {
         unit[32] = ++unit[32] % 60;
         if (unit[32] == 59) {
            unit[19] = unit[19] + 1;
         }
      } else {
         unit[32] = 0;
      }

      // A fire request made with no charge is thrown away rather than kept until a charge arrives.
      if (unit[19] == 0) {
         this.waiting = false;
      }

      unit[33] = ++unit[33] % 10;
      if (unit[19] > 0 && this.waiting) {
         --unit[19];
         this.waiting = false;
         // With a sight target the launch lands on that target. Otherwise it lands at a random
         // diagonal offset from the hero.
         if (unit[30] != 0) {
            result = this.newUnitType(unit[0], unit[1], unit[9], unit[42], 100);
            result[28] = unit[34];
            result[29] = unit[35];
            result[19] = sumCost(unit, 1);
            result[18] = 0;
            result[23] = -1;
         } else {
            result = this.newUnitType(unit[0], unit[1], unit[9], unit[42], 100);
            // nextInt() % 20 lies in -19..19. Values at or below 0 move to -59..-40 and the rest
            // to 41..59, so the landing point is never within 40 px on either axis. Both axes use
            // the same offset.
            int spread = GameCanvas.random.nextInt() % 20;
            if (spread <= 0) {
               spread -= 40;
            } else {
               spread += 40;
            }

            result[28] = unit[0] + spread;
            result[29] = spread + unit[1];
            result[19] = sumCost(unit, 1);
            result[18] = 0;
            result[23] = -1;
         }

         // Restarts the launch animation that drawCooldowns plays.
         unit[56] = 0;
      } else {
         if (unit[33] != 0 || unit[31] == 0 || unit[47] <= 0) {
            return result;
         }

         // The secondary shot starts 10 px up and 10 px higher, so it leaves from above the hero's
         // feet.
         result = this.newShot(unit[0], unit[1], unit[36], unit[9], unit[36], unit[37], 10);
         result[1] -= 10;
         result[2] -= 10;
         result[19] = sumCost(unit, 2);
         result[18] = 0;
      }

      return result;
   }

   /**
    * Units with [10] non-zero never animate. Otherwise the frame advances when [15] passes [14]
    * and wraps at the anim length. [14] is then fixed at 2, so every later frame lasts three ticks
    * whatever the first frame's limit was.
    */
   private static void advanceAnim(int[] unit) {
      if (unit[10] == 0) {
         ++unit[15];
         if (unit[15] > unit[14]) {
            unit[15] = 0;
            unit[13] = ++unit[13] % spriteSets[unit[11]].getAnimLength(unit[12]);
            unit[14] = 2;
         }
      }
   }

   /**
    * Puts 2 in [8] when the unit may not move this tick, and update resets [8] to 1 before each
    * pass. Groups 0 and 2 are tested with canMove along their facing.
    */
   private void checkBounds(int[] unit) {
      switch (unit[16]) {
      case 0:
      case 2:
         if (!this.canMove(unit)) {
            break;
         }

         return;
      case 1: {
         int column = tileXOf(unit);
         int row = tileOf(unit);
         if (row < 0 || row >= this.map.mapRows || column < 0 || column >= this.map.mapWidth) {
            unit[8] = 2;
         }

         if (this.canPlace(unit)) {
            break;
         }

         return;
      }
      default:
         return;
      }

      unit[8] = 2;
   }

   /**
    * Like tileXOf and tileOf, but the probe point is 10 px higher, so a link tile triggers once
    * the body, not just the feet, reaches it.
    */
   private static int tileX(int[] unit) {
      return TileMap.stepCol(unit[23], unit[0] + TileMap.scrollX, unit[1] + TileMap.scrollY - 10, 0, 0);
   }

   private static int tileY(int[] unit) {
      return TileMap.stepRow(unit[23], unit[0] + TileMap.scrollX, unit[1] + TileMap.scrollY - 10, 0, 0);
   }

   /**
    * Tiles 61..79 load that level once. canTeleport stays off until the hero stands on an in-bounds
    * non-trigger tile, so standing still does not reload every tick. The probe point is 10 px
    * above the position.
    */
   private void checkTileEvent(int[] unit) {
      int column = tileX(unit);
      int row = tileY(unit);
      if (this.map.inBounds(column, row)) {
         // The tile value itself is the level to load. The current level is passed as the previous
         // one so placeHero can find the matching arrival point.
         if (this.map.tileLayers[1][column][row] > 60 && this.map.tileLayers[1][column][row] < 80) {
            if (this.canTeleport) {
               this.canTeleport = false;
               this.loadLevel(GameCanvas.levelNumber, this.map.tileLayers[1][column][row], false);
            }
         } else {
            this.canTeleport = true;
         }
      }
   }

   /**
    * Compared against squared ranges everywhere it is used, so no square root is taken.
    */
   private static int distSq(int[] first, int[] second) {
      int dx = first[0] - second[0];
      int dy = first[1] - second[1];
      return dx * dx + dy * dy;
   }

   /**
    * Starts with items 0, 8 and 16 in slots 40..42 and the rest empty. The first three healths
    * start at their maximum from partStats column 0. [56] = 10 keeps drawCooldowns idle.
    */
   public static void initPlayer() {
      // Group 0, kind 0 is the player shape that dispatch code tests for with [16] == 0 && [17] ==
      // 0.
      int[] player = newIntArray(0, 0, 0, 0);

      // Slots start empty (-1). sumCost, applyDamage and drawSpriteSlots all skip negative ids.
      for (int slot = 40; slot < 48; ++slot) {
         player[slot] = -1;
      }

      player[40] = 0;
      player[41] = 8;
      player[42] = 16;
      initStats(player);
      player[56] = 10;

      for (int slot = 0; slot < 3; ++slot) {
         player[slot + 48] = GameData.partStats[player[slot + 40]][0];
      }

      hero = player;
   }

   /**
    * Sets up a fresh population from tile layer 1. Resetting selectedIndex restarts
    * pickSpawnFrame's fixed order, so each level hands out the same drop sequence.
    */
   private void spawnLevelUnits(TileMap level) {
      GameCanvas.transitionType = 10;
      GameCanvas.resetTransition();
      GameData.selectedIndex = 0;

      for (int column = 0; column < level.mapWidth; ++column) {
         for (int row = 0; row < level.mapRows; ++row) {
            // Tiles 61 to 78 also get a teleport unit, which stays in the list because
            // removeIfDone keeps kind 13.
            if (61 <= level.tileLayers[1][column][row] && level.tileLayers[1][column][row] < 79) {
               this.units.addElement(this.newTeleport(column, row));
            }

            Vector target;
            int[] spawned;
            switch (level.tileLayers[1][column][row]) {
            // Tile 81 places a drop whose item comes from the chapter's fixed list (randomFrame
            // false), 13 px left and 7 px up of the tile pixel.
            case 81: {
               if (GameCanvas.random.nextInt() % 6 > 3) {
                  target = this.units;
                  int x = this.map.pixelX(column, row);
                  int y = TileMap.pixelY(column, row);
                  Math.abs(GameCanvas.random.nextInt());
                  spawned = this.newPartDrop(x, y, false);
                  break;
               }

               target = this.units;
               int x = this.map.pixelX(column, row);
               int y = TileMap.pixelY(column, row);
               Math.abs(GameCanvas.random.nextInt());
               spawned = this.newPartDrop(x, y, false);
               break;
            }
            // Each of these codes places a turret whose item depends on the chapter.
            case 82:
            case 85:
            case 88:
            case 91:
               target = this.units;
               spawned = this.newTurret(column, row);
               break;
            // The wave passed on is the code minus 81, so 83, 86, 89 and 92 pick rows 2, 5, 8 and
            // 11 of randomPartTables.
            case 83:
            case 86:
            case 89:
            case 92:
               target = this.units;
               spawned = this.newMarker(column, row, level.tileLayers[1][column][row] - 81);
               break;
            case 84:
            case 87:
            case 90:
            case 93:
               // Only the first of these tiles builds the placeholder, with wave 3, 6, 9 or 12.
               // Every such tile then adds that same array to units.
               if (!this.selectedDone) {
                  this.selectedDone = true;
                  this.selectedUnit = this.newPlaceholder(column, row, level.tileLayers[1][column][row] - 81);
               }

               target = this.units;
               spawned = this.selectedUnit;
               break;
            // Codes outside these cases add nothing. The continue skips the shared addElement
            // below.
            default:
               continue;
            }

            target.addElement(spawned);
         }
      }
   }

   /**
    * Cells are width / columns and height / rows pixels, using integer division: 240 px over 40
    * columns gives 6 px. A map with more columns than pixels gives 0-pixel cells and piles every
    * dot on the first column.
    */
   private void drawMinimap(Graphics graphics, int width, int height) {
      graphics.setClip(0, 0, width, height);
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);

      for (int column = 0; column < this.map.tileLayers[1].length; ++column) {
         for (int row = 0; row < this.map.tileLayers[1][column].length; ++row) {
            // Only non-zero codes under 80 are drawn. Codes 61 to 76 get the second colour.
            if (this.map.tileLayers[1][column][row] < 80 && this.map.tileLayers[1][column][row] != 0) {
               graphics.setColor(39219);
               if (61 <= this.map.tileLayers[1][column][row] && this.map.tileLayers[1][column][row] <= 76) {
                  graphics.setColor(15790320);
               }

               graphics.fillRect(width / this.map.tileLayers[1].length * column, height / this.map.tileLayers[1][column].length * row, 3, 3);
            }
         }
      }

      graphics.setColor(16777215);

      for (int index = 0; index < this.units.size(); ++index) {
         int[] unit = (int[])this.units.elementAt(index);
         if (unit[16] == 0) {
            graphics.setColor(16776960);
            // Group-0 kinds 3, 6, 9 and 12 are drawn in a separate colour from other group-0
            // units.
            if (unit[17] == 3 || unit[17] == 6 || unit[17] == 9 || unit[17] == 12) {
               graphics.setColor(16711680);
            }

            int dotX = width / this.map.tileLayers[1].length * tileXOf(unit);
            int cellHeight = height / this.map.tileLayers[1][0].length;
            graphics.fillRect(dotX, tileOf(unit) * cellHeight, 3, 3);
         }
      }

      graphics.setColor(22015);
      graphics.fillRect(width / this.map.tileLayers[1].length * tileXOf(hero), height / this.map.tileLayers[1][0].length * tileOf(hero), 3, 3);
      graphics.setColor(15790320);
      // The back label is right-aligned to the screen edge on the bottom text line. Help pages are
      // drawn over the whole minimap while helpShown is set.
      graphics.drawString(GameCanvas.backText, 240 - this.owner.font.stringWidth(GameCanvas.backText), 320 - GameCanvas.lineHeightPx, GameCanvas.centerAnchor);
      if (GameCanvas.helpShown) {
         this.drawPauseScreen(graphics);
      }
   }

   /**
    * Uses the same layout as drawHeroPanel but with 50 px bars, and does not tick flashTimers.
    * Blinking applies only when the unit is group 0, kind 0.
    */
   private void drawUnitBar(Graphics graphics, int x, int y, Image sheet, int[] unit, short[][] rects) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(x, y, 73, 12);
      graphics.fillRect(x, y + 12, 62, 23);
      int barX = x + 10;
      int barY = y + 10;

      for (int bar = 0; bar < 3; ++bar) {
         graphics.setColor(barColors[bar][1]);
         graphics.fillRect(barX, bar * 8 + barY, 50, 7);
         if (unit[16] != 0 || unit[17] != 0 || flashTimers[bar] % 5 < 3) {
            GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[bar + 38][0], GameCanvas.spriteRectsA[bar + 38][1], GameCanvas.spriteRectsA[bar + 38][2], GameCanvas.spriteRectsA[bar + 38][3], barX - 10, bar * 8 + barY - 1, 0);
         }

         graphics.setClip(0, 0, 240, 320);
         if (unit[bar + 40] != -1) {
            graphics.setColor(barColors[bar][0]);
            if (unit[bar + 48] >= 0 && unit[bar + 40] >= 0) {
               // Bar width is health × 50 / max. For example, 30 of 60 gives 25 px. A negative
               // health or a negative id skips the fill. The max from partStats column 0 must not
               // be 0.
               graphics.fillRect(barX, bar * 8 + barY + 1, unit[bar + 48] * 50 / GameData.partStats[unit[bar + 40]][0], 6);
            }
         }
      }

      // The player's bar gets the name plate, drawn from frame 31, three name letters and the
      // score. It returns early, so no later label is drawn.
      if (unit[16] == 0 && unit[17] == 0) {
         GameCanvas.drawFrameOn(graphics, sheet, rects[31][0], rects[31][1], rects[31][2], rects[31][3], x, y, 0);

         for (int letter = 0; letter < 3; ++letter) {
            // Letter codes of 26 or more are skipped. Codes below 26 select letterRects[code +
            // 26].
            if (GameCanvas.nameBuffer[letter] < 26) {
               GameCanvas.drawFrameOn(graphics, GameCanvas.images[GameCanvas.letterImage], GameCanvas.letterRects[GameCanvas.nameBuffer[letter] + 26][0], GameCanvas.letterRects[GameCanvas.nameBuffer[letter] + 26][1], GameCanvas.letterRects[GameCanvas.nameBuffer[letter] + 26][2], GameCanvas.letterRects[GameCanvas.nameBuffer[letter] + 26][3], letter * 5 + 10 + x, y + 3, 0);
            }
         }

         drawNumber(graphics, x + 30, y + 1, sheet, rects, GameCanvas.score);
         return;
      }

      // Group-0 kinds 3, 6, 9 and 12 show frame 32 with up to eight letters from the current
      // chapter's cityLetters row. Every other unit gets a fixed 9 × 9 cut from the sheet.
      if (unit[16] == 0 && (unit[17] == 3 || unit[17] == 6 || unit[17] == 9 || unit[17] == 12)) {
         GameCanvas.drawFrameOn(graphics, sheet, rects[32][0], rects[32][1], rects[32][2], rects[32][3], x, y, 0);

         for (int letter = 0; letter < 8; ++letter) {
            if (GameData.cityLetters[GameCanvas.currentChapter][letter] < 26) {
               GameCanvas.drawFrameOn(graphics, GameCanvas.images[GameCanvas.letterImage], GameCanvas.letterRects[GameData.cityLetters[GameCanvas.currentChapter][letter] + 26][0], GameCanvas.letterRects[GameData.cityLetters[GameCanvas.currentChapter][letter] + 26][1], GameCanvas.letterRects[GameData.cityLetters[GameCanvas.currentChapter][letter] + 26][2], GameCanvas.letterRects[GameData.cityLetters[GameCanvas.currentChapter][letter] + 26][3], letter * 5 + 10 + x, y + 3, 0);
            }
         }
      } else {
         GameCanvas.drawFrameOn(graphics, sheet, 77, 65, 9, 9, x, y, 0);
      }
   }

   /**
    * Always prints seven digits with leading zeros: 1234 is drawn as 0001234. Values above 9999999
    * are clamped first. The value must not be negative, or a digit would index rects below 18.
    */
   private static void drawNumber(Graphics graphics, int x, int y, Image sheet, short[][] rects, int value) {
      if (value > 9999999) {
         value = 9999999;
      }

      int divisor = 1;

      // Builds the divisor 10^6 for the leftmost of the seven digits.
      for (int power = 0; power < 6; ++power) {
         divisor *= 10;
      }

      int remaining = 7;

      for (int digitIndex = 0; digitIndex < 7; ++digitIndex) {
         --remaining;
         int digit = value / divisor;
         if (remaining < 7) {
            // Digit images sit at rects[18 + digit], and every digit is spaced by the width of the
            // '0' frame.
            GameCanvas.drawFrameOn(graphics, sheet, rects[digit + 18][0], rects[digit + 18][1], rects[digit + 18][2], rects[digit + 18][3], x + rects[18][2] * digitIndex, y, 0);
         }

         value -= digit * divisor;
         divisor /= 10;
      }
   }

   /**
    * Paints the list by layer from 0 to 332, keeping list order within a layer. An entry whose
    * layer lies outside that range, such as a unit above the top edge, is never painted but is
    * still cleared. The sweep costs 333 passes over the list each frame.
    */
   private void drawAll(Graphics graphics, Vector list, int offsetX, int offsetY) {
      int size = list.size();
      boolean[] drawn = new boolean[size];

      // draw in ascending layer order (element 6)
      for (int layer = 0; layer < 333; ++layer) {
         for (int index = 0; index < size; ++index) {
            if (!drawn[index] && ((int[])list.elementAt(index))[6] == layer) {
               int[] entry = (int[])list.elementAt(index);
               drawn[index] = true;
               // Type 0 is a page image cut, type 2 a body with parts, and any other type a plain
               // sprite.
               if (entry[0] == 0) {
                  this.drawImageEntry(entry, offsetX, offsetY);
               } else if (entry[0] == 2) {
                  drawCrosshair(graphics, entry, offsetX, offsetY);
               } else {
                  drawSprite(graphics, entry, offsetX, offsetY);
               }
            }
         }
      }

      list.removeAllElements();
      // When slot 43 holds an item, a spark anim is drawn over the hero after the list, so it sits
      // on top of every unit.
      if (hero[43] != -1) {
         spriteSets[spriteSpark].drawAnim(graphics, centerX(hero), centerY(hero), 3, 0);
      }
   }

   /**
    * Group-1 units: kinds 9 and 10 and every other kind produce identical sprite entries, through
    * addSpriteA or addSpriteB.
    */
   private void drawByType(Graphics graphics, int[] unit) {
      switch (unit[17]) {
      case 9:
      case 10:
         this.addSpriteA(unit);
         break;
      default:
         this.addSpriteB(unit);
         break;
      }
   }

   /**
    * Draws the items of slots 40..47 in partTypeOrder order. A direction value of 8 reads slot
    * 7 but still passes 8 as the anim and offset column. In partOffsets, row 2n holds x
    * offsets and row 2n + 1 holds y offsets for sprite set spriteBase + n.
    */
   public static void drawSpriteSlots(Graphics graphics, int[] unit, int x, int y) {
      for (int part = 0; part < 9; ++part) {
         // partTypeOrder sets both the paint order and the anim each part plays.
         int slot = GameData.partTypeOrder[part];
         if (slot == 8) {
            slot = 7;
         }

         slot += 40;
         int spriteIndex = indexOfSprite(unit[slot]);
         if (spriteIndex != -1) {
            // Shift binds looser than minus, so this is (spriteIndex - spriteBase) × 2. For
            // example, spriteIndex spriteBase + 2 gives offset rows 4 and 5 and draws with set
            // spriteBase + 2.
            int offsetRow = spriteIndex - spriteBase << 1;
            spriteSets[(offsetRow >> 1) + spriteBase].drawAnim(graphics, GameData.partOffsets[offsetRow][GameData.partTypeOrder[part]] + x, y + GameData.partOffsets[offsetRow + 1][GameData.partTypeOrder[part]], GameData.partTypeOrder[part], 0);
         }
      }
   }

   /**
    * Draws like drawSpriteSlots but previews a candidate in one slot. Item ids are taken as slot ×
    * 8 + index, so slot 2 with item 3 previews id 19 instead of what is equipped.
    */
   public static void drawSlotsWithSelection(Graphics graphics, int[] unit, int x, int y, int selectedSlot, int selectedItem) {
      boolean hasSelected = selectedSlot != -1;

      for (int part = 0; part < 9; ++part) {
         byte slot = GameData.partTypeOrder[part];
         if (slot == 8) {
            slot = 7;
         }

         int spriteIndex = indexOfSprite(unit[slot + 40]);
         if (hasSelected && slot == selectedSlot) {
            spriteIndex = indexOfSprite(selectedSlot * 8 + selectedItem);
         }

         if (spriteIndex != -1) {
            int offsetRow = spriteIndex - spriteBase << 1;
            spriteSets[(offsetRow >> 1) + spriteBase].drawAnim(graphics, GameData.partOffsets[offsetRow][GameData.partTypeOrder[part]] + x, y + GameData.partOffsets[offsetRow + 1][GameData.partTypeOrder[part]], GameData.partTypeOrder[part], 0);
         }
      }
   }

   /**
    * Adds [18] × currentChapter to score: [18] = 5 in chapter 2 adds 10. Kind 0 returns
    * before scoring.
    */
   private void handleStateChange(Vector list, int[] unit) {
      switch (unit[17]) {
      case 0:
         return;
      case 1:
         // A destroyed turret leaves a blast remnant 2 px below it. Other kinds clear cursorHint,
         // because the unit whose bar it showed is gone.
         list.addElement(newLink(unit[0], unit[1] + 2, 15, spriteBlast));
         unit[22] = 4;
         break;
      default:
         unit[22] = 4;
         this.cursorHint = null;
         break;
      }

      GameCanvas.score += unit[18] * GameCanvas.currentChapter;
   }

   /**
    * State 3 marks a unit as resolving. It is scored (group 0) or given an impact effect (group 1)
    * exactly once, then moved to state 4 so processUnit removes it.
    */
   private void handleAction(Vector list, int[] unit, int index) {
      if (unit[22] == 3) {
         switch (unit[16]) {
         case 0:
            this.handleStateChange(list, unit);
            break;
         case 1:
            this.fireEffect(unit);
            break;
         default:
            break;
         }

         unit[22] = 4;
      }
   }

   /**
    * For each of the eight slots, a roll of 0..100 selects the first table row [low, high, id]
    * whose range contains it. No match leaves the slot empty. For example, a roll of 37 against
    * {0, 49, 3}, {50, 100, 5} equips id 3.
    */
   private static void rollEnemyLevels(int[] unit, int wave) {
      System.out.println("");
      byte[][][] table = GameData.randomPartTables[wave];

      for (int slot = 0; slot < 8; ++slot) {
         int roll = Math.abs(GameCanvas.random.nextInt() % 101);
         unit[slot + 40] = -1;

         for (int range = 0; range < table[slot].length; ++range) {
            if (table[slot][range][0] <= roll && roll <= table[slot][range][1]) {
               byte level = table[slot][range][2];
               unit[slot + 40] = level;
               unit[48] = GameData.partStats[level][0];
               break;
            }
         }
      }
   }

   private void drawImageEntry(int[] entry, int offsetX, int offsetY) {
      if (entry[3] == 1) {
         ++smokeCount;
      }

      // Entries are culled with margins wider than the 240 × 320 screen, so partly visible cuts
      // are still drawn.
      if (-52 < entry[7] && entry[7] < 292 && -26 < entry[8] && entry[8] < 346) {
         GameCanvas.drawFrameDirect(this.pages[entry[3]], entry[9], entry[10], entry[11], entry[12], entry[7] + offsetX, entry[8] + offsetY, 0);
      }
   }

   /**
    * Clears the sight and fire flags [30], [31] for the hero and every group-0 unit, and refreshes
    * their squared ranges from item stat columns 3 and 4, before updateHoming picks new targets.
    * For example, ranges of 40 and 30 sum to 70, which gives 4900.
    */
   private final void updateNearby(int[] unit, Vector list) {
      unit[30] = 0;
      unit[31] = 0;
      unit[38] = sumCost(unit, 3) * sumCost(unit, 3);
      unit[39] = sumCost(unit, 4) * sumCost(unit, 4);

      for (int index = 0; index < list.size(); ++index) {
         if (((int[])list.elementAt(index))[16] == 0) {
            ((int[])list.elementAt(index))[30] = 0;
            ((int[])list.elementAt(index))[31] = 0;
            int[] other = (int[])list.elementAt(index);
            int range = sumCost((int[])list.elementAt(index), 3);
            other[38] = sumCost((int[])list.elementAt(index), 3) * range;
            other = (int[])list.elementAt(index);
            range = sumCost((int[])list.elementAt(index), 4);
            other[39] = sumCost((int[])list.elementAt(index), 4) * range;
            ((int[])list.elementAt(index))[39] = 40000;
         }
      }
   }

   /**
    * Facings map to diagonals with screen y growing down: -2 is left-down, -1 left-up, 1
    * right-down and 2 right-up. Facing 0, the default for new units, does not move. Slow mode
    * moves 2 px less on x and 1 px less on y.
    */
   private static void step(int[] unit, boolean slow) {
      if (slow) {
         switch (unit[23]) {
         case -2:
            unit[0] -= unit[4] - 2;
            unit[1] += unit[5] - 1;
            return;
         case -1:
            unit[0] -= unit[4] - 2;
            unit[1] -= unit[5] - 1;
            return;
         case 1:
            unit[0] += unit[4] - 2;
            unit[1] += unit[5] - 1;
            return;
         case 2:
            unit[0] += unit[4] - 2;
            unit[1] -= unit[5] - 1;
            return;
         default:
            return;
         }
      } else {
         switch (unit[23]) {
         case -2:
            unit[0] -= unit[4];
            unit[1] += unit[5];
            return;
         case -1:
            unit[0] -= unit[4];
            unit[1] -= unit[5];
            return;
         case 1:
            unit[0] += unit[4];
            unit[1] += unit[5];
            return;
         case 2:
            unit[0] += unit[4];
            unit[1] -= unit[5];
            return;
         default:
            return;
         }
      }
   }

   /**
    * Copies layers 2 to 5 of the current frame into [24..27], giving the hit box (x offset, y
    * offset, width, height) that inRange tests.
    */
   private static void loadFrames(int[] unit, PackedSprites[] sets) {
      for (int layer = 0; layer < 4; ++layer) {
         unit[layer + 24] = sets[unit[11]].getLayerValue(unit[12], unit[13], 0, (byte)(layer + 2));
      }
   }

   /**
    * Handles only state 4. It returns true when it has dealt with the unit so update can revisit
    * the same index, and false otherwise.
    */
   private boolean processUnit(Vector list, int index) {
      int[] unit = (int[])list.elementAt(index);
      if (unit[22] == 4) {
         switch (unit[16]) {
         case 0: {
            int[] dead = (int[])list.elementAt(index);
            // nextInt() % 50 lies in -49..49 and 69 of those 99 values exceed -20. So when an
            // enemy of kind 2, 5, 8 or 11 dies, it drops a random part about 70% of the time.
            if ((dead[17] == 2 || dead[17] == 5 || dead[17] == 8 || dead[17] == 11) && GameCanvas.random.nextInt() % 50 > -20) {
               list.addElement(this.newPartDrop(dead[0], dead[1], true));
            }

            if (dead == this.selectedUnit) {
               list.removeElementAt(index);
               this.hasSelection = true;
               break;
            }

            list.removeElementAt(index);
            break;
         }
         case 1: {
            int[] spawned;
            switch (((int[])list.elementAt(index))[17]) {
            case 1: {
               int column = tileXOf((int[])list.elementAt(index));
               int row = tileOf((int[])list.elementAt(index));

               // The loop covers a 3 × 3 block from column..column+2 and row..row+2. Each
               // in-bounds cell gets a step hazard that keeps the parent's side.
               for (int dx = -1; dx < 2; ++dx) {
                  for (int dy = -1; dy < 2; ++dy) {
                     if (this.map.inBounds(column + dx + 1, row + dy + 1)) {
                        int[] piece = this.newStep(column + dx + 1, row + dy + 1);
                        piece[9] = ((int[])list.elementAt(index))[9];
                        list.addElement(piece);
                     }
                  }
               }
               break;
            }
            case 3:
               spawned = this.newMarkerX(tileXOf((int[])list.elementAt(index)), tileOf((int[])list.elementAt(index)));
               list.addElement(spawned);
               break;
            case 4:
               spawned = this.newAim(tileXOf((int[])list.elementAt(index)), tileOf((int[])list.elementAt(index)));
               list.addElement(spawned);
               break;
            default:
               break;
            }

            removeUnit(list, (int[])list.elementAt(index), index);
            break;
         }
         case 2:
            removeIfDone(list, (int[])list.elementAt(index), index);
            break;
         default:
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Type-0 entry: [3] page, [6] layer, [4] height, [7],[8] screen point and [9..12] the source
    * rectangle on the page.
    */
   private static int[] newUnit(int imageIndex, int layer, int height, int sourceX, int sourceY, int width, int regionHeight, int x, int y) {
      int[] entry = new int[13];
      entry[4] = height;
      entry[0] = 0;
      entry[3] = imageIndex;
      entry[6] = layer;
      entry[7] = x;
      entry[8] = y;
      entry[9] = sourceX;
      entry[10] = sourceY;
      entry[11] = width;
      entry[12] = regionHeight;
      return entry;
   }

   private static int[] newPartsEntry(int spriteSet, int layer, int height, int x, int y, int anim, int frame, int[] unit) {
      int[] entry = new int[21];
      entry[0] = 2;
      entry[1] = unit[17];
      entry[4] = height;
      entry[3] = spriteSet;
      entry[6] = layer;
      entry[7] = x;
      entry[8] = y;
      entry[9] = anim;
      entry[10] = frame;
      // Facing is copied only while the unit is in state 1, so drawCrosshair draws moving legs
      // only for a walking player.
      if (unit[22] == 1) {
         entry[2] = unit[23];
      }

      // Copies the item ids only (slots 40 to 47, not the healths) into entry slots 13 to 20.
      System.arraycopy(unit, 40, entry, 13, 8);
      return entry;
   }

   /**
    * [6] holds the item id of the drop. Ids of 24 or more show anim 3 and lower ids anim 2. For
    * example, id 25 uses anim 3.
    */
   private int[] newPartDrop(int x, int y, boolean randomFrame) {
      int animation = 2;
      int[] unit = newIntArray(2, 2, x - 13, y - 7);
      unit[2] = -1;
      unit[13] = 0;
      unit[11] = spriteEquipment;
      unit[6] = pickSpawnFrame(randomFrame);
      if (unit[6] >= 24) {
         animation = 3;
      }

      unit[12] = animation;
      return unit;
   }

   /**
    * A strict test against the 240 × 320 screen using centre coordinates, so units exactly on an
    * edge count as off-screen.
    */
   private boolean inScreen(int[] unit) {
      int x = centerX(unit);
      int y = centerY(unit);
      return x > 0 && x < 240 && y > 0 && y < 320;
   }

   /**
    * The map loads first, then the lists are cleared and refilled from the new tiles. Only then
    * does placeHero place the hero, using the transition table.
    */
   private void loadLevel(int previousLevel, int level, boolean reloadPages) {
      if (reloadPages) {
         this.pages = new Image[mapNames.length];
         this.pages[GameCanvas.currentChapter] = GameCanvas.loadImage(mapNames[GameCanvas.currentChapter]);
      }

      this.map.loadMap(String.valueOf(level));
      GameCanvas.levelNumber = level;
      int bit = 1;

      // Sets bit (level - 61) for levels 61 to 76. For example, level 63 sets bit 4, and levels
      // outside that range change nothing.
      for (int candidate = 61; candidate < 77; ++candidate) {
         if (candidate == level) {
            GameCanvas.unlockMask |= bit;
         }

         bit <<= 1;
      }

      GameCanvas.savePending = true;
      // Lists are cleared only after the new map is in place, so spawnLevelUnits reads the new
      // tiles.
      this.map.tileSet = this;
      this.units.removeAllElements();
      this.effects.removeAllElements();
      this.cursorHint = null;
      this.spawnLevelUnits(this.map);
      this.placeHero(previousLevel, level);
      if (this.selectedUnit != null && level == GameData.pointGroupStarts[GameCanvas.currentChapter] + 3) {
         GameCanvas.gameState = 26;
         this.owner.animFrame = 0;
      }
   }

   /**
    * Slots 0 to 2 draw as 48 px bars. Slots 3 to 7 draw as 12 px spaced icons in one of three
    * forms. Each call also counts every flash timer down by one, so a 20-frame hit flash lasts 20
    * draws.
    */
   private void drawHeroPanel(Graphics graphics, int x, int y, Image sheet, int[] unit, short[][] rects) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(x, y, 73, 12);
      graphics.fillRect(x, y + 12, 60, 23);
      int barX = x + 10;
      int barY = y + 10;

      for (int slot = 0; slot < 8; ++slot) {
         if (flashTimers[slot] > 0) {
            --flashTimers[slot];
         }

         if (slot < 3) {
            graphics.setColor(barColors[slot][1]);
            graphics.fillRect(barX, slot * 8 + barY, 48, 7);
            // % 5 < 3 shows the icon on three of every five frames while a hit flash runs, and
            // always once the timer is 0.
            if (flashTimers[slot] % 5 < 3) {
               GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[slot + 53][0], GameCanvas.spriteRectsA[slot + 53][1], GameCanvas.spriteRectsA[slot + 53][2], GameCanvas.spriteRectsA[slot + 53][3], barX - 10, slot * 8 + barY - 1, 0);
            }

            if (unit[slot + 40] != -1) {
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(barColors[slot][0]);
               if (unit[slot + 48] >= 0 && unit[slot + 40] >= 0) {
                  graphics.fillRect(barX, slot * 8 + barY + 1, unit[slot + 48] * 48 / GameData.partStats[unit[slot + 40]][0], 5);
               }
            }
         } else if (unit[slot + 40] != -1 && hero[slot + 40] >= 0) {
            int level = hero[slot + 40];
            int health = hero[slot + 40 + 8];
            if (level != -1) {
               // 30% or less gives state 1, a fixed frame. Above 30 and under 70 gives state 0,
               // which alternates frame 61 and the icon every 10 ticks. 70% or more gives state 2,
               // the icon. For example, 45 of 60 is 75%, so state 2.
               int percent = health * 100 / GameData.partStats[level][0];
               int state = 1;
               if (30 < percent && percent < 70) {
                  state = 0;
               }

               if (percent >= 70) {
                  state = 2;
               }

               if (state == 0) {
                  if (frameCounter % 20 < 10) {
                     GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[61][0], GameCanvas.spriteRectsA[61][1], GameCanvas.spriteRectsA[61][2], GameCanvas.spriteRectsA[61][3], (slot - 3) * 12 + 3, 26 + barY, 0);
                  } else {
                     GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[slot + 53][0], GameCanvas.spriteRectsA[slot + 53][1], GameCanvas.spriteRectsA[slot + 53][2], GameCanvas.spriteRectsA[slot + 53][3], (slot - 3) * 12, 25 + barY, 0);
                  }
               }

               if (state == 2 && flashTimers[slot] % 5 < 3) {
                  GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[slot + 53][0], GameCanvas.spriteRectsA[slot + 53][1], GameCanvas.spriteRectsA[slot + 53][2], GameCanvas.spriteRectsA[slot + 53][3], (slot - 3) * 12, barY + 25, 0);
               }

               if (state == 1) {
                  GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[62][0], GameCanvas.spriteRectsA[62][1], GameCanvas.spriteRectsA[62][2], GameCanvas.spriteRectsA[62][3], (slot - 3) * 12 + 1, barY + 26, 0);
               }
            }
         }
      }

      if (unit[16] == 0 && unit[17] == 0) {
         GameCanvas.drawFrameOn(graphics, sheet, rects[31][0], rects[31][1], rects[31][2], rects[31][3], x, y, 0);

         for (int letter = 0; letter < 3; ++letter) {
            if (GameCanvas.nameBuffer[letter] < 26) {
               GameCanvas.drawFrameOn(graphics, GameCanvas.images[GameCanvas.letterImage], GameCanvas.letterRects[GameCanvas.nameBuffer[letter] + 26][0], GameCanvas.letterRects[GameCanvas.nameBuffer[letter] + 26][1], GameCanvas.letterRects[GameCanvas.nameBuffer[letter] + 26][2], GameCanvas.letterRects[GameCanvas.nameBuffer[letter] + 26][3], letter * 5 + 10 + x, y + 3, 0);
            }
         }

         drawNumber(graphics, x + 30, y + 1, sheet, rects, GameCanvas.score);
      }
   }

   /**
    * Group-2 units: kinds 0, 1, 2, 10 and 11 are queued. Kinds 14, 15 and the first two frames of
    * kind 13 are painted at once, so they end up beneath everything drawAll paints afterwards.
    */
   private void drawOverlay(Graphics graphics, int[] unit) {
      PackedSprites sprites;
      int x;
      int y;
      switch (unit[17]) {
      case 0:
         this.addEffectSprite(unit);
         return;
      case 1:
         this.addSpriteD(unit);
         return;
      case 2:
         this.addSpriteC(unit);
         return;
      case 10:
      case 11:
         this.addSpriteD(unit);
         return;
      case 13:
         if (unit[13] < 2) {
            sprites = spriteSets[unit[11]];
            x = centerX(unit);
            y = centerY(unit) + 20;
            break;
         }

         // Later frames of kind 13 are queued 20 px lower with their layer shifted by the same 20.
         this.drawList.addElement(newSpriteData(unit[11], topY(unit) + 20, unit[2], centerX(unit), centerY(unit) + 20, unit[12], unit[13]));
         return;
      case 14:
      case 15:
         sprites = spriteSets[unit[11]];
         x = centerX(unit);
         y = centerY(unit);
         break;
      default:
         return;
      }

      sprites.drawAnim(graphics, x, y, unit[12], unit[13]);
   }

   private static void drawCrosshair(Graphics graphics, int[] entry, int offsetX, int offsetY) {
      // The shared counter advances once per parts entry drawn, so two moving bodies in one frame
      // speed up each other's leg cycle.
      animFrame = (byte)(++animFrame % 10);
      if (entry[1] == 0) {
         // Facing picks the leg anim: -2 uses 3, -1 uses 0, 1 uses 2 and 2 uses 1. animFrame / 3
         // steps through frames 0 to 3.
         switch (entry[2]) {
         case -2:
            spriteSets[spriteSmall].drawAnim(graphics, entry[7] + offsetX, entry[8] + offsetY, 3, animFrame / 3);
            break;
         case -1:
            spriteSets[spriteSmall].drawAnim(graphics, entry[7] + offsetX, entry[8] + offsetY, 0, animFrame / 3);
            break;
         case 1:
            spriteSets[spriteSmall].drawAnim(graphics, entry[7] + offsetX, entry[8] + offsetY, 2, animFrame / 3);
            break;
         case 2:
            spriteSets[spriteSmall].drawAnim(graphics, entry[7] + offsetX, entry[8] + offsetY, 1, animFrame / 3);
            break;
         default:
            break;
         }
      }

      for (int part = 0; part < 9; ++part) {
         int slot = GameData.partTypeOrder[part];
         if (slot == 8) {
            slot = 7;
         }

         slot += 13;
         int spriteIndex = indexOfSprite(entry[slot]);
         if (spriteIndex != -1) {
            int offsetRow = spriteIndex - spriteBase << 1;
            spriteSets[(offsetRow >> 1) + spriteBase].drawAnim(graphics, entry[7] + offsetX + GameData.partOffsets[offsetRow][GameData.partTypeOrder[part]], entry[8] + offsetY + GameData.partOffsets[offsetRow + 1][GameData.partTypeOrder[part]], GameData.partTypeOrder[part], 0);
         }
      }

      // Entry[14] is the copied slot 41. When it holds an item, smoke is drawn at that part's
      // offsets with a random frame 0 to 3 each time.
      if (entry[14] != -1) {
         int offsetRow = indexOfSprite(entry[14]) - spriteBase << 1;
         spriteSets[spriteSmoke].drawAnim(graphics, entry[7] + offsetX + GameData.partOffsets[offsetRow][1] + GameData.partOffsets[offsetRow][GameData.mapColumns], entry[8] + offsetY + GameData.partOffsets[offsetRow + 1][1] + GameData.partOffsets[offsetRow + 1][GameData.mapColumns], 0, Math.abs(GameCanvas.random.nextInt() % 4));
      }
   }

   /**
    * Removes the entry whatever its kind.
    */
   private static void removeUnit(Vector list, int[] unit, int index) {
      switch (unit[17]) {
      default:
         list.removeElementAt(index);
         return;
      }
   }

   private static void setFacing(int[] unit, int direction) {
      unit[23] = direction;
   }

   /**
    * Splits attacker[19] evenly over equipped slots using integer division. For example, 30 over 4
    * items takes 7 from each and loses 2. Healths may drop below zero here, and item ids stay in
    * place.
    */
   private static void applyDamage(int[] unit, int[] attacker) {
      int count = 0;
      boolean[] alive = new boolean[8];

      for (int slot = 40; slot < 48; ++slot) {
         if (unit[slot] >= 0) {
            alive[slot - 40] = true;
            ++count;
         }
      }

      if (count != 0) {
         int share = attacker[19] / count;

         for (int slot = 40; slot < 48; ++slot) {
            if (alive[slot - 40]) {
               if (unit[16] == 0 && unit[17] == 0) {
                  flashTimers[slot - 40] = 20;
               }

               unit[slot + 8] -= share;
            }
         }
      }
   }

   private boolean checkEndState(Vector list, int index) {
      boolean removed = false;
      int[] unit = (int[])list.elementAt(index);
      // State 5 is a shot that has landed. If the landing tile is open (code 0) a group-2 kind-14
      // entry is left 2 px below, and the shot is removed either way.
      if (unit[22] == 5) {
         this.addEffect(centerX(unit), centerY(unit), 0, 0, spriteHit, -TileMap.scrollX, -TileMap.scrollY);
         int column = tileXOf(unit);
         int row = tileOf(unit);
         if (this.inMap(column, row) && this.map.tileLayers[1][column][row] == 0) {
            list.addElement(newLink(unit[0], unit[1] + 2, 14, spriteTarget));
         }

         list.removeElementAt(index);
         removed = true;
      }

      return removed;
   }

   /**
    * random picks from the chapter's pool. Otherwise the list is walked in order, and because
    * selectedIndex is incremented first, a length-3 list gives indexes 1, 2, 0, 1 and so on.
    */
   private static int pickSpawnFrame(boolean random) {
      int frame;
      if (random) {
         frame = GameData.partPools[GameCanvas.currentChapter][Math.abs(GameCanvas.random.nextInt() % GameData.partPools[GameCanvas.currentChapter].length)];
      } else {
         ++GameData.selectedIndex;
         frame = GameData.cityPartIds[GameCanvas.currentChapter][GameData.selectedIndex % GameData.cityPartIds[GameCanvas.currentChapter].length];
      }

      return frame;
   }

   /**
    * Paints help page currentIndex on black. Frame 14 is hidden on page 1 and frame 15 on the last
    * page, and the last page adds a centred frame from image 7.
    */
   private void drawPauseScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(15790320);
      GameCanvas.drawText(graphics, GameCanvas.currentIndex, 0, 0);
      graphics.setColor(15790320);
      if (GameCanvas.currentIndex != 1) {
         GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[14][0], GameCanvas.spriteRectsA[14][1], GameCanvas.spriteRectsA[14][2], GameCanvas.spriteRectsA[14][3], 80, 320 - GameCanvas.spriteRectsA[14][3] * 2 - 3, 0);
      }

      if (GameCanvas.currentIndex != GameCanvas.getPageCount()) {
         GameCanvas.drawFrameDirect(GameCanvas.images[9], GameCanvas.spriteRectsA[15][0], GameCanvas.spriteRectsA[15][1], GameCanvas.spriteRectsA[15][2], GameCanvas.spriteRectsA[15][3], 80, 320 - GameCanvas.spriteRectsA[15][3], 0);
      }

      if (GameCanvas.currentIndex >= GameCanvas.getPageCount()) {
         GameCanvas.drawFrameDirect(GameCanvas.images[7], GameCanvas.spriteRectsK[14][0], GameCanvas.spriteRectsK[14][1], GameCanvas.spriteRectsK[14][2], GameCanvas.spriteRectsK[14][3], 240 - GameCanvas.spriteRectsK[14][2] >> 1, 320 - GameCanvas.spriteRectsK[14][3], 0);
      }
   }

   /**
    * The ring is painted immediately while the body is only queued, so the ring lies under the
    * drawn units.
    */
   private void addDrawable(Graphics graphics, int[] unit) {
      this.drawList.addElement(newPartsEntry(unit[11], topY(unit), unit[2], centerX(unit), centerY(unit), unit[12], unit[13], unit));
      this.drawSelectionRing(graphics, unit);
   }

   private static void drawSprite(Graphics graphics, int[] entry, int offsetX, int offsetY) {
      spriteSets[entry[3]].drawAnim(graphics, entry[7] + offsetX, entry[8] + offsetY, entry[9], entry[10]);
   }

   /**
    * Kind 13 (teleport) is kept, so link points survive being marked dead.
    */
   private static void removeIfDone(Vector list, int[] unit, int index) {
      switch (unit[17]) {
      case 13:
         break;
      default:
         list.removeElementAt(index);
         break;
      }
   }

   private static void setState(int[] unit, int state) {
      unit[22] = state;
   }

   /**
    * A group-1 unit that meets a group-0 foe resolves (state 3). Kinds 9 and 10 do so at once and
    * snap to the target's position. Other kinds resolve only while falling, when [23] is 1.
    */
   private static void linkTarget(int[] unit, int[] other) {
      if (other[16] == 0) {
         switch (unit[17]) {
         case 9:
         case 10:
            unit[22] = 3;
            unit[0] = other[0];
            unit[1] = other[1];
            break;
         default:
            if (unit[23] == 1) {
               unit[22] = 3;
            }
            break;
         }
      }
   }

   /**
    * Builds group 1, kind 9 as a 31-int array, so slots 40 and up do not exist and item-based
    * helpers must not receive it. [4],[5] set a flight step of (6, 3), and [28],[29] hold the
    * landing point that stepMovement jumps to.
    */
   private int[] newShot(int x, int y, int direction, int side, int targetX, int targetY, int damage) {
      int[] tower = new int[31];
      System.arraycopy(newSpriteWithIndex(9, x, y, side), 0, tower, 0, 30);
      tower[23] = direction;
      tower[4] = 6;
      tower[5] = 3;
      tower[19] = damage;
      tower[12] = mainSlot;
      if (side == 1) {
         tower[12] = mainSlot + 1;
      }

      tower[13] = 0;
      tower[11] = spriteShot;
      tower[22] = 1;
      tower[28] = targetX;
      tower[29] = targetY;
      loadFrames(tower, spriteSets);
      return tower;
   }

   /**
    * Effects store their creation scroll negated, so screen x = current scroll + x - old scroll.
    * For example, an effect added at x 100 with scroll -40 stores offset 40. At scroll -60 it
    * draws at 80, moving with the map.
    */
   private void drawEffects(Graphics graphics) {
      int size = this.effects.size();

      for (int index = 0; index < size; ++index) {
         int[] effect = (int[])this.effects.elementAt(index);
         int worldX = effect[0] + effect[6];
         int x = TileMap.scrollX + worldX;
         int worldY = effect[1] + effect[7];
         int y = TileMap.scrollY + worldY;
         if (x > 0 && x < 240 && y > 0 && y < 320) {
            spriteSets[effect[4]].drawAnim(graphics, x, y, effect[5], effect[2]);
         }
      }
   }

   /**
    * Needs slot 43 to hold an item. The ring radius is the summed stat column 3. offsetX and
    * offsetY return a radius multiple in thousandths, which is why positions are scaled by 1000.
    * Three sparks trail each other 6 degrees apart, and all three are skipped when the lead point
    * is off-screen.
    */
   private void drawSelectionRing(Graphics graphics, int[] unit) {
      if (unit[16] == 0 && unit[16] == 0 && unit[43] != -1) {
         int radius = sumCost(unit, 3);
         graphics.setColor(GameData.cityColors[GameCanvas.currentChapter]);
         graphics.setClip(0, 0, 240, 320);
         graphics.drawArc(centerX(unit) - radius, centerY(unit) - radius, radius << 1, radius << 1, 0, 360);
         graphics.setColor(16711680);
         spinFrame = (byte)(++spinFrame % 12);
         spinAngle = (short)((spinAngle += 9) % 360);
         int scaledX = centerX(unit) * 1000;
         int scaledY = centerY(unit) * 1000;
         int x = (offsetX(0, spinAngle % 360) * radius + scaledX) / 1000;
         int y = (offsetY(0, spinAngle % 360) * radius + scaledY) / 1000;
         if (x >= 0 && x <= 240 && y >= 0 && y <= 320) {
            spriteSets[spriteSpark].drawAnim(graphics, x, y, thirdAnim, spinFrame >> 2);
            int secondX = (offsetX(0, (spinAngle + 6) % 360) * radius + scaledX) / 1000;
            int secondY = (offsetY(0, (spinAngle + 6) % 360) * radius + scaledY) / 1000;
            spriteSets[spriteSpark].drawAnim(graphics, secondX, secondY, secondAnim, spinFrame >> 2);
            int thirdX = (scaledX + offsetX(0, (spinAngle + 12) % 360) * radius) / 1000;
            int thirdY = (offsetY(0, (spinAngle + 12) % 360) * radius + scaledY) / 1000;
            spriteSets[spriteSpark].drawAnim(graphics, thirdX, thirdY, firstAnim, spinFrame >> 2);
         }
      }
   }

   /**
    * Sets three probe offsets ahead of the feet along the facing, taken from the hit box size
    * [26],[27]. An item in slot 46 pushes the two forward probes 10 px further. For example,
    * facing 1 with a 24 × 20 box gives (0, -1), (12, -10) and (6, -5).
    */
   private static void setAim(int[] unit, int direction) {
      int extra = 0;
      if (unit[46] != -1) {
         extra = 10;
      }

      scratchOffsets[0] = 0;
      switch (direction) {
      case -2:
         scratchOffsets[1] = -1;
         scratchOffsets[2] = -(unit[26] >> 2) - extra;
         scratchOffsets[3] = -(unit[27] >> 2);
         scratchOffsets[4] = -(unit[26] >> 1) - extra;
         scratchOffsets[5] = -(unit[27] >> 1);
         break;
      case -1:
         scratchOffsets[1] = -unit[27];
         scratchOffsets[2] = -(unit[26] >> 2) - extra;
         scratchOffsets[3] = -(unit[27] * 3 / 4);
         scratchOffsets[4] = -(unit[26] >> 1) - extra;
         scratchOffsets[5] = -(unit[27] >> 1);
         break;
      case 1:
         scratchOffsets[1] = -1;
         scratchOffsets[2] = (unit[26] >> 1) + extra;
         scratchOffsets[3] = -(unit[27] >> 1);
         scratchOffsets[4] = extra + (unit[26] >> 2);
         scratchOffsets[5] = -(unit[27] >> 2);
         break;
      case 2:
         scratchOffsets[1] = -unit[27];
         scratchOffsets[2] = (unit[26] >> 2) + extra;
         scratchOffsets[3] = -(unit[27] * 3 / 4);
         scratchOffsets[4] = (unit[26] >> 1) + extra;
         scratchOffsets[5] = -(unit[27] >> 1);
         break;
      default:
         return;
      }
   }

   /**
    * Only the player collects, and only group-2 kind 2 drops. A first pickup in a category with
    * nothing collected opens the category prompt (state 35). A first pickup of an owned item
    * queues event 39, and any other pickup event 40. For example, item 19 falls in category 2,
    * slot 3.
    */
   private void collectPart(int[] item, int[] collector) {
      switch (item[17]) {
      case 2:
         if (collector[16] == 0 && collector[17] == 0) {
            lastPart = item[6];
            int collected = 0;

            for (int slot = 0; slot < 8; ++slot) {
               collected += unlockCounts[item[6] / 8][slot][0];
            }

            boolean plain;
            if (!chapterSeen[item[6] / 8] && collected == 0) {
               this.owner.startLevelPrompt(item[6] + 31, 175, 235 - GameCanvas.lineHeightPx);
               GameCanvas.gameState = 35;
               this.owner.cursorState[0] = (byte)(item[6] / 8);
               chapterSeen[item[6] / 8] = true;
               plain = false;
            } else {
               plain = true;
            }

            if (!itemSeen[item[6]] && unlockCounts[item[6] / 8][item[6] % 8][0] > 0) {
               this.owner.startLevelPrompt(GameData.rotationAngle + item[6], 175, 235 - GameCanvas.lineHeightPx);
               pendingEvents[eventHead] = (short)item[6];
               pendingEvents[eventTail] = 39;
               itemSeen[item[6]] = true;
               plain = false;
            }

            if (plain) {
               pendingEvents[eventHead] = (short)item[6];
               pendingEvents[eventTail] = 40;
            }

            search:
            for (int row = 0; row < GameData.partIdsByType.length; ++row) {
               for (int column = 0; column < GameData.partIdsByType[row].length; ++column) {
                  if (GameData.partIdsByType[row][column] == item[6]) {
                     markSeen(item[6]);
                     break search;
                  }
               }
            }

            // State 4 makes processUnit remove the drop this tick.
            item[22] = 4;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Sums one partStats column over the equipped ids, skipping -1. The code reads column 0 as
    * maximum health, 1 and 2 as launch and shot damage, and 3 and 4 as sight and fire range.
    */
   private static int sumCost(int[] unit, int stat) {
      int total = 0;

      for (int slot = 40; slot < 48; ++slot) {
         if (unit[slot] >= 0) {
            total += GameData.partStats[unit[slot]][stat];
         }
      }

      return total;
   }

   /**
    * Group-0 units: the player is queued with its parts and ring, turrets with a facing anim, and
    * kinds 2 and 3 as parts entries. Other group-0 kinds are not drawn.
    */
   private void drawDispatch(Graphics graphics, int[] unit) {
      switch (unit[17]) {
      case 0:
         this.addDrawable(graphics, unit);
         break;
      case 1:
         this.addRangedSprite(unit);
         break;
      case 2:
      case 3:
         this.addProjectile(unit);
         break;
      default:
         break;
      }
   }

   /**
    * Default hit box: 20 px left and 20 px up of the position, 24 wide and 20 tall.
    */
   private static void initStats(int[] unit) {
      unit[24] = -20;
      unit[25] = -20;
      unit[26] = 24;
      unit[27] = 20;
   }

   /**
    * A non-player group-0 unit hit by a group-1 unit: kinds 9 and 10 damage the first equipped
    * slot. Others deal split damage only while falling and not yet resolved, and then send the
    * victim wandering through scheduleTurn.
    */
   private void updateLinks(int[] unit, int[] attacker) {
      switch (attacker[17]) {
      case 9:
      case 10:
         damageFirst(unit, attacker);
         break;
      default:
         if (attacker[23] == 1 && attacker[22] != 3) {
            applyDamage(unit, attacker);
            this.addEffect(centerX(unit), centerY(unit), 0, 0, spriteHit, -TileMap.scrollX, -TileMap.scrollY);
            this.scheduleTurn(unit);
         }
         break;
      }
   }

   /**
    * Same 31-int shape as newShot: no item slots.
    */
   private int[] newUnitBase(int x, int y, int side) {
      int[] unit = new int[31];
      System.arraycopy(newSpriteWithIndex(0, x, y, side), 0, unit, 0, 30);
      unit[12] = defaultSprite;
      unit[13] = 0;
      unit[11] = spriteShot;
      unit[22] = 1;
      loadFrames(unit, spriteSets);
      return unit;
   }

   /**
    * Item types 16 to 24 choose the anim and kind. Any other type keeps kind 0 from newUnitBase.
    * Height starts 15 px up and facing -1 (rising), so stepMovement first carries it off the top
    * of the screen.
    */
   private int[] newUnitType(int x, int y, int side, int type, int damage) {
      int kind = 2;
      int[] unit = this.newUnitBase(x, y, side);
      unit[11] = spriteBoom;
      unit[23] = -1;
      unit[19] = damage;
      unit[2] -= 15;
      switch (type) {
      case 16:
         unit[12] = GameData.towerTotal;
         kind = 0;
         break;
      case 17:
         unit[12] = GameData.normalTowerCount;
         kind = 1;
         break;
      case 18:
         unit[12] = GameData.multiTowerCount;
         break;
      case 19:
         unit[12] = GameData.classicTowerCount;
         kind = 3;
         break;
      case 20:
         unit[12] = GameData.meleeTowerCount;
         kind = 4;
         break;
      case 21:
         unit[12] = GameData.rangedTowerCount;
         kind = 5;
         break;
      case 22:
         unit[12] = GameData.magicTowerCount;
         kind = 6;
         break;
      case 23:
         unit[12] = GameData.magicTowerCount;
         kind = 7;
         break;
      case 24:
         unit[12] = GameData.areaTowerCount;
         kind = 8;
         break;
      default:
         return unit;
      }

      unit[17] = kind;
      return unit;
   }

   /**
    * Type-1 entry: [3] sprite set, [6] layer, [4] height, [7],[8] screen point, [9] anim and [10]
    * frame.
    */
   private static int[] newSpriteData(int spriteSet, int layer, int height, int x, int y, int anim, int frame) {
      int[] entry = new int[13];
      entry[0] = 1;
      entry[4] = height;
      entry[3] = spriteSet;
      entry[6] = layer;
      entry[7] = x;
      entry[8] = y;
      entry[9] = anim;
      entry[10] = frame;
      return entry;
   }

   private void drawIfVisible(Graphics graphics, int[] unit) {
      int x = centerX(unit);
      int y = centerY(unit);
      // Culls by centre with a 26 px margin on every side, so sprites crossing an edge still get
      // queued.
      if (-26 < x && x < 266 && -26 < y && y < 326) {
         switch (unit[16]) {
         case 0:
            this.drawDispatch(graphics, unit);
            break;
         case 1:
            this.drawByType(graphics, unit);
            break;
         case 2:
            this.drawOverlay(graphics, unit);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Routes contacts for non-player, non-turret group-0 units. Only group-1 contacts reach
    * updateLinks.
    */
   private void dispatchType(int[] unit, int[] other) {
      switch (other[16]) {
      case 1:
         this.updateLinks(unit, other);
         break;
      case 2:
         if (other[17] == 1 && unit[16] == 0 && unit[17] == 0) {
            drainHealth(unit);
         }

         if (other[17] == 10 && unit[16] == 0 && unit[17] == 0) {
            decayHealth(unit);
         }
         break;
      default:
         break;
      }
   }

   private boolean canPlace(int[] unit) {
      return this.map.canMoveTo(unit[23], unit[0] + TileMap.scrollX, unit[1] + TileMap.scrollY, unit[4], unit[5]);
   }

   /**
    * Group 0, kind 3 with a 36 × 25 hit box. rollEnemyLevels rewrites every item slot, and each
    * rolled item then starts at full health.
    */
   private int[] newPlaceholder(int column, int row, int wave) {
      int[] unit = newIntArray(0, 3, this.map.pixelX(column, row), TileMap.pixelY(column, row));
      unit[11] = 1;
      unit[12] = 1;
      unit[3] = 25;
      unit[24] = -26;
      unit[25] = -20;
      unit[26] = 36;
      unit[27] = 25;
      unit[42] = 4;
      unit[22] = 1;
      unit[23] = 1;
      rollEnemyLevels(unit, wave);

      for (int slot = 0; slot < 8; ++slot) {
         if (unit[slot + 40] != -1) {
            unit[slot + 48] = GameData.partStats[unit[slot + 40]][0];
         }
      }

      unit[56] = 10;
      return unit;
   }

   /**
    * Group 0, kind 2 with an 18 × 15 hit box, filled and healed the same way as newPlaceholder.
    */
   private int[] newMarker(int column, int row, int wave) {
      int[] unit = newIntArray(0, 2, this.map.pixelX(column, row), TileMap.pixelY(column, row));
      unit[11] = 1;
      unit[12] = 1;
      unit[3] = 25;
      unit[24] = -17;
      unit[25] = -15;
      unit[26] = 18;
      unit[27] = 15;
      unit[42] = 16;
      unit[22] = 1;
      unit[23] = 1;
      rollEnemyLevels(unit, wave);

      for (int slot = 0; slot < 8; ++slot) {
         if (unit[slot + 40] != -1) {
            unit[slot + 48] = GameData.partStats[unit[slot + 40]][0];
         }
      }

      unit[56] = 10;
      return unit;
   }

   private boolean canMove(int[] unit) {
      setAim(unit, unit[23]);
      // The non-short-circuit & makes every probe run. The unit may step only if all five pass:
      // probes 0 and 2 with and without its step, and probe 4 without.
      boolean free = this.map.canMoveTo(unit[23], unit[0] + scratchOffsets[0] + TileMap.scrollX, unit[1] + scratchOffsets[1] + TileMap.scrollY, unit[4], unit[5])
            & this.map.canMoveTo(unit[23], unit[0] + scratchOffsets[2] + TileMap.scrollX, unit[1] + scratchOffsets[3] + TileMap.scrollY, unit[4], unit[5])
            & this.map.canMoveTo(unit[23], unit[0] + scratchOffsets[2] + TileMap.scrollX, unit[1] + scratchOffsets[3] + TileMap.scrollY, 0, 0)
            & this.map.canMoveTo(unit[23], unit[0] + scratchOffsets[0] + TileMap.scrollX, unit[1] + scratchOffsets[1] + TileMap.scrollY, 0, 0);
      return this.map.canMoveTo(unit[23], unit[0] + scratchOffsets[4] + TileMap.scrollX, unit[1] + scratchOffsets[5] + TileMap.scrollY, 0, 0) & free;
   }

   /**
    * A turret hit by a group-1 unit or touching a hazard resolves (state 3) once slot 42's health
    * [50] is 0 or less. For example, a turret at 10 that takes a 12-point share drops to -2 and is
    * destroyed.
    */
   private void applyAction(int[] unit, int[] other) {
      switch (other[16]) {
      case 1:
         switch (other[17]) {
         case 9:
         case 10:
            damageFirst(unit, other);
            break;
         default:
            if (other[23] == 1 && other[22] != 3) {
               applyDamage(unit, other);
               this.addEffect(centerX(other), centerY(other), 0, 0, spriteHit, -TileMap.scrollX, -TileMap.scrollY);
            }
            break;
         }

         if (unit[50] <= 0) {
            break;
         }

         return;
      case 2:
         if (other[17] == 1) {
            drainHealth(unit);
         }

         if (other[17] == 10) {
            decayHealth(unit);
         }

         if (unit[50] <= 0) {
            break;
         }

         return;
      default:
         return;
      }

      unit[22] = 3;
   }

   private void drawIfNear(Graphics graphics, int[] unit) {
      int x = centerX(unit);
      int y = centerY(unit);
      // The window reaches 52 px past the left edge but stops at the right edge, and allows 333 on
      // y.
      if (-52 < x && x < 240 && -26 < y && y < 333) {
         switch (unit[16]) {
         case 0:
            this.drawCooldowns(graphics, unit);
            break;
         default:
            break;
         }
      }
   }

   /**
    * Turret kinds skip this. Other group-0 units play five launch frames after [56] is reset to 0.
    * The two sprites sit at two columns of slot 42's offset rows (mapRows and mapRows + 1).
    */
   private void drawCooldowns(Graphics graphics, int[] unit) {
      switch (unit[17]) {
      case 1:
      case 4:
      case 7:
      case 10:
         break;
      default:
         if (unit[56] < 5) {
            ++unit[56];
            if (unit[42] == -1) {
               break;
            }

            int offsetRow = indexOfSprite(unit[42]) - spriteBase << 1;
            PackedSprites first = spriteSets[spriteLaunch];
            int firstBaseX = centerX(unit) + GameData.partOffsets[offsetRow][2];
            int firstX = GameData.partOffsets[offsetRow][GameData.mapRows] + firstBaseX;
            int firstBaseY = centerY(unit) + GameData.partOffsets[offsetRow + 1][2];
            first.drawAnim(graphics, firstX, GameData.partOffsets[offsetRow + 1][GameData.mapRows] + firstBaseY, slotAnim, unit[56]);
            PackedSprites second = spriteSets[spriteLaunch];
            int secondBaseX = centerX(unit) + GameData.partOffsets[offsetRow][2];
            int secondX = GameData.partOffsets[offsetRow][GameData.mapRows + 1] + secondBaseX;
            int secondBaseY = centerY(unit) + GameData.partOffsets[offsetRow + 1][2];
            second.drawAnim(graphics, secondX, GameData.partOffsets[offsetRow + 1][GameData.mapRows + 1] + secondBaseY, slotAnim, unit[56]);
         }
         break;
      }
   }

   /**
    * A group-1 unit hitting the player: kinds 9 and 10 damage the first slot. Others, while
    * falling, shake the screen for 10 frames, split damage over all items and play heroHitAnim.
    */
   private void tickAction(int[] unit, int[] attacker) {
      switch (attacker[17]) {
      case 9:
      case 10:
         damageFirst(unit, attacker);
         break;
      default:
         if (attacker[23] == 1 && attacker[22] != 3) {
            this.shakeTimer[0] = 10;
            applyDamage(unit, attacker);
            this.addEffect(centerX(unit), centerY(unit), heroHitAnim, 0, spriteHit, -TileMap.scrollX, -TileMap.scrollY);
         }
         break;
      }
   }

   /**
    * The shared 58-int layout is [0],[1] position, [2] height, [3] reach, [4],[5] speed, [18] from
    * levelValues and [24..27] the hit box. The slot list on the class covers the rest.
    */
   private static int[] newIntArray(int group, int kind, int x, int y) {
      int[] unit = new int[58];
      unit[0] = x;
      unit[1] = y;
      unit[16] = group;
      unit[17] = kind;
      unit[4] = GameData.frameCounts[group][kind];
      unit[5] = GameData.frameDurations[group][kind];
      unit[18] = GameData.levelValues[group][kind];
      // Every new array starts with reach 1 and every other slot 0: state 0, facing 0 (no
      // movement) and side 0.
      unit[3] = 1;
      return unit;
   }

   /**
    * Takes 2 from every health slot each tick. A slot that reaches 0 loses its item. For example,
    * 3 becomes 1, then 0 and empty. Empty slots stay at 0.
    */
   private static void decayHealth(int[] unit) {
      for (int slot = 48; slot < 56; ++slot) {
         unit[slot] -= 2;
         if (unit[slot] <= 0) {
            unit[slot] = 0;
            unit[slot - 8] = -1;
         }
      }
   }

   /**
    * The player takes hits only from group-1 units with [18] == 0, which the spawn helpers set on
    * every shot. The first such hit opens a one-time prompt, and the low-power warning follows
    * once.
    */
   private void handleHit(int[] unit, int[] other) {
      switch (other[16]) {
      case 1:
         if (other[18] == 0) {
            if (!hintShown) {
               hintShown = true;
               this.owner.startLevelPrompt(GameData.specialMaxLevel, 175, 240 - GameCanvas.lineHeightPx);
               GameCanvas.gameState = 34;
            }

            this.tickAction(unit, other);
            if (!warningShown && isPowerLow(unit)) {
               warningShown = true;
               GameCanvas.gameState = 37;
               this.owner.startLevelPrompt(29, 175, 235 - GameCanvas.lineHeightPx);
            }
         }
         break;
      case 2:
         // Hazard kind 1 drains 1 per slot per tick and kind 10 takes 2.
         if (other[17] == 1) {
            drainHealth(unit);
         }

         if (other[17] == 10) {
            decayHealth(unit);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Every group-1 unit is built here: group 1 with the caller's kind and side in [9].
    */
   private static int[] newSpriteWithIndex(int kind, int x, int y, int side) {
      int[] unit = newIntArray(1, kind, x, y);
      unit[9] = side;
      return unit;
   }

   /**
    * Takes 1 from every health slot each tick. The item is lost only when health goes below 0, so
    * a slot at 0 keeps its item one tick longer than under decayHealth.
    */
   private static void drainHealth(int[] unit) {
      for (int slot = 48; slot < 56; ++slot) {
         --unit[slot];
         if (unit[slot] < 0) {
            unit[slot] = 0;
            unit[slot - 8] = -1;
         }
      }
   }

   /**
    * Routes a group-0 unit's contact with a foe by kind: the player, the turret kinds, or
    * everything else.
    */
   private void dispatchAction(int[] unit, int[] other) {
      switch (unit[17]) {
      case 0:
         this.handleHit(unit, other);
         break;
      case 1:
      case 4:
      case 7:
      case 10:
         this.applyAction(unit, other);
         break;
      default:
         this.cursorHint = unit;
         this.dispatchType(unit, other);
         break;
      }
   }

   /**
    * Group 2, kind 10 is the hazard that decayHealth applies to the player. It is left by a
    * group-1 kind-3 unit on removal.
    */
   private int[] newMarkerX(int column, int row) {
      int[] unit = newIntArray(2, 10, this.map.pixelX(column, row), TileMap.pixelY(column, row));
      unit[2] = -1;
      unit[11] = spriteBoom;
      unit[12] = 0;
      return unit;
   }

   /**
    * [14] takes the first frame's tick limit from the sprite data, so advanceAnim holds frame 0
    * for that long before later frames take 3 ticks each.
    */
   private static int[] newLink(int x, int y, int kind, int spriteSet) {
      int[] unit = newIntArray(2, kind, x, y);
      unit[2] = -1;
      unit[9] = 0;
      unit[11] = spriteSet;
      unit[12] = 0;
      unit[14] = spriteSets[unit[11]].getPartValue(unit[12], 0, (byte)2);
      return unit;
   }

   /**
    * Group-1 kinds 9 and 10 play set 22 where they end.
    */
   private void fireEffect(int[] unit) {
      switch (unit[17]) {
      case 9:
      case 10:
         this.addEffect(centerX(unit), centerY(unit), 0, 0, 22, -TileMap.scrollX, -TileMap.scrollY);
         break;
      default:
         break;
      }
   }

   /**
    * Chooses how a unit reacts to a foe by its group: group 0 takes hits, group 1 arms or
    * triggers, and group 2 is picked up.
    */
   private void dispatchRelation(int[] unit, int[] other) {
      switch (unit[16]) {
      case 0:
         this.dispatchAction(unit, other);
         break;
      case 1:
         linkTarget(unit, other);
         break;
      case 2:
         this.collectPart(unit, other);
         break;
      default:
         break;
      }
   }

   /**
    * Group 2, kind 13 with side 1. Since the hero built by startLevel is also side 1, the two are
    * never foes.
    */
   private int[] newTeleport(int column, int row) {
      int[] unit = newIntArray(2, 13, this.map.pixelX(column, row), TileMap.pixelY(column, row));
      unit[2] = -1;
      unit[9] = 1;
      unit[11] = spriteTeleport;
      unit[12] = 0;
      return unit;
   }

   /**
    * digitKeys lists health indexes in order. The first one whose item (index - 8) exists takes
    * the whole attacker[19], and at 0 the item is lost. Flash indexing by index - 48 requires
    * every entry to lie in 48..55.
    */
   private static void damageFirst(int[] unit, int[] attacker) {
      int index = 0;

      while (index < GameData.digitKeys.length) {
         if (unit[GameData.digitKeys[index] - 8] == -1) {
            ++index;
            continue;
         }

         unit[GameData.digitKeys[index]] -= attacker[19];
         if (unit[16] == 0 && unit[17] == 0) {
            flashTimers[GameData.digitKeys[index] - 48] = 20;
         }

         if (unit[GameData.digitKeys[index]] <= 0) {
            unit[GameData.digitKeys[index]] = 0;
            unit[GameData.digitKeys[index] - 8] = -1;
         }

         break;
      }
   }

   /**
    * True when any of the first three healths is under 30% of its maximum; 17 of 60 is 28%. Those
    * three item slots must hold valid ids, since they index partStats.
    */
   private static boolean isPowerLow(int[] unit) {
      boolean low = false;

      for (int slot = 0; slot < 3; ++slot) {
         if (unit[slot + 48] * 100 / GameData.partStats[unit[slot + 40]][0] < 30) {
            low = true;
            break;
         }
      }

      return low;
   }

   private int[] newAim(int column, int row) {
      int[] unit = newIntArray(2, 12, this.map.pixelX(column, row), TileMap.pixelY(column, row));
      unit[2] = -1;
      unit[11] = spriteBoom;
      unit[12] = 0;
      return unit;
   }

   /**
    * Returns a facing that points at the target. A target at or left of the unit gives a left
    * facing (-1 or -2), otherwise a right one. dy > 0 means the target is higher on screen. For
    * example, unit (100, 100) and target (50, 150) give -2, left-down.
    */
   private static int computeFacing(int[] unit, int[] target) {
      int facing = 1;
      int dx = unit[0] - target[0];
      int dy = unit[1] - target[1];
      if (dx >= 0) {
         facing = dy > 0 ? -1 : -2;
      } else if (dy > 0) {
         facing = 2;
      }

      return facing;
   }

   /**
    * Each of the four facings is equally likely. Because facing 0 is never picked, the unit always
    * moves afterwards if canMove allows.
    */
   private static void randomizeFacing(int[] unit) {
      int facing;
      switch (Math.abs(GameCanvas.random.nextInt()) % 4) {
      case 0:
         facing = -2;
         break;
      case 1:
         facing = 2;
         break;
      case 2:
         facing = -1;
         break;
      case 3:
         facing = 1;
         break;
      default:
         return;
      }

      unit[23] = facing;
   }

   /**
    * Group 2, kind 1 is the hazard that drainHealth applies to the player. It is placed 13 px
    * above the tile point and uses side 3.
    */
   private int[] newStep(int column, int row) {
      int[] unit = newIntArray(2, 1, this.map.pixelX(column, row), TileMap.pixelY(column, row) - 13);
      unit[2] = -1;
      unit[9] = 3;
      unit[11] = spriteEquipment;
      unit[12] = slotA;
      return unit;
   }

   /**
    * Increments the count of the first matching position only, and stops at 99.
    */
   public static void markSeen(int item) {
      for (int row = 0; row < GameData.partIdsByType.length; ++row) {
         for (int column = 0; column < GameData.partIdsByType[row].length; ++column) {
            if (GameData.partIdsByType[row][column] == item) {
               if (unlockCounts[row][column][0] < 99) {
                  ++unlockCounts[row][column][0];
               }

               return;
            }
         }
      }
   }

   /**
    * Creates a new player array at the start tile and copies items and healths (slots 40 to 55)
    * from the old hero, so equipment carries between levels. The column and row given to
    * newIntArray are replaced by pixel coordinates at the end.
    */
   private void startLevel(int column, int row) {
      int[] player = newIntArray(0, 0, column, row);
      player[11] = 1;
      player[3] = 25;
      player[9] = 1;
      player[12] = 1;
      initStats(player);
      player[42] = 16;
      System.arraycopy(hero, 40, player, 40, 16);
      hero = player;
      hero[0] = this.map.pixelX(column, row);
      hero[1] = TileMap.pixelY(column, row);
   }

   /**
    * Clears only the first six item slots and their healths.
    */
   private static void clearSlots(int[] unit) {
      for (int slot = 0; slot < 6; ++slot) {
         unit[slot + 40] = -1;
         unit[slot + 48] = 0;
      }
   }

   private boolean inRange(int[] unit, int[] other) {
      // Tests the unit's hit box one step ahead of its position (leftEdge, topEdge) against the
      // other's box where it stands.
      return GameData.rect(leftEdge(unit) + unit[24], topEdge(unit) + unit[25], unit[26], unit[27], other[0] + other[24], other[1] + other[25], other[26], other[27]);
   }

   private static int tileOf(int[] unit) {
      return TileMap.stepRow(unit[23], unit[0] + TileMap.scrollX, unit[1] + TileMap.scrollY, 0, 0);
   }

   /**
    * Between groups 0 and 1 a circle of radius 17, centred 13 px above the group-0 unit's feet, is
    * tested against a radius-5 circle on the group-1 unit. Other pairs use box overlap.
    */
   private boolean canHit(int[] unit, int[] other) {
      if (unit[16] == 0 && other[16] == 1) {
         return GameData.circle(unit[0], unit[1] - 13, 17, other[0], other[1], 5);
      } else if (unit[16] == 1 && other[16] == 0) {
         return GameData.circle(other[0], other[1] - 13, 17, unit[0], unit[1], 5);
      } else {
         return this.inRange(unit, other);
      }
   }

   /**
    * [42] is currentChapter + 59, and [50] starts at that id's maximum from partStats.
    */
   private int[] newTurret(int column, int row) {
      int[] unit = newIntArray(0, 1, this.map.pixelX(column, row), TileMap.pixelY(column, row) - 2);
      unit[11] = spriteTurret;
      clearSlots(unit);
      unit[12] = 0;
      unit[3] = 25;
      unit[24] = -20;
      unit[25] = -15;
      unit[26] = 24;
      unit[27] = 10;

      // Every slot is emptied, then slot 42 gets the chapter's id: chapter 1 gives 60. So only
      // [50] can fall.
      for (int slot = 0; slot < 8; ++slot) {
         unit[slot + 40] = -1;
      }

      unit[42] = GameCanvas.currentChapter + 60 - 1;
      unit[22] = 2;
      unit[23] = 1;
      unit[50] = GameData.partStats[unit[42]][0];
      return unit;
   }

   /**
    * Facing 1 (and the default) gives 0, -2 gives 1, -1 gives 2 and 2 gives 3. The result selects
    * anchorOffsets rows and turret anims.
    */
   private static int directionIndex(int[] unit) {
      int index = 0;
      switch (unit[23]) {
      case -2:
         index = 1;
         break;
      case -1:
         index = 2;
         break;
      case 2:
         index = 3;
         break;
      default:
         break;
      }

      return index;
   }

   private boolean inMap(int column, int row) {
      return row >= 0 && row < this.map.mapRows && column >= 0 && column < this.map.mapWidth;
   }

   /**
    * heightGap is never negative, so only the upper bound limits contact. For example, reach 25
    * with heights 0 and -15 gives a gap of 15, which passes on to canHit. Reach is taken from the
    * first unit only.
    */
   private boolean inReach(int[] unit, int[] other) {
      int heightGap = Math.abs(unit[2] - other[2]);
      int reach = unit[3];
      if (reach < 0) {
         reach *= -1;
      }

      return -reach <= heightGap && heightGap <= reach ? this.canHit(unit, other) : false;
   }

   /**
    * Splits the angle into eight 45-degree octants. Each octant reads the interleaved curveValues
    * table forward (step × 2 or + 1) or mirrored (90 - step × 2 - 1 or - 2), with the sign set by
    * the octant. Angles of 360 or more return base unchanged.
    */
   private static int offsetX(int base, int angle) {
      int step = angle % 45;
      switch (angle / 45) {
      case 0:
         return base + CurveTable.curveValues[step * 2];
      case 1:
         return base + CurveTable.curveValues[90 - step * 2 - 1];
      case 2:
         return base + CurveTable.curveValues[step * 2 + 1];
      case 3:
         return base + CurveTable.curveValues[90 - step * 2 - 2];
      case 4:
         return base - CurveTable.curveValues[step * 2];
      case 5:
         return base - CurveTable.curveValues[90 - step * 2 - 1];
      case 6:
         return base - CurveTable.curveValues[step * 2 + 1];
      case 7:
         return base - CurveTable.curveValues[90 - step * 2 - 2];
      default:
         return base;
      }
   }

   /**
    * Gives x one step ahead along the facing. Paired with topEdge it predicts the next position
    * for inRange.
    */
   private static int leftEdge(int[] unit) {
      int x = unit[0];
      switch (unit[23]) {
      case -2:
         x -= unit[4];
         break;
      case -1:
         x -= unit[4];
         break;
      case 1:
      case 2:
         x += unit[4];
         break;
      default:
         break;
      }

      return x;
   }

   /**
    * Units on the same side [9] never interact, whatever their distance.
    */
   private boolean foesInReach(int[] unit, int[] other) {
      return unit[9] != other[9] && this.inReach(unit, other);
   }

   /**
    * Uses the same octant split as offsetX. It subtracts in octants 0, 1, 6 and 7 and adds in the
    * rest, matching screen y growing downward.
    */
   private static int offsetY(int base, int angle) {
      int step = angle % 45;
      switch (angle / 45) {
      case 0:
         return base - CurveTable.curveValues[step * 2 + 1];
      case 1:
         return base - CurveTable.curveValues[90 - step * 2 - 2];
      case 2:
         return base + CurveTable.curveValues[step * 2];
      case 3:
         return base + CurveTable.curveValues[90 - step * 2 - 1];
      case 4:
         return base + CurveTable.curveValues[step * 2 + 1];
      case 5:
         return base + CurveTable.curveValues[90 - step * 2 - 2];
      case 6:
         return base - CurveTable.curveValues[step * 2];
      case 7:
         return base - CurveTable.curveValues[90 - step * 2 - 1];
      default:
         return base;
      }
   }

   /**
    * Facings -2 and 1 move down (add [5]), and -1 and 2 move up.
    */
   private static int topEdge(int[] unit) {
      int y = unit[1];
      switch (unit[23]) {
      case -2:
      case 1:
         y += unit[5];
         break;
      case -1:
         y -= unit[5];
         break;
      case 2:
         y -= unit[5];
         break;
      default:
         break;
      }

      return y;
   }

   /**
    * Aims only at foes. A target inside the sight range is kept when it is nearer than the stored
    * point [34],[35], setting [30]. A target inside the fire range sets [31], and [36] ends up
    * holding a facing from computeFacing.
    */
   private void updateHoming(int[] unit, int[] target) {
      if (unit[9] != target[9]) {
         int distance = distSq(unit, target);
         int sightRange = sumCost(unit, 3) * sumCost(unit, 3);
         int lastDx = unit[34] - unit[0];
         int lastDy = unit[35] - unit[1];
         if (distance < sightRange && distance < lastDx * lastDx + lastDy * lastDy) {
            unit[30] = 1;
            unit[38] = distance;
            unit[34] = target[0];
            unit[35] = target[1];
            if (unit[17] > 0) {
               unit[8] = 2;
            }
         }

         int aimDx = unit[36] - unit[0];
         int aimDy = unit[37] - unit[1];
         if (distance < sumCost(unit, 4) * sumCost(unit, 4) && distance < aimDx * aimDx + aimDy * aimDy) {
            unit[31] = 1;
            unit[39] = distance;
            unit[36] = target[0];
            unit[37] = target[1];
            unit[36] = (target[0] - unit[0]) / 20;
            unit[37] = (target[1] - unit[1]) / 20;
            int facing = unit[36] = computeFacing(unit, target);
            // Group-0 kinds one above a multiple of 3 (1, 4, 7, 10) turn to face the fire target.
            if (unit[16] == 0 && (unit[17] - 1) % 3 == 0) {
               unit[23] = facing;
            }
         }
      }
   }

   /**
    * Finds the tile under the feet. tileOf below does the same for the row.
    */
   private static int tileXOf(int[] unit) {
      return TileMap.stepCol(unit[23], unit[0] + TileMap.scrollX, unit[1] + TileMap.scrollY, 0, 0);
   }

   /**
    * Takes the pointLinks entry for (previousLevel, level), and the last match wins. With no
    * match the hero goes to tile (0, 0).
    */
   private void placeHero(int previousLevel, int level) {
      byte row = 0;
      byte column = 0;

      for (int index = 0; index < GameData.pointLinks.length; ++index) {
         if (GameData.pointLinks[index][0] == previousLevel && GameData.pointLinks[index][1] == level) {
            column = GameData.pointLinks[index][2];
            row = GameData.pointLinks[index][3];
         }
      }

      hero[0] = this.map.pixelX(column, row);
      hero[1] = TileMap.pixelY(column, row);
   }

   /**
    * True when any code is negative, since countTrailing is non-zero only then.
    */
   public static boolean hasNegative(byte[] codes) {
      return countTrailing(codes) > 0;
   }

   /**
    * Returns the length minus the index of the first negative byte. For example, {3, -1, 5} gives
    * 2 and {1, 2} gives 0.
    */
   private static byte countTrailing(byte[] codes) {
      int index;
      for (index = 0; index < codes.length && codes[index] >= 0; index++, index = (byte)index) {
      }

      return (byte)(codes.length - index);
   }

   /**
    * Adds a fixed 26 px on x, and adds the height [2] on y, so a negative height lifts the drawn
    * point above the feet.
    */
   public static int centerX(int[] unit) {
      return unit[0] + TileMap.scrollX + 26;
   }

   public static int centerY(int[] unit) {
      return unit[1] + TileMap.scrollY + unit[2];
   }

   /**
    * Returns the same value as centerX.
    */
   private static int leftX(int[] unit) {
      return unit[0] + TileMap.scrollX + 26;
   }

   /**
    * Ignores height, so units depth-sort by ground position even while lifted.
    */
   private static int topY(int[] unit) {
      return unit[1] + TileMap.scrollY;
   }

   /**
    * Runs only while spriteSets is null, so later calls keep the loaded sets. Each of the 23 names
    * moves the loading bar by 100 / 23 = 4.
    */
   public static void loadSpriteSets() {
      if (spriteSets == null) {
         spriteSets = new PackedSprites[effectNames.length];

         for (int index = 0; index < effectNames.length; ++index) {
            GameCanvas.slideOffset += 100 / effectNames.length;
            if (!effectNames[index].equals("")) {
               spriteSets[index] = new PackedSprites();
               spriteSets[index].load(effectNames[index]);
            }
         }

         return;
      }
   }

   /**
    * The entry steps while -[2] exceeds the threshold targetPriority[tile % 10], for at most 40
    * ticks. Running out of ticks sets state 4, and dropping to the threshold sets state 3.
    */
   private void fireOrReload(int[] unit) {
      // The unit's own tile picks a threshold by code % 10. For example, height -30 with a
      // threshold of 20 keeps stepping until the height rises to 20 or less.
      byte tile = this.map.tileLayers[1][tileXOf(unit)][tileOf(unit)];
      int state;
      if (-unit[2] > GameData.targetPriority[tile % 10]) {
         ++unit[6];
         if (unit[6] < 40) {
            step(unit, false);
            return;
         }

         state = 4;
      } else {
         state = 3;
      }

      unit[22] = state;
   }

   /**
    * Scroll is reset and then clamped so that tile (5, 5) is as central as the map edges allow.
    */
   private void initMap() {
      this.map = new TileMap(String.valueOf(GameCanvas.levelNumber));
      this.map.tileSet = this;
      TileMap.scrollX = 0;
      TileMap.scrollY = 0;
      TileMap.scrollX = TileMap.clampScroll(this.map.pixelWidth, 240, 0, this.map.pixelX(5, 5));
      TileMap.scrollY = TileMap.clampScroll(this.map.pixelHeight, 320, 0, TileMap.pixelY(5, 5));
   }

   /**
    * A rising shot (facing -1) climbs 10 px per tick until its centre leaves the top of the
    * screen. It then switches to the next anim and reappears at the landing point [28],[29] at
    * height -320, marking that point with an anim chosen by side.
    */
   private void stepMovement(int[] shot) {
      switch (shot[23]) {
      case -1:
         shot[2] -= 10;
         if (centerY(shot) < 0) {
            ++shot[12];
            shot[18] = 0;
            shot[23] = 1;
            shot[0] = shot[28];
            shot[1] = shot[29];
            shot[2] = -320;
            if (shot[9] == 0) {
               this.addEffect(leftX(shot), topY(shot), targetMarkAnim, 0, spriteTargetMark, -TileMap.scrollX, -TileMap.scrollY);
               break;
            }

            this.addEffect(leftX(shot), topY(shot), targetMarkAnim + 1, 0, spriteTargetMark, -TileMap.scrollX, -TileMap.scrollY);
         }
         break;
      case 1:
         // Falling from -320 at 10 px per tick takes 33 ticks to pass 0, and then state 5 makes
         // checkEndState apply the impact.
         shot[2] += 10;
         if (shot[2] > 0) {
            shot[22] = 5;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Kinds 9 and 10 are removed the moment canPlace rejects their position. Every other group-1
    * kind follows the rise-and-fall path.
    */
   private void dispatchKind(int[] unit) {
      switch (unit[17]) {
      case 9:
      case 10:
         if (!this.canPlace(unit)) {
            unit[22] = 4;
            break;
         }

         this.fireOrReload(unit);
         break;
      default:
         this.stepMovement(unit);
         break;
      }
   }

   public final void update(int[] focus) {
      int index = 0;
      ++frameCounter;
      // The two tutorial prompts on level 61 fire when introTicks equals exactly 60 and exactly
      // 160. Because introTicks stops while paused, the prompts wait for the game to resume.
      if (!tutorialDone && GameCanvas.levelNumber == 61) {
         if (!this.paused) {
            ++introTicks;
         }

         if (introTicks == 60) {
            GameCanvas.gameState = 34;
            this.owner.startLevelPrompt(GameData.defaultMaxLevel, 175, 235);
         }

         if (introTicks == 160) {
            this.owner.startLevelPrompt(GameData.partMaxLevel, 175, 235);
            GameCanvas.gameState = 34;
         }
      }

      this.updateNearby(hero, this.units);
      int size = this.units.size();

      // Every unit starts the tick free to move, and checkBounds or a nearby foe may block it
      // later.
      for (int first = 0; first < size; ++first) {
         ((int[])this.units.elementAt(first))[8] = 1;
      }

      hero[8] = 1;
      // Each unordered pair is tested once. Both sides are dispatched so each applies its own
      // reaction to the other, though reach is taken from the first unit only.
      if (this.units.size() > 1) {
         for (int first = 0; first < size; ++first) {
            for (int second = first + 1; second < size; ++second) {
               if (this.foesInReach((int[])this.units.elementAt(first), (int[])this.units.elementAt(second))) {
                  this.dispatchRelation((int[])this.units.elementAt(first), (int[])this.units.elementAt(second));
                  this.dispatchRelation((int[])this.units.elementAt(second), (int[])this.units.elementAt(first));
               }
            }
         }
      }

      for (int other = 0; other < this.units.size(); ++other) {
         // Only on-screen units interact with the hero. Any group-0 foe in reach blocks the hero's
         // movement for this tick.
         if (this.inScreen((int[])this.units.elementAt(other)) && this.foesInReach(hero, (int[])this.units.elementAt(other))) {
            this.dispatchRelation(hero, (int[])this.units.elementAt(other));
            this.dispatchRelation((int[])this.units.elementAt(other), hero);
            if (((int[])this.units.elementAt(other))[16] == 0) {
               hero[8] = 2;
            }
         }
      }

      int boundsSize = this.units.size();

      for (int other = 0; other < boundsSize; ++other) {
         if (this.inScreen((int[])this.units.elementAt(other))) {
            this.checkBounds((int[])this.units.elementAt(other));
         }
      }

      this.checkBounds(hero);
      // Clears the stored target points before updateHoming, so targets are picked afresh every
      // tick.
      hero[34] = 0;
      hero[35] = 0;
      hero[36] = 0;
      hero[37] = 0;

      for (int other = 0; other < boundsSize; ++other) {
         if (((int[])this.units.elementAt(other))[16] == 0) {
            int[] unit = (int[])this.units.elementAt(other);
            unit[34] = 0;
            unit[35] = 0;
            unit[36] = 0;
            unit[37] = 0;
         }
      }

      // Homing runs only between the hero and group-0 units, so enemies never target each other.
      for (int other = 0; other < boundsSize; ++other) {
         if (((int[])this.units.elementAt(other))[16] == 0) {
            this.updateHoming((int[])this.units.elementAt(other), hero);
            this.updateHoming(hero, (int[])this.units.elementAt(other));
         }
      }

      // The hero updates first, so its movement and charge changes come before the units react
      // this tick.
      this.updateByState(hero);
      int stateSize = this.units.size();

      for (int other = 0; other < stateSize; ++other) {
         this.updateByState((int[])this.units.elementAt(other));
      }

      // Deaths resolve in two passes: state 3 is scored here and becomes 4, and processUnit below
      // removes state-4 units.
      for (int other = 0; other < this.units.size(); ++other) {
         this.handleAction(this.units, (int[])this.units.elementAt(other), other);
      }

      for (int other = 0; other < this.units.size(); ++other) {
         if (this.processUnit(this.units, other)) {
            // Stepping back one index keeps the unit that slid into this slot from being skipped.
            --other;
         }
      }

      for (; index < this.units.size(); ++index) {
         if (this.checkEndState(this.units, index)) {
            --index;
         }
      }

      // Spawning comes after removals, so new shots start from the surviving units.
      this.rebuildUnits();
      this.scrollView(focus);
      this.updateEffectFrames();
   }

   public final void draw(Graphics graphics, boolean drawHero) {
      int shakeX;
      int shakeY;
      if (this.shakeTimer[0] > 0) {
         --this.shakeTimer[0];
         // nextInt() % 20 gives a signed offset of -19..19 on each axis, fresh every frame while
         // the timer runs.
         shakeX = GameCanvas.random.nextInt() % 20;
         shakeY = GameCanvas.random.nextInt() % 20;
      } else {
         shakeY = 0;
         shakeX = 0;
      }

      this.map.drawMap(graphics, shakeX, shakeY, 0);
      if (drawHero) {
         this.addDrawable(graphics, hero);
      }

      // Units are queued after the hero, so at equal layer the hero draws first and units cover
      // it.
      int size = this.units.size();

      for (int index = 0; index < size; ++index) {
         this.drawIfVisible(graphics, (int[])this.units.elementAt(index));
      }

      this.drawAll(graphics, this.drawList, shakeX, shakeY);
      this.drawIfNear(graphics, hero);
      int nearSize = this.units.size();

      for (int index = 0; index < nearSize; ++index) {
         this.drawIfNear(graphics, (int[])this.units.elementAt(index));
      }

      this.drawEffects(graphics);
      this.drawHeroPanel(graphics, 0, 0, GameCanvas.images[9], hero, GameCanvas.spriteRectsA);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16711680);
      drawChargeBar();
      // The index is levelNumber minus pointGroupStarts for the chapter, so only the first four
      // levels of a chapter get a label.
      String[] numerals = new String[]{"一", "二", "三", "四"};
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.drawString("第" + numerals[GameCanvas.levelNumber - GameData.pointGroupStarts[GameCanvas.currentChapter] + 1 - 1] + "小关", 180, 3, GameCanvas.centerAnchor);
      if (this.cursorHint != null) {
         this.drawUnitBar(graphics, 180, 286, GameCanvas.images[9], this.cursorHint, GameCanvas.spriteRectsA);
      }

      if (this.paused) {
         this.drawMinimap(graphics, 240, 320);
      }
   }

   /**
    * [3] counts ticks within the current frame. When it exceeds the frame's tick limit (part value
    * 2) the frame advances and wraps at the anim length. An effect is removed as soon as it
    * reaches its last frame, and the index steps back so none is skipped.
    */
   public final void updateEffectFrames() {
      for (int index = 0; index < this.effects.size(); ++index) {
         int[] effect = (int[])this.effects.elementAt(index);
         ++effect[3];
         if (effect[3] > spriteSets[effect[4]].getPartValue(effect[5], effect[2], (byte)2)) {
            effect[3] = 0;
            effect[2] = ++effect[2] % spriteSets[effect[4]].getAnimLength(effect[5]);
         }

         if (spriteSets[effect[4]].isLastFrame(effect[5], effect[2])) {
            this.effects.removeElementAt(index);
            --index;
         }
      }
   }

   /**
    * Effect layout: [0],[1] point, [2] frame, [3] tick counter, [4] sprite set, [5] anim, [6],[7]
    * an offset added to the point when drawn. Callers pass the negated scroll to anchor it in the
    * world.
    */
   public final void addEffect(int x, int y, int anim, int frame, int spriteSet, int offsetX, int offsetY) {
      int[] effect = new int[8];
      effect[4] = spriteSet;
      effect[0] = x;
      effect[1] = y;
      effect[2] = frame;
      effect[3] = 0;
      effect[5] = anim;
      effect[6] = offsetX;
      effect[7] = offsetY;
      this.effects.addElement(effect);
   }

   public final void enter() {
      this.pages = new Image[mapNames.length];
      this.pages[GameCanvas.currentChapter] = GameCanvas.loadImage(mapNames[GameCanvas.currentChapter]);
      // Units are spawned before the hero exists, and the start tile (code 80) is found column by
      // column, taking the first match.
      this.spawnLevelUnits(this.map);
      int column = 0;
      int row = 0;

      // find the start tile
      search:
      while (column < this.map.mapWidth) {
         row = 0;

         while (true) {
            if (row >= this.map.mapRows) {
               ++column;
               continue search;
            }

            if (this.map.tileLayers[1][column][row] == 80) {
               break;
            }

            ++row;
         }

         break;
      }

      this.startLevel(column, row);
      hero[56] = 10;
      if (this.selectedUnit != null && GameCanvas.levelNumber == GameData.pointGroupStarts[GameCanvas.currentChapter] + 3) {
         GameCanvas.stateArg = 26;
         this.owner.animFrame = 0;
      }

      int bit = 1;

      // Records the current level as unlocked, using the same bit scheme as loadLevel.
      for (int candidate = 61; candidate < 77; ++candidate) {
         if (candidate == GameCanvas.levelNumber) {
            GameCanvas.unlockMask |= bit;
         }

         bit <<= 1;
      }

      GameCanvas.savePending = true;
   }

   /**
    * Keys arrive as bit flags. 128 pauses and opens help, 8192 resumes once help is closed, and
    * 32, 256 and 4 page through help within 1..getPageCount. When unpaused, 32 requests a shot.
    */
   public final void handleKey(int key, int action) {
      if (key == 128) {
         this.paused = true;
         GameCanvas.helpShown = true;
         this.owner.startLevelPrompt(24, 240, 320 - GameCanvas.lineHeightPx);
      }

      if (key == 8192 && this.paused && !GameCanvas.helpShown) {
         this.paused = false;
         pendingEvents[eventTail] = 0;
      }

      // The help page index stays within 1..getPageCount. Key 32 on the last page closes help;
      // otherwise 256 or 32 advance a page.
      if (key == 32 && GameCanvas.helpShown && this.paused && GameCanvas.currentIndex == GameCanvas.getPageCount()) {
         GameCanvas.helpShown = false;
      } else {
         if ((key == 256 || key == 32) && GameCanvas.helpShown && this.paused) {
            ++GameCanvas.currentIndex;
            if (GameCanvas.currentIndex > GameCanvas.getPageCount()) {
               GameCanvas.currentIndex = GameCanvas.getPageCount();
            }
         }

         if (key == 4 && GameCanvas.helpShown && this.paused) {
            --GameCanvas.currentIndex;
            if (GameCanvas.currentIndex < 1) {
               GameCanvas.currentIndex = 1;
            }
         }

         if (key == 32 && !this.paused) {
            this.waiting = true;
         }

         // Action 0 stops the hero (state 0). Arrow actions set state 1 with a facing: 4 gives 2,
         // 16 gives -1, 64 gives 1 and 256 gives -2.
         if (action == 0) {
            hero[22] = 0;
         }

         switch (action) {
         case 4:
            setState(hero, 1);
            setFacing(hero, 2);
            break;
         case 8:
            // With cheatActive, actions 8 and 512 move the hero to the tile coded with the
            // previous or next level number. The last match in the scan wins.
            if (this.owner.cheatActive) {
               for (int column = 0; column < this.map.mapWidth; ++column) {
                  for (int row = 0; row < this.map.mapRows; ++row) {
                     if (this.map.tileLayers[1][column][row] == GameCanvas.levelNumber - 1) {
                        hero[0] = this.map.pixelX(column, row);
                        hero[1] = TileMap.pixelY(column, row);
                     }
                  }
               }
            }
            break;
         case 16:
            setState(hero, 1);
            setFacing(hero, -1);
            break;
         case 64:
            setState(hero, 1);
            setFacing(hero, 1);
            break;
         case 256:
            setState(hero, 1);
            setFacing(hero, -2);
            break;
         case 512:
            if (this.owner.cheatActive) {
               for (int column = 0; column < this.map.mapWidth; ++column) {
                  for (int row = 0; row < this.map.mapRows; ++row) {
                     if (this.map.tileLayers[1][column][row] == GameCanvas.levelNumber + 1) {
                        hero[0] = this.map.pixelX(column, row);
                        hero[1] = TileMap.pixelY(column, row);
                     }
                  }
               }
            }
            break;
         case 8192:
            if (this.paused) {
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Leaves a dead zone of twice the focus step around the screen centre (120, 160). For example,
    * a step of 6 allows |dx| < 12. Past it the scroll closes a quarter of the gap per tick: dx 40
    * moves scrollX by 10.
    */
   public final void scrollView(int[] focus) {
      int dx = leftX(focus) - 120;
      if (-(focus[4] << 1) >= dx || dx >= focus[4] << 1) {
         TileMap.scrollX -= dx >> 2;
      }

      int dy = topY(focus) - 160;
      if (-(focus[5] << 1) >= dy || dy >= focus[5] << 1) {
         TileMap.scrollY -= dy >> 2;
      }

      // Each tick in which the scroll changed adds one to transitionWidth.
      if (TileMap.lastScrollX != TileMap.scrollX || TileMap.lastScrollY != TileMap.scrollY) {
         ++GameCanvas.transitionWidth;
      }

      TileMap.lastScrollX = TileMap.scrollX;
      TileMap.lastScrollY = TileMap.scrollY;
   }
}
