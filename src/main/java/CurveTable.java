/**
 * Sine and cosine of the whole degrees 0..44, scaled by 1000 and rounded: entry 2s is sin s and
 * entry 2s + 1 is cos s. LevelScene.offsetX and offsetY fold every other angle into this range.
 */
public final class CurveTable {
   /**
    * Read as curveValues[2 * s] and curveValues[2 * s + 1], so 45 pairs make 90 entries. For
    * example, s = 30 reads entries 60 and 61, giving 500 and 866, and s = 44 reads the last pair,
    * 695 and 719.
    */
   public static final short[] curveValues = new short[]{
      0, 1000, 17, 1000, 35, 999, 52, 999, 70, 998,
      87, 996, 105, 995, 122, 993, 139, 990, 156, 988,
      174, 985, 191, 982, 208, 978, 225, 974, 242, 970,
      259, 966, 276, 961, 292, 956, 309, 951, 326, 946,
      342, 940, 358, 934, 375, 927, 391, 921, 407, 914,
      423, 906, 438, 899, 454, 891, 469, 883, 485, 875,
      500, 866, 515, 857, 530, 848, 545, 839, 559, 829,
      574, 819, 588, 809, 602, 799, 616, 788, 629, 777,
      643, 766, 656, 755, 669, 743, 682, 731, 695, 719
   };
}
