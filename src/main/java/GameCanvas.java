/*
 * Runs the screens of a 240×320 game on one full-screen canvas. A thread started in the
 * constructor calls repaint and serviceRepaints about every 80 ms. paint first draws the screen
 * chosen by gameState, then a second switch handles that screen's keys and logic. Key events
 * become single bits, which paint turns into newKeys, the keys first seen down in this frame. Text
 * screens share one static buffer: loadText pulls a tagged section from a text resource such as
 * "/word.txt", layoutText cuts it into lines and pages, and drawText shows one page or a moving
 * line. Progress is kept in eight records of the "Save" RecordStore, and screen changes go through
 * startStage.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements CommandListener, Runnable
{
    /**
     * Holds the mapped bit of the key last pressed or repeated. keyPressed overwrites it rather
     * than ORing, so only one key counts at a time. keyReleased clears the bit only if a paint has
     * already seen it.
     */
    private static int keysDown;
    /**
     * Collects the bits of keys released before any paint saw them pressed. keysDown is left set
     * so the next paint still reports the press, and the end of that paint clears both keysDown
     * and this field.
     */
    private static int keysReleased;
    /**
     * keysDown as sampled by the previous paint. Comparing against it makes newKeys report a held
     * key only on its first frame.
     */
    private static int lastKeys;
    /**
     * Keys that went down since the previous paint, computed as ~lastKeys & keysDown. keysDown
     * carries one bit, so the state handlers test this with ==, e.g. newKeys == 32 for fire.
     */
    private static int newKeys;
    /**
     * Number of frames during which keyPressed and keyRepeated ignore input. run decrements it
     * once per frame, and setInputLock sets it and clears every key field.
     */
    private static long inputLockTime;
    /**
     * Graphics of the paint call in progress and null otherwise. drawFrameDirect, and drawBar
     * through it, draw here.
     */
    public static Graphics graphics;
    /**
     * Obtained from graphics at the start of each paint. It is used for any drawing with a flip or
     * rotation transform.
     */
    public static DirectGraphics directGraphics;
    public static boolean savePending;
    /**
     * Stage of the slot-list screens. 0: no overlay yet, and the first key opens the help text. 1:
     * that text is shown as pages. 2: slots can be chosen. resetProgress sets it to 0, and loading
     * a save sets it to 2.
     */
    public static byte menuPhase;
    /**
     * Set by commandAction when the name dialog closes. run clears it after the frame and replays
     * currentSound.
     */
    public static boolean resultPending;
    /**
     * Indexed like imageNames. Index 7 pairs with spriteRectsK, 8 with partRects and 9 with
     * spriteRectsA. Index 10 holds the win and lose halves, and letterImage selects the letter
     * sheet.
     */
    public static Image[] images;
    /**
     * Milliseconds taken by the last run-loop iteration, including its wait, so at least 80.
     */
    public static long frameTime;
    /**
     * Width in pixels of the whole text. It is measured for mode 5 so the marquee can tell when it
     * has left the left edge.
     */
    private static int textPixels;
    private static char[] textChars;
    /**
     * Number of characters in textChars. This is at most 1024, because loadText collects into a
     * 1024-char buffer.
     */
    private static int textLength;
    /**
     * Pages produced by layoutText; it equals rowStarts.length, and currentIndex runs from 1 to
     * it.
     */
    private static int pageCount;
    private static int lineTotal;
    /**
     * Height of all lines laid end to end plus 10 px. The mode-4 scroll covers this distance
     * before it restarts.
     */
    private static int textHeight;
    /**
     * Pixels available per line. Mode 3 centres lines within it, and modes 4 and 5 clip to it.
     */
    private static int lineWidth;
    /**
     * Holds the layout height passed to layoutText.
     */
    private static int pageHeight;
    /**
     * Character offset where each line starts, in layout order. Paired with lineEnds, it gives a
     * half-open range [start, end) into textChars.
     */
    private static int[] lineStarts;
    /**
     * Exclusive end offset of each line. A line cut by a backslash-n escape ends at the backslash,
     * so escapes are never drawn.
     */
    private static int[] lineEnds;
    /**
     * For each page, the 1-based number of its first line. drawText subtracts 1 from it to index
     * lineStarts.
     */
    private static int[] rowStarts;
    /**
     * Page numbers recorded by layoutText where a backslash-p escape is met.
     */
    private static int[] breakMarks;
    /**
     * Vertical distance between lines: the font height plus 3 px, set by setLineMetrics.
     */
    private static int lineStep;
    /**
     * Mode passed to layoutText and used by drawText. 3 centres lines, 4 scrolls them upward, 5
     * runs a single-row marquee, and any other value draws lines left-aligned.
     */
    private static int lineMode;
    /**
     * Pixels the mode-4 text has scrolled; -1 makes the next draw start over.
     */
    private static int scrollY;
    /**
     * With 0, layoutText cuts lines by pixel width one character at a time; any other value cuts
     * at spaces.
     */
    private static int wrapMode;
    /**
     * Current x offset of the mode-5 marquee from the draw position; each draw moves it left.
     */
    private static int textOffset;
    /**
     * 1-based page of the loaded text being shown. The text screens keep it between 1 and
     * getPageCount().
     */
    public static int currentIndex = 1;
    /**
     * Selects the case in both switches of paint. startStage sets -10, which has no case, and
     * values above 150 form the paused screen reached through hideNotify.
     */
    public static int gameState = 0;
    /**
     * Target state passed to startStage.
     */
    public static int stateArg = 0;
    /**
     * Passed as the last argument of every centred drawString call.
     */
    public static int centerAnchor = 17;
    /**
     * Feeds the smoke jitter in addSmokeAndBlast, where nextInt() % 20 lies between -19 and 19.
     */
    public static Random random = new Random();
    /**
     * Width of "L" in the small font. It is the unit for placing the two confirm labels either
     * side of x 120.
     */
    public static int labelW = 0;
    /**
     * Height of the small font. It is used for text rows and for bottom-line positions such as 320
     * - lineHeightPx.
     */
    public static int lineHeightPx = 0;
    public static String[] imageNames =
    {
        "logo1", "logo2", "logo21", "logo3", "", "", "", "font001", "font002", "menu_ohter",
        "winlost", "english", "gts", "", "logo_f", "", "shuru"
    };
    /**
     * Index into images of the letter sheet used to draw the player's name.
     */
    public static byte letterImage = 11;
    public static final byte[][] imageGroups =
    {
        {0, 1, 2, 3, 4, 12, 13, 14},
        {5, 6, 7, 8, 9, 10, 11, 15, 16},
        {}
    };
    /**
     * City being played, 1 to 4; cityNames, cityTips and cityBonuses are indexed by it. Winning
     * chapter 4 moves it to 5, which leads to state 16.
     */
    public static int currentChapter = 1;
    /**
     * Saved as four 4-bit parts, so only its low 16 bits survive a save and load.
     */
    public static int score = 0;
    /**
     * Stage number. The stage list sets it to 61 plus the chosen row, e.g. row 5 gives 66.
     */
    public static int levelNumber = 61;
    /**
     * Bit i set means row i of the 16-row stage list can be chosen, so the default 1 allows only
     * row 0. Saved as 16 bits.
     */
    public static int unlockMask = 1;
    /**
     * Only cleared by run after each frame.
     */
    public static boolean refreshFlag = false;
    /**
     * Frame tables as {x, y, width, height} into a sheet image, drawn with drawFrameDirect.
     * spriteRectsK frames come from images[7].
     */
    public static short[][] spriteRectsK = null;
    /**
     * spriteRectsA frames come from images[9]. drawBar uses entries 0..5 (styles 0 and 3) and from
     * 28 on (style 28). Slot icons sit at 6..13, arrows at 14..17, digits at 18..27, damage marks
     * at 33 and 34, the slot background and cursor at 35 and 36, and the power icon at 37.
     */
    public static short[][] spriteRectsA = null;
    /**
     * Nine frames per slot from images[8]: index slot * 9 is the slot's own icon, and slot * 9 + 1
     * + part is the icon of each part.
     */
    public static short[][] partRects = null;
    /**
     * Indexes 0..25 give the large letters of the name screen and 26..51 the smaller ones of the
     * top panel, both from the letter sheet.
     */
    public static short[][] letterRects = null;
    /**
     * Cleared when a save is loaded; resetProgress sets it again.
     */
    public static boolean newGame = true;
    /**
     * Eight letter indexes into letters, one per name position. 26 marks an empty position, which
     * is skipped when the name is drawn or turned into a string.
     */
    public static byte[] nameBuffer = {2, 0, 18, 19, 11, 4, 26, 26};
    /**
     * First spriteRectsK index of the pause-menu labels. menuBase + 6 is the menu cursor frame.
     */
    public static byte menuBase = 26;
    /**
     * Horizontal shift of the slot and part lists while they slide in, 0 once settled. State -1
     * reads it as a percentage for its progress bar.
     */
    public static int slideOffset = 0;
    public static boolean helpShown = false;
    public static boolean levelAssetsLoaded = false;
    public static String backText = "\u8fd4\u56de";
    public static String okText = "\u786e\u5b9a";
    public static String nextText = "\u4e0b\u4e00\u9875";
    public static String skipText = "\u8df3\u8fc7";
    /**
     * Maps letter indexes 0..25 to 'A'..'Z'. nameBuffer stores indexes into this array.
     */
    public static char[] letters =
    {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
        'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    };
    /**
     * {selected, last} for the two choices of state 36.
     */
    public static byte[] replaceChoice = {0, 1};
    /**
     * True while drawTransition still has frames to draw. resetTransition sets it, and each drawn
     * type clears it when its counter reaches 0.
     */
    public static boolean transitionActive = false;
    /**
     * Per-type start values from resetTransition. They are a size, a stripe count or a band limit,
     * depending on transitionType.
     */
    public static int transitionWidth = 0;
    public static int transitionHeight = 0;
    /**
     * Effect drawn by drawTransition; -1 matches no case.
     */
    public static byte transitionType = -1;
    /**
     * Colours used by drawTextBand: two lines above the band, the band fill, then two lines below.
     */
    public static int[] palette = {2128300, 9014, 7237230, 2128300, 921102};
    /**
     * Tag names searched for by loadText. Index 5 takes a numeric suffix, and the others are used
     * as they stand.
     */
    public static final char[][] tagNames =
    {
        {'H'}, {'A'}, {'S'}, {'P'}, {'E'}, {'D'}, {'I'}, {'G'}, {'C'}
    };
    /**
     * After a backslash in the text, 'n' ends the line and 'p' ends the page.
     */
    public static final char[] escapeChars = {'n', 'p'};
    /**
     * Byte length given to each of the eight save records when writeSave creates them, for records
     * 1 to 8 in order.
     */
    public static final int[] saveSizes = {12, 64, 4, 4, 32, 32, 64, 4};

    static
    {
        // leftover label tables that are built but never kept
        String[] mainMenuLabels =
        {
            "\u5f00\u59cb", "\u7ee7\u7eed\u6e38\u620f", "\u4e0a\u4f20\u6211\u7684\u57ce\u5821",
            "\u79ef\u5206\u699c", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"
        };
        String[] partLabels =
        {
            "a\u5e95\u76d8", "b\u70df\u56f1", "c\u4e3b\u70ae", "d\u77ad\u671b\u5854", "e\u5de6\u5854",
            "f\u53f3\u5854", "g\u57ce\u5899", "h\u526f\u70ae"
        };
    }

    /**
     * Set by requestResume. resumeCanvas then makes this canvas current again, once, and clears
     * it.
     */
    private boolean pendingResume;
    /**
     * True while a dialog or score screen is expected to take the display, so that hideNotify
     * leaves gameState out of the paused range. showNotify and the paused screen clear it.
     */
    private boolean waitingResult;
    public Player musicPlayer;
    public Sound sound;
    /**
     * Recent arrow presses on the main menu, four bits each. It is compared with a fixed value to
     * set cheatActive.
     */
    private int cheatCode;
    public TextField nameField;
    public Form nameDialog;
    public Display appManager;
    /**
     * Keeps run looping. Main-menu item 7 clears it, after which run calls destroyApp.
     */
    private boolean running = true;
    /**
     * Guards paint: the body runs only when this is false, and stays true while the body runs. It
     * starts true, so paints that come before run calls clearPaused do nothing.
     */
    private boolean paused = true;
    public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean confirmOpen = false;
    /**
     * {selected, last} for the yes/no choice in the pause menu's confirm box.
     */
    public byte[] confirmState = {0, 1};
    /**
     * Main-menu cursor {top, last, selected, visible}: eight items, all of them visible.
     */
    public byte[] menuState = {0, 7, 0, 8};
    /**
     * Slot cursor. Index 0 is the selected slot 0..7 and index 1 the last slot. The left and right
     * jumps of 4 in handleSlotListKey move between the two columns.
     */
    public byte[] cursorState = {0, 7, 0, 5};
    /**
     * One {selected, last, ...} row per slot; the second value is the last part position. Slots 0
     * and 7 therefore offer two parts, slot 1 three, and slots 2 to 6 five.
     */
    public byte[][] partCursors =
    {
        {0, 1, 0, 2},
        {0, 2, 0, 2},
        {0, 4, 0, 2},
        {0, 4, 0, 2},
        {0, 4, 0, 2},
        {0, 4, 0, 2},
        {0, 4, 0, 2},
        {0, 1, 0, 2}
    };
    /**
     * Index 1 of each row, 7, bounds the part position in drawPartList through part % 8.
     */
    public byte[][] stageLevels =
    {
        {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}, {0, 7}
    };
    /**
     * levelState[1] is set to currentChapter - 1 when a save is loaded.
     */
    public byte[] levelState = {0, 3};
    public String[] yesNo = {"\u662f", "\u5426"};
    /**
     * {selected, last} for the four pause-menu items.
     */
    public byte[] subCursor = {0, 3};
    public String[] menuItems = {"\u7ee7\u7eed", "\u7ec4\u88c5\u754c\u9762", "\u97f3\u4e50", "\u4e3b\u83dc\u5355"};
    public String yesText = "\u662f";
    public String noText = "\u5426";
    public String nextPageText = "\u4e0b\u4e00\u9875";
    public String anyKeyStart = "\u6309\u4efb\u610f\u952e\u5f00\u59cb";
    public String anyKeyContinue = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
    /**
     * {selected, last} for the five help items; choosing the last item returns to the main menu.
     */
    public byte[] helpCursor = {0, 4};
    /**
     * Slot whose part list is open, copied from cursorState[0] when the list opens.
     */
    public int stageCursor = 0;
    /**
     * Frame count used by the splash screen and by state 26.
     */
    public int animFrame = 0;
    public LevelScene stageView = null;
    /**
     * In state 6, true while the intro pages show and false once the name screen is reached.
     * Leaving slot-list state 3 goes to state 6 when it is true and to state 8 when it is false.
     */
    public boolean startFlag = true;
    /**
     * In state 2, true while the text pages are still being read.
     */
    public boolean firstPass = true;
    public byte[] cItemList = {0, 7};
    /**
     * Frames left to show the highlighted up arrow after key 4. updateCooldown sets it to 7, and
     * drawScrollArrows counts it down.
     */
    public byte cooldownA = 0;
    /**
     * Like cooldownA, for the down arrow after key 256.
     */
    public byte cooldownB = 0;
    /**
     * Set by the main-menu key sequence. It lets key 1024 win the fourth stage of each city.
     */
    public boolean cheatActive = false;
    /**
     * Frame counter shared by states 6, 14 and 15; addSmokeAndBlast increments it.
     */
    public int frameCounter = 0;
    public boolean popupOpen = false;
    /**
     * {selected, last} for the yes/no row of the part-list popup.
     */
    public byte[] selection = {0, 1};
    public String[] confirmLabels = {"\u662f", "\u5426"};
    public String replaceText = "\u662f\u5426\u66f4\u6362\u65b0\u88c5\u5907";
    public String newText = "\u662f\u5426\u65b0\u589e\u88c5\u5907";
    public String sameText = "\u662f\u5426\u66f4\u6362\u76f8\u540c\u88c5\u5907";
    /**
     * Indexed by currentChapter; entry 0 is empty because chapters start at 1.
     */
    public String[] cityNames =
    {
        "", "\u5f00\u7f57\u57ce\u5821\u51fa\u73b0", "\u4e1c\u4eac\u57ce\u5821\u51fa\u73b0",
        "\u83ab\u65af\u79d1\u57ce\u5821\u51fa\u73b0", "\u67cf\u6797\u57ce\u5821\u51fa\u73b0"
    };
    /**
     * One name per four stages: the stage list indexes this with row / 4 and stageSuffix with row
     * % 4.
     */
    private String[] cityShort = {"\u5f00\u7f57", "\u4e1c\u4eac", "\u83ab\u65af\u79d1", "\u67cf\u6797"};
    private String[] stageSuffix = {"-\u7b2c\u4e00\u5173", "-\u7b2c\u4e8c\u5173", "-\u7b2c\u4e09\u5173", "-\u7b2c\u56db\u5173"};
    /**
     * Three lines per chapter, drawn in state 15 when the chapter is won; entry 0 is empty.
     */
    public String[][] cityTips =
    {
        new String[0],
        {"\u6d88\u706d\u5f00\u7f57\u57ce\u5821", "\u5f97\u5230\u5f00\u7f57\u4e3b\u70ae", "\u5f97\u5230\u5f00\u7f57\u57ce\u5899"},
        {"\u6d88\u706d\u4e1c\u4eac\u57ce\u5821", "\u5f97\u5230\u4e1c\u4eac\u4e3b\u70ae", "\u5f97\u5230\u4e1c\u4eac\u77ad\u671b\u5854"},
        {"\u6d88\u706d\u83ab\u65af\u79d1\u57ce\u5821", "\u5f97\u5230\u83ab\u65af\u79d1\u4e3b\u70ae ", "\u5f97\u5230\u83ab\u65af\u79d1\u5de6\u5854"},
        {"\u6d88\u706d\u67cf\u6797\u57ce\u5821", "", ""}
    };
    /**
     * Two ids per chapter, passed to LevelScene.markSeen when that chapter is won.
     */
    public byte[][] cityBonuses = {new byte[0], {18, 50}, {17, 25}, {19, 35}, {20, 44}};
    /**
     * Stage-list cursor {top, last, selected, visible}: 16 rows, 10 of them visible.
     */
    public byte[] selectBytes = {0, 15, 0, 10};
    /**
     * One flag per stage-list row, rebuilt from unlockMask when a save is loaded.
     */
    public boolean[] unlockedFlags = new boolean[16];
    public boolean soundOn = true;
    /**
     * Id of the sound last started. stopSounds(true) sets it to 10, so later replays of
     * currentSound play nothing.
     */
    public int currentSound = -1;
    /**
     * Tone data for sound 0, passed to Sound with format 1.
     */
    public byte[] soundBuffer =
    {
        2, 74, 58, 64, 4, 0, -61, 26,
        -126, -84, 48, -61, -116, 73, 86, 24,
        65, 118, 21, 97, 116, 32, -30, 82,
        113, -122, -104, 97, -120, 42, -61, 12,
        56, -60, -107, 97, -124, 23, 97, 86,
        23, 65, -60, -96, -29, 18, 69, -124,
        -40, 84, -124, 24, 97, -123, -40, 85,
        -123, -40, 113, -120, 56, 68, -109, 65,
        18, 24, 73, -90, 23, 33, 50, 32,
        -85, 12, 48, -29, 18, 85, -122, 16,
        93, -123, 88, 93, 8, 56, -108, -100,
        97, -90, 24, 98, 10, -80, -61, 14,
        49, 37, 88, 97, 5, -40, 85, -123,
        -48, 113, 40, 56, -60, -111, 97, 54,
        21, 33, 6, 24, 97, 118, 21, 97,
        118, 28, 98, 14, 17, 36, -48, 68,
        -122, 18, 105, -123, -56, 76, -128, 0
    };
    /**
     * Whether drawTopPanel has already drawn the cursor frame for the slot in the current loop
     * iteration.
     */
    private boolean drawnFlag = false;
    /**
     * Both commands have type BACK; commandAction tells them apart by identity.
     */
    public Command okCommand = new Command("\u786e\u5b9a", Command.BACK, 1);
    public Command cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 1);
    /**
     * Name being edited. It is built from nameBuffer before the dialog opens and taken from the
     * text field on OK.
     */
    public String nameString = "";

    /**
     * Makes this canvas current and starts the game thread on run, which does all further setup.
     */
    public GameCanvas()
    {
        // leftover tables that are built but never kept
        (new byte[2])[1] = 7;
        (new byte[2])[1] = 7;
        String[] stageNames = {"\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173"};
        (new byte[2])[1] = 1;
        String[] stageNamesCopy = {"\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173"};
        String[] yesNoCopy = {"\u662f", "\u5426"};
        (new byte[2])[1] = 1;
        (new byte[2])[1] = 7;
        Display.getDisplay(GTSMIDlet.instance).setCurrent((Displayable) this);
        new Thread(this).start();
    }

    /**
     * Opens the name dialog prefilled from nameBuffer, skipping positions holding 26.
     * waitingResult keeps hideNotify() from shifting the state while the dialog is up.
     */
    private void startNameInput()
    {
        // Set first because showing the form hides this canvas, and hideNotify would otherwise
        // shift gameState by 250.
        waitingResult = true;
        nameString = "";
        appManager = Display.getDisplay(GTSMIDlet.instance);
        // Turns letter indexes back into characters, e.g. {2, 0, 26, ...} gives "CA"; positions
        // holding 26 add nothing.
        for (int i = 0; i < nameBuffer.length; i++)
        {
            if (nameBuffer[i] != 26)
            {
                nameString = nameString + letters[nameBuffer[i]];
            }
        }

        // Maximum size 8 matches the eight nameBuffer positions. Constraint 0 is TextField.ANY, so
        // any character can be typed, and validateName checks the result afterwards.
        nameField = new TextField("\u59d3\u540d:", nameString, 8, 0);
        nameDialog = new Form("\u8f93\u5165\u59d3\u540d");
        nameDialog.append(nameField);
        nameDialog.append("\u59d3\u540d\u662f\u7531\u5927\u5199\u82f1\u6587\u5b57\u7b26\u7ec4\u6210\uff0c\u4e0d\u8d85\u8fc78\u4e2a\u5b57\u7b26\u3002\n");
        nameDialog.addCommand(okCommand);
        nameDialog.addCommand(cancelCommand);
        appManager.setCurrent(nameDialog);
        nameDialog.setCommandListener(this);
    }

    /**
     * True for characters in a fixed set of ASCII and full-width punctuation. layoutText uses it
     * to keep such a character off the start of a line.
     */
    private static boolean isPunctuation(int ch)
    {
        return ",./?;':!\uff0c\u3002/\uff1f\uff1b\uff1a\uff01\u201d\u3001".indexOf(ch) >= 0;
    }

    /**
     * Switches screens. It stores the target in stateArg, parks gameState at -10 (which neither
     * switch in paint handles) and starts a StateThread given this canvas.
     */
    private void startStage(int stateValue)
    {
        stateArg = stateValue;
        gameState = -10;
        new StateThread(this).start();
    }

    /**
     * An empty name, or any character outside 'A'..'Z', fails and shows a 2-second alert; "AB1"
     * fails, for example. On false, commandAction returns and the form is shown again once the
     * alert times out.
     */
    private boolean validateName()
    {
        String text = nameField.getString();
        boolean valid = text.length() != 0;
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch < 'A' || ch > 'Z')
            {
                valid = false;
            }
        }

        if (!valid)
        {
            Alert alert = new Alert("\u9519\u8bef\uff01",
                    "\u7528\u6237\u540d\u53ea\u80fd\u7531\u5927\u5199\u82f1\u6587\u5b57\u6bcd\uff0c\u8bf7\u6b63\u786e\u8f93\u5165\u60a8\u7684\u7528\u6237\u540d\uff0c\u7136\u540e\u518d\u8bd5\uff01",
                    null, null);
            alert.setTimeout(2000);
            appManager.setCurrent(alert);
        }

        return valid;
    }

    /**
     * Lets paint run its body; run calls this before initGame.
     */
    private void clearPaused()
    {
        paused = false;
    }

    /**
     * One frame: repaint queues a paint and serviceRepaints waits until it has run. The whole
     * frame's drawing and state update therefore finish inside this call, on the game thread's
     * timing.
     */
    private void tickGame()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Clears the loaded text. scrollY -1 restarts the mode-4 scroll, and textOffset is placed 10
     * px inside the previous lineWidth for the mode-5 marquee.
     */
    public static final void resetLines()
    {
        textLength = 0;
        textChars = null;
        lineStarts = null;
        rowStarts = null;
        scrollY = -1;
        textOffset = lineWidth - 10;
    }

    /**
     * Returns the page count of the laid-out text. currentIndex runs from 1 to this value.
     */
    public static final int getPageCount()
    {
        return pageCount;
    }

    /**
     * This writes the save records (see writeSave), using the current name, hero, chapter,
     * score, counts and unlock mask.
     */
    private void saveGame()
    {
        writeSave(nameBuffer, LevelScene.hero, currentChapter, score, LevelScene.slotCounts, LevelScene.slotLevels, LevelScene.unlockCounts, unlockMask);
    }

    /**
     * True whenever the "Save" store opens, whatever its record count. False when opening throws,
     * e.g. when no store exists yet.
     */
    private static boolean hasSave()
    {
        boolean found = true;
        try
        {
            RecordStore store = RecordStore.openRecordStore("Save", false);
            if (store.getNumRecords() < 1)
            {
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            found = false;
        }

        return found;
    }

    /**
     * Restores progress from the store. Any failure is printed, and fields already read keep their
     * new values.
     */
    private void loadSave()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("Save", false);
            // Records are read by the ids writeSave writes: 1 name, 3 chapter, 4 score, 2 hero
            // parts, 8 unlock mask, 7 unlock grid, 5 slot counts, 6 slot levels.
            nameBuffer = readBytes(store, 1);
            currentChapter = readSlotValue(store, 3);
            score = readSlot(store, 4);
            int[] heroParts = readIntArray(store, 2);
            // initPlayer runs before the copy, so the 16 saved values are what remain in
            // hero[40..55]: part ids at 40..47 and part health at 48..55.
            LevelScene.initPlayer();
            System.arraycopy(heroParts, 0, LevelScene.hero, 40, 16);
            unlockMask = readIntSlot(store, 8);
            // The stage follows from the loaded chapter through GameData.pointGroupStarts.
            levelNumber = GameData.pointGroupStarts[currentChapter];
            LevelScene.unlockCounts = readUnlockCounts(store, 7);
            LevelScene.slotCounts = readSlotCounts(store, 5);
            LevelScene.slotLevels = readSlotLevels(store, 6);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs once on the game thread before the loop. It sets the font metrics, allots the image
     * array and queues the first screen with startStage(0). The last loop marks all eight part
     * slots empty with -1.
     */
    private void initGame()
    {
        int i = 0;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        paused = false;
        // One entry longer than imageNames.
        images = new Image[imageNames.length + 1];
        startStage(0);
        // Sets lineStep to the font height + 3 and wrapMode to 0 for every later layoutText call.
        setLineLimits(font.getHeight());
        font.stringWidth("3");
        labelW = font.stringWidth("L");
        lineHeightPx = font.getHeight();
        for (; i < 8; i++)
        {
            LevelScene.hero[i + 40] = -1;
        }
    }

    /**
     * Sets the start values of the effect chosen by transitionType and marks it active;
     * drawTransition then animates it. Types 1 and 2 start with bands meeting at the centre (160
     * and 120 are half of 320 and 240) and open 2 px per frame, taking 80 and 60 frames. Type 10
     * starts with 15 px squares on a 15 px grid and takes 15 frames.
     */
    public static final void resetTransition()
    {
        transitionWidth = 0;
        transitionHeight = 0;
        switch (transitionType)
        {
            case 1:
                transitionWidth = 160;
                transitionHeight = 160;
                break;
            case 2:
                transitionWidth = 120;
                transitionHeight = 120;
                break;
            case 3:
                transitionWidth = 12;
                transitionHeight = 20;
                break;
            case 4:
                transitionWidth = 32;
                transitionHeight = 10;
                break;
            case 5:
                transitionWidth = 320;
                break;
            case 6:
            case 7:
                transitionWidth = 640;
                break;
            case 8:
                transitionWidth = 240;
                transitionHeight = 0;
                break;
            case 9:
                transitionWidth = 320;
                transitionHeight = 0;
                break;
            case 10:
                transitionWidth = 15;
                transitionHeight = 15;
                break;
            default:
                break;
        }
        transitionActive = true;
    }

    /**
     * Draws the up arrow at topY unless the first row is selected. It draws the down arrow at
     * bottomY unless the last row is selected. Each arrow uses frame 14 or 15 while its cooldown
     * runs, counted down here, and frame 16 or 17 otherwise.
     */
    private void drawScrollArrows(int topY, int bottomY, byte[] cursor)
    {
        if (cooldownA > 0)
        {
            cooldownA--;
            // top + selected is 0 only when both are 0, i.e. the first row is selected with the
            // window at the top.
            if (cursor[2] + cursor[0] != 0)
            {
                drawFrameDirect(images[9], spriteRectsA[14][0], spriteRectsA[14][1], spriteRectsA[14][2], spriteRectsA[14][3], 114, topY, 0);
            }
        }
        else if (cursor[2] + cursor[0] != 0)
        {
            drawFrameDirect(images[9], spriteRectsA[16][0], spriteRectsA[16][1], spriteRectsA[16][2], spriteRectsA[16][3], 114, topY, 0);
        }

        if (cooldownB > 0)
        {
            cooldownB--;
            if (cursor[2] == cursor[1])
            {
                return;
            }
            drawFrameDirect(images[9], spriteRectsA[15][0], spriteRectsA[15][1], spriteRectsA[15][2], spriteRectsA[15][3], 114, bottomY, 0);
        }
        else
        {
            if (cursor[2] == cursor[1])
            {
                return;
            }
            drawFrameDirect(images[9], spriteRectsA[17][0], spriteRectsA[17][1], spriteRectsA[17][2], spriteRectsA[17][3], 114, bottomY, 0);
        }
    }

    // Splits the loaded text into lines; "\n" ends a line, "\p" starts a new page.
    public static final void layoutText(Font font, int mode, int width, int height)
    {
        // loadText must have run first, so that there is text to lay out.
        if (textChars == null)
        {
            throw new NullPointerException();
        }
        lineWidth = width;
        pageHeight = height;
        char[] chars = textChars;
        lineMode = mode;
        // Scratch arrays hold at most 100 lines, 30 pages and 100 page marks. The results are
        // trimmed into exact-size arrays at the end.
        int[] starts = new int[100];
        int[] ends = new int[100];
        int[] rows = new int[30];
        int[] marks = new int[100];
        int lines = 0;
        int rowTotal = 0;
        int pos = 0;
        int markTotal = 0;
        int lineUsed = 0;
        // Starting at pageHeight forces the first line to open page 1.
        int rowHeight = pageHeight;
        int length = textLength;
        boolean pendingMark = true;
        // Width mode: a line takes characters while their total width stays below lineWidth. With
        // 12 px characters and lineWidth 30, the width reaches 12, 24 and then 36, so the line
        // holds two characters (24 px).
        if (wrapMode == 0)
        {
            int index = 0;
            lines = 0;
            boolean atLineStart = true;
            while (index < length)
            {
                int lineNumber = lines + 1;
                starts[lines] = index;
                // atLineStart is true at the start of the text and at the start of each page. A
                // backslash-p met while it is true only skips the escape instead of opening
                // another empty page.
                if (lineNumber == 1)
                {
                    atLineStart = true;
                }
                int widthSoFar = font.charWidth(chars[index]);
                // A punctuation character at the start of a line does not get a line of its own.
                // The else branch below appends it to the previous line, which may then run one
                // character past lineWidth.
                if (!isPunctuation(chars[index]))
                {
                    int marksSoFar;
                    // A new page starts once the height used reaches pageHeight; the height then
                    // restarts at lineStep - 3, and each line adds lineStep. With a 12 px font
                    // (lineStep 15) and pageHeight 60 the sums go 27, 42, 57, 72, so four lines
                    // fit and the fifth opens a page. With pageHeight equal to the font height,
                    // each line gets its own page.
                    if (rowHeight >= pageHeight)
                    {
                        int nextRow = rowTotal + 1;
                        // Records the 1-based number of the line about to be made as the page's
                        // first line.
                        rows[rowTotal] = lineNumber;
                        atLineStart = true;
                        // A backslash as the second-to-last character, an escape that ends the
                        // text, does not count as a new page.
                        if (index == length - 2 && chars[index] == '\\')
                        {
                            atLineStart = false;
                            nextRow--;
                        }
                        rowHeight = lineStep - 3;
                        rowTotal = nextRow;
                        marksSoFar = markTotal;
                    }
                    else
                    {
                        marksSoFar = markTotal;
                    }
                    boolean escaped;
                    while (true)
                    {
                        // The line ends once its width reaches lineWidth or the text runs out.
                        // index then points at the first character of the next line.
                        if (widthSoFar >= lineWidth || index >= length)
                        {
                            markTotal = marksSoFar;
                            escaped = false;
                            break;
                        }
                        int next = index + 1;
                        // Escapes are two characters: a backslash and a code letter from
                        // escapeChars.
                        if (chars[index] == '\\')
                        {
                            char code = chars[next];
                            // Backslash-n ends the line, and the next line starts after the
                            // escape. ends is set to index - 2, the backslash.
                            if (code == escapeChars[0])
                            {
                                index = next + 1;
                                markTotal = marksSoFar;
                                escaped = true;
                                break;
                            }
                            // Backslash-p records the page in marks. Right at the start of a page,
                            // other than at offset 0 of the text, it only moves that line's start
                            // past the two characters and goes on. Otherwise it ends the line and
                            // sets rowHeight to pageHeight, so the next line opens a new page.
                            if (code == escapeChars[1])
                            {
                                markTotal = marksSoFar + 1;
                                marks[marksSoFar] = rowTotal;
                                if (atLineStart && next != 1)
                                {
                                    starts[lineNumber - 1] += 2;
                                }
                                if (atLineStart && next != 1)
                                {
                                    atLineStart = false;
                                    index = next + 1;
                                    marksSoFar = markTotal;
                                    continue;
                                }
                                index = next + 1;
                                escaped = true;
                                rowHeight = pageHeight;
                                // Moves the mark to the page that the next line will open.
                                marks[markTotal - 1] = rowTotal + 1;
                                break;
                            }
                        }
                        atLineStart = false;
                        // Adds the width of the next character, taking the last one at the end of
                        // the text, before the limit is checked again.
                        widthSoFar += font.charWidth(chars[next < length ? next : length - 1]);
                        index = next;
                    }
                    ends[lineNumber - 1] = escaped ? index - 2 : index;
                    // Each finished line adds one lineStep to the height used on the page.
                    rowHeight = lineStep + rowHeight;
                    lines = lineNumber;
                }
                else
                {
                    index++;
                    if (lineNumber > 1)
                    {
                        lines = lineNumber - 1;
                        ends[lines - 1] = index;
                    }
                    else
                    {
                        lines = lineNumber;
                    }
                }
            }
        }
        else
        {
            // Word mode cuts at spaces. lineUsed holds the width already placed on the line and
            // wordWidth the width of the word being read. When a space or the last character is
            // reached and lineUsed + wordWidth exceeds lineWidth, the line ends at the previous
            // space and the word moves to the next line.
            int lineStart = 0;
            int lineEnd = 0;
            int carried = 0;
            while (pos < length)
            {
                int lineNumber = lines + 1;
                starts[lines] = lineStart;
                int wordWidth;
                int nextRow;
                if (rowHeight >= pageHeight)
                {
                    nextRow = rowTotal + 1;
                    rows[rowTotal] = lineNumber;
                    rowHeight = lineStep - 3;
                    // pendingMark starts true and is set again by backslash-p, so the first page
                    // and every page opened by that escape are recorded in marks.
                    if (pendingMark)
                    {
                        marks[markTotal] = nextRow;
                        pendingMark = false;
                        markTotal++;
                        wordWidth = carried;
                    }
                    else
                    {
                        wordWidth = carried;
                    }
                }
                else
                {
                    nextRow = rowTotal;
                    wordWidth = carried;
                }
                boolean escaped;
                while (true)
                {
                    if (pos >= length)
                    {
                        carried = wordWidth;
                        escaped = false;
                        break;
                    }
                    int next = pos + 1;
                    char ch = chars[pos];
                    if (ch == '\\')
                    {
                        char code = chars[next];
                        if (code == escapeChars[0])
                        {
                            // Backslash-n: the line ends at the backslash (lineStart - 2), and the
                            // next line starts after the escape.
                            lineStart = next + 1;
                            escaped = true;
                            lineUsed = wordWidth;
                            carried = 0;
                            lineEnd = lineStart - 2;
                            pos = lineStart;
                            break;
                        }
                        if (code == escapeChars[1])
                        {
                            // Backslash-p: works like backslash-n, and also sets rowHeight to
                            // pageHeight so the next line opens a page.
                            pos = next + 1;
                            rowHeight = pageHeight;
                            carried = 0;
                            lineEnd = pos - 2;
                            escaped = true;
                            lineUsed = wordWidth;
                            lineStart = pos;
                            pendingMark = true;
                            break;
                        }
                    }
                    else if (ch == ' ' || next >= length)
                    {
                        // The word does not fit. pos stays on the space so it is read again for
                        // the next line, and this line ends at the last space that fitted.
                        if (lineUsed + wordWidth > lineWidth)
                        {
                            next--;
                            pos = next;
                            carried = 0;
                            escaped = false;
                            lineUsed = wordWidth;
                            break;
                        }
                        // The word fits: it joins the line, and the line end and the next line's
                        // start move to this space.
                        lineUsed += wordWidth;
                        wordWidth = 0;
                        lineEnd = next - 1;
                        lineStart = next;
                    }
                    wordWidth += font.charWidth(chars[next < length ? next : length - 1]);
                    pos = next;
                }
                // The last line ends at the text's length unless an escape ended it.
                if (pos >= length && !escaped)
                {
                    lineEnd = length;
                }
                ends[lineNumber - 1] = lineEnd;
                rowHeight = lineStep + rowHeight;
                rowTotal = nextRow;
                lines = lineNumber;
            }
        }
        // Copies the used part of each scratch array so the results have exact lengths, e.g.
        // rowStarts.length == pageCount.
        lineStarts = new int[lines];
        System.arraycopy(starts, 0, lineStarts, 0, lines);
        lineEnds = new int[lines];
        System.arraycopy(ends, 0, lineEnds, 0, lines);
        rowStarts = new int[rowTotal];
        System.arraycopy(rows, 0, rowStarts, 0, rowTotal);
        breakMarks = new int[markTotal];
        System.arraycopy(marks, 0, breakMarks, 0, markTotal);
        // lineTotal is the total line count, pageCount the total page count. Line numbers in
        // rowStarts are 1-based.
        lineTotal = lines;
        pageCount = rowTotal;
        textHeight = lines * lineStep + 10;
        // Mode 5 draws the whole text as one row, so it needs only the text's full width and a
        // start offset of 20 px.
        if (mode == 5)
        {
            textPixels = font.charsWidth(chars, 0, chars.length);
            textOffset = 20;
        }
    }

    /**
     * Draws one frame of the current transition in black over the whole 240×320 screen and
     * advances its counters. It does nothing once transitionActive is false, and each type clears
     * that flag when its counter reaches 0.
     */
    private static final void drawTransition(Graphics g, byte type)
    {
        if (transitionActive)
        {
            g.setClip(0, 0, 240, 320);
            switch (type)
            {
                // Type 1: a top band transitionWidth high and a bottom band starting at
                // transitionHeight. The two bands move 2 px apart per frame.
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, transitionWidth);
                    g.fillRect(0, transitionHeight, 240, 320 - transitionHeight);
                    transitionWidth -= 2;
                    transitionHeight += 2;
                    transitionActive = transitionWidth > 0;
                    break;
                case 2:
                    g.setColor(0);
                    g.fillRect(0, 0, transitionWidth, 320);
                    g.fillRect(transitionHeight, 0, 240 - transitionHeight, 320);
                    transitionWidth -= 2;
                    transitionHeight += 2;
                    transitionActive = transitionWidth > 0;
                    break;
                // Type 3: 13 vertical stripes 20 px apart, each 20 - transitionHeight wide. They
                // grow from 0 to 19 px over 20 frames and almost cover the screen.
                case 3:
                    g.setColor(0);
                    for (int x = 0; x < transitionWidth + 1; x++)
                    {
                        g.fillRect(x * 20 + 0, 0, 20 - transitionHeight, 320);
                    }
                    transitionHeight--;
                    transitionActive = transitionHeight > 0;
                    break;
                // Type 4: bands transitionHeight high every 32 px, shrinking 1 px per frame from
                // 10.
                case 4:
                    g.setColor(0);
                    for (int y = 0; y < transitionWidth; y++)
                    {
                        g.fillRect(0, transitionWidth * y + 0, 240, transitionHeight);
                    }
                    transitionHeight--;
                    transitionActive = transitionHeight > 0;
                    break;
                // Type 5: four discs of diameter transitionWidth anchored in the corners. They
                // shrink 3 px per frame from 320, which takes 107 frames.
                case 5:
                    g.setColor(0);
                    g.fillArc(0, 0, transitionWidth, transitionWidth, 0, 360);
                    g.fillArc(240 - transitionWidth, 0, transitionWidth, transitionWidth, 0, 360);
                    g.fillArc(0, 320 - transitionWidth, transitionWidth, transitionWidth, 0, 360);
                    g.fillArc(240 - transitionWidth, 320 - transitionWidth, transitionWidth, transitionWidth, 0, 360);
                    transitionWidth -= 3;
                    transitionActive = transitionWidth > 0;
                    break;
                // Type 8: 32 rows 10 px high, even rows from the left edge and odd rows from the
                // right. They shrink 4 px per frame from 240, taking 60 frames.
                case 8:
                    g.setColor(0);
                    for (int y = 0; y < 32; y++)
                    {
                        g.fillRect(y % 2 == 0 ? 0 : 240 - transitionWidth, y * 10, transitionWidth, 10);
                    }
                    transitionWidth -= 4;
                    transitionActive = transitionWidth > 0;
                    break;
                // Type 9: 25 columns 10 px wide, even ones hanging from the top and odd ones
                // standing on the bottom. They shorten 4 px per frame from 320, taking 80 frames.
                case 9:
                    g.setColor(0);
                    for (int index = 0; index < 25; index++)
                    {
                        int xPos;
                        int yPos;
                        if (index % 2 == 0)
                        {
                            xPos = index * 10;
                            yPos = 0;
                        }
                        else
                        {
                            xPos = index * 10;
                            yPos = 320 - transitionWidth;
                        }
                        g.fillRect(xPos, yPos, 10, transitionWidth);
                    }
                    transitionWidth -= 4;
                    transitionActive = transitionWidth > 0;
                    break;
                // Type 10: a grid of squares on a transitionHeight pitch, whose size
                // transitionWidth shrinks 1 px per frame.
                case 10:
                    g.setColor(0);
                    for (int col = 0; col < 240 / transitionHeight + 1; col++)
                    {
                        for (int row = 0; row < 320 / transitionHeight + 1; row++)
                        {
                            g.fillRect(transitionHeight * col, transitionHeight * row, transitionWidth, transitionWidth);
                        }
                    }
                    transitionWidth--;
                    // Re-locked each frame, and setInputLock also clears the key state, so keys
                    // pressed during this effect are dropped.
                    setInputLock(2L);
                    transitionActive = transitionWidth > 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Eight slots in two columns of four. slideOffset shifts the whole list horizontally for
     * the slide-in.
     */
    private void drawSlotList(Graphics g, int gap)
    {
        // Clears the lower half of the screen, where the list is drawn.
        g.setClip(0, 160, 240, 160);
        g.setColor(9014);
        g.fillRect(0, 160, 240, 160);
        // Row pitch is the bar height plus gap + 5. drawSlotListScreen passes 1, so rows sit bar
        // height + 6 apart.
        int spacing = gap + 5;
        for (int slot = 0; slot < cursorState[1] + 1; slot++)
        {
            // The selected slot gets the style 0 bar pieces, and the others get style 3.
            int style = slot == cursorState[0] ? 0 : 3;
            drawBar(images[9], spriteRectsA, slideOffset + slot / 4 * 120, slot % 4 * (spriteRectsA[0][3] + spacing) + 174, 120, style);
            drawFrameDirect(images[8], partRects[slot * 9][0], partRects[slot * 9][1], partRects[slot * 9][2], partRects[slot * 9][3],
                    slideOffset + spriteRectsA[6][2] + 12 + slot / 4 * 120, slot % 4 * (spriteRectsA[0][3] + spacing) + 179, 0);
            drawFrameDirect(images[9], spriteRectsA[slot + 6][0], spriteRectsA[slot + 6][1], spriteRectsA[slot + 6][2], spriteRectsA[slot + 6][3],
                    slideOffset + 5 + slot / 4 * 120, slot % 4 * (spriteRectsA[0][3] + spacing) + 174 + 2, 0);
            // Total stock of the slot's parts, shown as two digits from spriteRectsA[18..27]: 37
            // draws frames 21 and 25, for example. The tens frame is 18 + count / 10, so the two
            // digits cover 0 to 99.
            int count = 0;
            for (int part = 0; part < LevelScene.unlockCounts[slot].length; part++)
            {
                count = LevelScene.unlockCounts[slot][part][0] + count;
            }
            if (count >= 0)
            {
                drawFrameDirect(images[9], spriteRectsA[count / 10 + 18][0], spriteRectsA[count / 10 + 18][1], spriteRectsA[count / 10 + 18][2], spriteRectsA[count / 10 + 18][3],
                        slideOffset + slot / 4 * 120 + 70 + 20, slot % 4 * (spriteRectsA[0][3] + spacing) + 174 + 7, 0);
                drawFrameDirect(images[9], spriteRectsA[count % 10 + 18][0], spriteRectsA[count % 10 + 18][1], spriteRectsA[count % 10 + 18][2], spriteRectsA[count % 10 + 18][3],
                        slideOffset + slot / 4 * 120 + 78 + 20, slot % 4 * (spriteRectsA[0][3] + spacing) + 174 + 7, 0);
            }
        }
    }

    /**
     * index is a 1-based page number from 1 to getPageCount(). It selects the lines from
     * rowStarts[index - 1] up to the line before the next page's first line, or up to lineTotal on
     * the last page. The loops draw at least one line, so every page must have one.
     */
    public static final void drawText(Graphics g, int index, int x, int y)
    {
        char[] chars = textChars;
        int lineIdx = rowStarts[index - 1];
        int endIdx;
        if (index < pageCount)
        {
            endIdx = rowStarts[index] - 1;
        }
        else
        {
            endIdx = lineTotal;
        }
        Font font = g.getFont();
        switch (lineMode)
        {
            // Mode 3 centres each line within lineWidth: a 60 px line in a 200 px width starts 70
            // px right of x.
            case 3:
                while (true)
                {
                    int lineStart = lineStarts[lineIdx - 1];
                    int lineLen = lineEnds[lineIdx - 1] - lineStart;
                    if (lineLen != 0)
                    {
                        g.drawChars(chars, lineStart, lineLen, x + (lineWidth - font.charsWidth(chars, lineStart, lineLen)) / 2, y, 20);
                    }
                    y += lineStep;
                    if (lineIdx++ >= endIdx)
                    {
                        return;
                    }
                }
            // Mode 4 ignores index and scrolls every line, from the first line on, upward through
            // the pageHeight window by 1 px per draw.
            case 4:
            {
                int firstLine = rowStarts[0];
                int lastLine = lineTotal;
                int drawYEnd = y + pageHeight;
                // resetLines sets scrollY to -1, so the first call after a new text takes the
                // restart branch.
                if (scrollY >= 0 && scrollY <= textHeight + pageHeight)
                {
                    scrollY = scrollY + 1;
                }
                else
                {
                    scrollY = lineStep;
                }
                int drawY = drawYEnd - scrollY;
                g.setClip(x, y, lineWidth, pageHeight);
                while (true)
                {
                    int lineStart = lineStarts[firstLine - 1];
                    int lineLen = lineEnds[firstLine - 1] - lineStart;
                    if (lineLen != 0 && drawY > y - lineStep && drawY < drawYEnd)
                    {
                        g.drawChars(chars, lineStart, lineLen, x, drawY, 20);
                    }
                    drawY += lineStep;
                    if (firstLine++ >= lastLine)
                    {
                        return;
                    }
                }
            }
            // Mode 5 draws the whole text as one row moving 2 px left per draw. Once it is wholly
            // past the left edge (-textOffset > textPixels), it restarts at lineWidth - 10. Text
            // 300 px wide starting at offset 20 takes 161 draws to reach -302, then restarts at
            // 230 when lineWidth is 240.
            case 5:
            {
                g.setClip(x, y, lineWidth, pageHeight);
                int base;
                int step;
                if (-textOffset > textPixels)
                {
                    base = lineWidth;
                    step = 10;
                }
                else
                {
                    base = textOffset;
                    step = 2;
                }
                textOffset = base - step;
                g.drawChars(chars, 0, chars.length, x + textOffset, y, 20);
                break;
            }
            // Any other mode, including mode 1 used by the text screens, draws the page's lines
            // left-aligned and lineStep apart; empty lines only advance y.
            default:
                while (true)
                {
                    int lineStart = lineStarts[lineIdx - 1];
                    int lineLen = lineEnds[lineIdx - 1] - lineStart;
                    if (lineLen != 0)
                    {
                        g.drawChars(chars, lineStart, lineLen, x, y, 20);
                    }
                    y += lineStep;
                    if (lineIdx++ >= endIdx)
                    {
                        return;
                    }
                }
        }
    }

    /**
     * Leaves the clip set to the filled rectangle, so callers reset it with setClip before drawing
     * anywhere else.
     */
    private static void fillBlock(Graphics g, int color, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws the w×h frame at (srcX, srcY) of a sheet image at (x, y). The clip is set to the
     * target rectangle and the whole sheet is drawn offset by the frame position, so only the
     * frame shows. Flips turn the whole sheet, so the frame position is mirrored first: in a 100
     * px wide sheet, a 20 px frame at srcX 10 sits at 70 after a horizontal flip. Other transforms
     * keep the coordinates.
     */
    public static final void drawFrameOn(Graphics g, Image image, int srcX, int srcY, int w, int h, int x, int y, int transform)
    {
        if (transform == DirectGraphics.FLIP_HORIZONTAL)
        {
            srcX = image.getWidth() - srcX - w;
        }
        else if (transform != DirectGraphics.FLIP_VERTICAL)
        {
            if (transform == DirectGraphics.ROTATE_180)
            {
                srcX = image.getWidth() - srcX - w;
                srcY = image.getHeight() - srcY - h;
            }
        }
        else
        {
            srcY = image.getHeight() - srcY - h;
        }
        g.setClip(x, y, w, h);
        if (transform != 0)
        {
            // Anchor 20 is TOP | LEFT. Any transform goes through the DirectGraphics of the
            // current paint.
            directGraphics.drawImage(image, x - srcX, y - srcY, 20, transform);
        }
        else
        {
            g.drawImage(image, x - srcX, y - srcY, 20);
        }
    }

    /**
     * Draws the ten visible rows of the stage list, starting at row selectBytes[0]. Each row names
     * its city (row / 4) and its stage within the city (row % 4), e.g. row 6 is the third stage of
     * the second city. Locked rows use dark grey text and unlocked rows white.
     */
    private void drawStageList(Graphics g, boolean[] flags)
    {
        for (int i = 0; i < selectBytes[3]; i++)
        {
            // The row at the selection, measured from the top of the window, gets the style 0 bar.
            int style = i == selectBytes[2] - selectBytes[0] ? 0 : 3;
            drawBar(images[9], spriteRectsA, 20, (spriteRectsA[0][3] + 5) * i + 40, 200, style);
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            if (!flags[selectBytes[0] + i])
            {
                g.setColor(2236962);
            }
            if (flags[selectBytes[0] + i])
            {
                g.setColor(16777215);
            }
            g.drawString(cityShort[(selectBytes[0] + i) / 4] + stageSuffix[(selectBytes[0] + i) % 4], 120,
                    (spriteRectsA[0][3] + 5) * i + 42, centerAnchor);
        }
    }

    /**
     * Same as drawFrameOn, but draws to the static graphics, which is set only while paint() is
     * painting.
     */
    public static final void drawFrameDirect(Image image, int srcX, int srcY, int w, int h, int x, int y, int transform)
    {
        if (transform == DirectGraphics.FLIP_HORIZONTAL)
        {
            srcX = image.getWidth() - srcX - w;
        }
        else if (transform != DirectGraphics.FLIP_VERTICAL)
        {
            if (transform == DirectGraphics.ROTATE_180)
            {
                srcX = image.getWidth() - srcX - w;
                srcY = image.getHeight() - srcY - h;
            }
        }
        else
        {
            srcY = image.getHeight() - srcY - h;
        }
        graphics.setClip(x, y, w, h);
        if (transform != 0)
        {
            directGraphics.drawImage(image, x - srcX, y - srcY, 20, transform);
        }
        else
        {
            graphics.drawImage(image, x - srcX, y - srcY, 20);
        }
    }

    // Draws a bar from a left cap, repeated middle pieces and a right cap.
    private static void drawBar(Image image, short[][] rects, int x, int y, int width, int style)
    {
        // The middle piece repeats (width - 6) / its width times from x + 3. With width 200 and a
        // 10 px piece that is 19 pieces, ending at x + 193. The caps are drawn afterwards, so they
        // cover the ends of the run.
        for (int piece = 0; piece < (width - 6) / rects[style][2]; piece++)
        {
            drawFrameDirect(image, rects[style + 1][0], rects[style + 1][1], rects[style + 1][2], rects[style + 1][3], rects[style + 1][2] * piece + (x + 3), y, 0);
        }
        drawFrameDirect(image, rects[style][0], rects[style][1], rects[style][2], rects[style][3], x, y, 0);
        // Aligned so the right cap ends exactly at x + width.
        drawFrameDirect(image, rects[style + 2][0], rects[style + 2][1], rects[style + 2][2], rects[style + 2][3], x + width - rects[style + 2][2], y, 0);
    }

    // Reads the UTF-16LE text between two closing tags named after the given tag.
    public static final void loadText(String path, int tagIndex, String suffix)
    {
        try
        {
            DataInputStream stream = new DataInputStream(MIDPHelper.b("a".getClass(), path));
            int length = tagNames[tagIndex].length;
            char[] source;
            int sourceLength;
            char[] tag;
            int tagLength;
            // Tag 5 takes a numeric suffix: 'D' with suffix "21" gives "</D21>". Every other
            // tagIndex is the single letter from tagNames, e.g. index 3 gives "</P>".
            if (tagIndex == 5)
            {
                tagLength = length + suffix.length();
                tag = new char[tagLength];
                System.arraycopy(tagNames[tagIndex], 0, tag, 0, length);
                source = suffix.toCharArray();
                sourceLength = source.length;
            }
            else
            {
                tag = new char[length];
                source = tagNames[tagIndex];
                tagLength = length;
                sourceLength = length;
                length = 0;
            }
            // Completes the tag. For tag 5 the suffix follows the letter. Otherwise the letter
            // fills the whole tag, since length was set to 0 and the letter is copied to position
            // 0.
            System.arraycopy(source, 0, tag, length, sourceLength);
            // Tag names are read into a 10-char buffer, which has room for 9 characters and the
            // '>'. The collected text is limited to 1024 characters.
            char[] readBuffer = new char[10];
            char[] out = new char[1024];
            int readLength = 0;
            int outLength = 0;
            // The first two-byte character of the stream is discarded before parsing.
            readChar(stream);
            boolean closed = false;
            boolean inside = false;
            boolean hasText = false;
            try
            {
                while (true)
                {
                    char ch = readChar(stream);
                    // Line breaks in the file are dropped, so layoutText breaks lines only by
                    // width or at the backslash escapes.
                    if (ch == '\n' || ch == '\r')
                    {
                        continue;
                    }
                    if (ch == '<')
                    {
                        ch = readChar(stream);
                        // Only closing-style tags "</name>" are recognised. The first matching one
                        // opens the section and the second ends it: in "</D21>AB</D21>" the text
                        // collected is "AB".
                        if (ch == '/')
                        {
                            while (true)
                            {
                                readBuffer[readLength] = readChar(stream);
                                readLength++;
                                if (readBuffer[readLength - 1] == '>')
                                {
                                    int nameLength = readLength - 1;
                                    if (nameLength == tagLength)
                                    {
                                        boolean match = true;
                                        for (int i = 0; i < nameLength; i++)
                                        {
                                            if (readBuffer[i] != tag[i])
                                            {
                                                match = false;
                                                break;
                                            }
                                        }
                                        if (match)
                                        {
                                            if (inside)
                                            {
                                                closed = true;
                                            }
                                            else
                                            {
                                                inside = true;
                                            }
                                        }
                                    }
                                    readLength = 0;
                                    break;
                                }
                            }
                        }
                    }
                    else if (inside)
                    {
                        // Collection starts with the first character read after the opening tag,
                        // because hasText is still false while the tag itself is read.
                        hasText = true;
                    }
                    if (inside && hasText)
                    {
                        if (closed)
                        {
                            break;
                        }
                        out[outLength++] = ch;
                    }
                }
            }
            catch (EOFException e)
            {
            }
            stream.close();
            // Replaces the previous text with an array of exactly outLength characters.
            textChars = null;
            textLength = outLength;
            textChars = new char[textLength];
            System.arraycopy(out, 0, textChars, 0, textLength);
            System.gc();
        }
        catch (IOException e)
        {
            // Any read failure other than end of file is reported as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Stops and drops the Sound and the Player, swallowing errors. With resetSound, currentSound
     * becomes 10, so a later playSound(currentSound) from run or from the paused screen does
     * nothing. Without it the id is kept, and those calls can start sound 0 again.
     */
    private void stopSounds(boolean resetSound)
    {
        try
        {
            if (sound != null)
            {
                sound.stop();
                sound = null;
            }
            if (musicPlayer != null)
            {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
            if (resetSound)
            {
                currentSound = 10;
            }
        }
        catch (Exception e)
        {
        }
    }

    // Writes the save records; numbers are stored as four 4-bit parts.
    private static void writeSave(byte[] name, int[] hero, int chapter, int score, int[] slotCounts, int[] slotLevels, byte[][][] unlockCounts, int unlockMask)
    {
        try
        {
            // Opens or creates "Save". If the store holds fewer than 8 records, eight zeroed
            // records sized by saveSizes are added first, so that records 1 to 8 exist for
            // setRecord.
            RecordStore store = RecordStore.openRecordStore("Save", true);
            if (store.getNumRecords() < 8)
            {
                for (int record = 0; record < 8; record++)
                {
                    byte[] data = new byte[saveSizes[record]];
                    store.addRecord(data, 0, data.length);
                }
            }
            // Record ids are the index + 1: 1 name, 2 hero parts, 3 chapter, 4 score, 5 slot
            // counts, 6 slot levels, 7 unlock counts, 8 unlock mask.
            for (int record = 0; record < 8; record++)
            {
                byte[] data = new byte[saveSizes[record]];
                switch (record)
                {
                    case 0:
                        // The name is stored as its own 8 bytes; setRecord takes data.length, so
                        // the record holds 8 bytes.
                        data = name;
                        break;
                    case 1:
                        // Each number becomes four bytes of 4 bits each, lowest first: 4660
                        // (0x1234) is stored as 4, 3, 2, 1. -1 keeps all four parts at 15, which
                        // readIntArray turns back into -1.
                        for (int i = 0; i < 16; i++)
                        {
                            data[(i << 2) + 0] = (byte) (hero[i + 40] & 0xf);
                            data[(i << 2) + 1] = (byte) (hero[i + 40] >> 4 & 0xf);
                            data[(i << 2) + 2] = (byte) (hero[i + 40] >> 8 & 0xf);
                            data[(i << 2) + 3] = (byte) (hero[i + 40] >> 12 & 0xf);
                        }
                        break;
                    case 2:
                        data[0] = (byte) (chapter & 0xf);
                        data[1] = (byte) (chapter >> 4 & 0xf);
                        data[2] = (byte) (chapter >> 8 & 0xf);
                        data[3] = (byte) (chapter >> 12 & 0xf);
                        break;
                    case 3:
                        data[0] = (byte) (score & 0xf);
                        data[1] = (byte) (score >> 4 & 0xf);
                        data[2] = (byte) (score >> 8 & 0xf);
                        data[3] = (byte) (score >> 12 & 0xf);
                        break;
                    case 4:
                        for (int i = 0; i < 8; i++)
                        {
                            data[(i << 2) + 0] = (byte) (slotCounts[i] & 0xf);
                            data[(i << 2) + 1] = (byte) (slotCounts[i] >> 4 & 0xf);
                            data[(i << 2) + 2] = (byte) (slotCounts[i] >> 8 & 0xf);
                            data[(i << 2) + 3] = (byte) (slotCounts[i] >> 12 & 0xf);
                        }
                        break;
                    case 5:
                        for (int i = 0; i < 8; i++)
                        {
                            data[(i << 2) + 0] = (byte) (slotLevels[i] & 0xf);
                            data[(i << 2) + 1] = (byte) (slotLevels[i] >> 4 & 0xf);
                            data[(i << 2) + 2] = (byte) (slotLevels[i] >> 8 & 0xf);
                            data[(i << 2) + 3] = (byte) (slotLevels[i] >> 12 & 0xf);
                        }
                        break;
                    case 6:
                        for (int i = 0; i < 8; i++)
                        {
                            for (int part = 0; part < 8; part++)
                            {
                                // Only the low 4 bits of each count are kept, so stocks from 0 to
                                // 15 survive a save.
                                data[part + 0 + i * 8] = (byte) (unlockCounts[i][part][0] & 0xf);
                            }
                        }
                        break;
                    case 7:
                        data[0] = (byte) (unlockMask & 0xf);
                        data[1] = (byte) (unlockMask >> 4 & 0xf);
                        data[2] = (byte) (unlockMask >> 8 & 0xf);
                        data[3] = (byte) (unlockMask >> 12 & 0xf);
                        break;
                    default:
                        break;
                }
                store.setRecord(record + 1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the record as stored; the name record comes back as the 8 bytes writeSave put there.
     */
    private static byte[] readBytes(RecordStore store, int record) throws RecordStoreException, InvalidRecordIDException
    {
        byte[] data = new byte[store.getRecordSize(record)];
        store.getRecord(record, data, 0);
        return data;
    }

    /**
     * Rebuilds a number from its four 4-bit parts: bytes 4, 3, 2, 1 give 0x1234, i.e. 4660. Unlike
     * readIntArray, it leaves 65535 unchanged.
     */
    private static int readSlot(RecordStore store, int record) throws RecordStoreException, InvalidRecordIDException
    {
        byte[] data = new byte[store.getRecordSize(record)];
        store.getRecord(record, data, 0);
        int high = data[3] << 12 | data[2] << 8 | data[1] << 4;
        return data[0] | high;
    }

    /**
     * Blocks key presses for the given number of run-loop frames and drops any key state already
     * held.
     */
    private static void setInputLock(long ticks)
    {
        inputLockTime = ticks;
        lastKeys = 0;
        newKeys = 0;
        keysDown = 0;
    }

    /**
     * Part list screen. slideOffset slides from +240 to 0 by 20 px per frame, i.e. in 12
     * frames.
     */
    private void drawPartListScreen(Graphics g, int slot)
    {
        drawTopPanel(g);
        if (slideOffset > 0)
        {
            slideOffset -= 20;
        }
        if (slideOffset < 0)
        {
            slideOffset = 0;
        }
        drawPartList(g, slot);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        drawTextBand(g);
        // The popup's question depends on the slot. An empty slot asks to add. The part already
        // equipped asks to re-equip it and shows its name in a box above. Any other part asks to
        // replace.
        if (popupOpen)
        {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(30, 240, 180, 50);
            g.setColor(16777215);
            String text;
            int textY;
            if (LevelScene.hero[slot + 40] == -1)
            {
                text = newText;
                textY = 244;
            }
            else if (slot * 8 + partCursors[slot][0] == LevelScene.hero[slot + 40])
            {
                g.drawString(sameText, 120, 244, centerAnchor);
                g.setColor(0);
                g.fillRect(30, 240 - lineHeightPx * 2, 180, lineHeightPx * 2);
                g.setColor(16777215);
                g.drawString(GameData.equippedText, 120, 240 - lineHeightPx * 2, centerAnchor);
                text = GameData.item_name[LevelScene.hero[slot + 40]];
                textY = 240 - lineHeightPx;
            }
            else
            {
                text = replaceText;
                textY = 244;
            }
            g.drawString(text, 120, textY, centerAnchor);
            g.setColor(2109030);
            // The chosen label is drawn in yellow, the other in the darker colour.
            if (selection[0] == 0)
            {
                g.setColor(16776960);
            }
            g.drawString(confirmLabels[0], 120 - labelW, lineHeightPx + 240 + 4, centerAnchor);
            g.setColor(2109030);
            if (selection[0] == 1)
            {
                g.setColor(16776960);
            }
            g.drawString(confirmLabels[1], labelW + 120, lineHeightPx + 240 + 4, centerAnchor);
        }
    }

    /**
     * Handles keys in a part list. Without the popup, arrows move the part cursor and load its
     * description. Fire opens the popup when LevelScene.hasNegative(LevelScene.imageCodes) holds
     * and the part is in stock. With the popup open, left and right switch between yes and no, and
     * fire either equips or closes. Returns true only when a part was equipped.
     */
    private boolean handleStageKey(int key, int stageIndex)
    {
        boolean actionTaken = false;
        if (!popupOpen)
        {
            if (key == 4)
            {
                cursorStepNeg(partCursors[stageIndex]);
            }
            if (key == 256)
            {
                stepPositive(partCursors[stageIndex]);
            }
            // Left jumps from the right column (position 4) back to position 0. Right reaches
            // position 4 only in lists of five parts.
            if (key == 16 && partCursors[stageIndex][0] >= 4)
            {
                partCursors[stageIndex][0] -= 4;
            }
            if (key == 64 && partCursors[stageIndex][0] < 4 && partCursors[stageIndex][1] == 4)
            {
                partCursors[stageIndex][0] = 4;
            }
            if (key == 4 || key == 256 || key == 16 || key == 64)
            {
                playSound(1);
                // Each part has its own description, section stageIndex * 8 + 31 + position; slot
                // 2, position 3 loads "50".
                startMarquee(stageIndex * 8 + 31 + partCursors[stageIndex][0]);
            }
            if (key == 32 && LevelScene.hasNegative(LevelScene.imageCodes) && LevelScene.unlockCounts[stageIndex][partCursors[stageIndex][0]][0] > 0)
            {
                popupOpen = true;
                selection[0] = 0;
            }
        }
        else
        {
            if (key == 16)
            {
                cursorStepNeg(selection);
            }
            if (key == 64)
            {
                stepPositive(selection);
            }
            if (key == 32)
            {
                if (selection[0] == 0)
                {
                    // Finds the row of partIdsByType that holds the chosen part's value. The row
                    // is the slot it goes into, and the id is col + row * 8, e.g. row 2, col 3
                    // gives 19.
                    int col = 0;
                    int row = 0;
                    search:
                    for (; row < GameData.partIdsByType.length; row++)
                    {
                        for (col = 0; col < GameData.partIdsByType[row].length; col++)
                        {
                            if (GameData.partIdsByType[row][col] == GameData.partIdsByType[stageIndex][partCursors[stageIndex][0]])
                            {
                                break search;
                            }
                        }
                    }
                    int partId = col + (row << 3);
                    LevelScene.hero[row + 40] = partId;
                    // The part is fitted at full health, partStats[partId][0], and one unit leaves
                    // the stock.
                    LevelScene.hero[row + 48] = GameData.partStats[partId][0];
                    LevelScene.unlockCounts[stageIndex][partCursors[stageIndex][0]][0]--;
                    popupOpen = false;
                    playSound(2);
                    return true;
                }
                popupOpen = false;
            }
        }
        return actionTaken;
    }

    /**
     * Reads one UTF-16LE character, low byte first. If either byte is missing (read returned -1),
     * EOFException ends the caller's parse.
     */
    private static char readChar(DataInputStream stream) throws IOException
    {
        int low = stream.read();
        int high = stream.read();
        if ((low | high) < 0)
        {
            throw new EOFException();
        }
        return (char) ((low << 0) + (high << 8));
    }

    /**
     * Same decoding as readSlot, used here for the unlock mask.
     */
    private static int readIntSlot(RecordStore store, int record) throws RecordStoreException, InvalidRecordIDException
    {
        byte[] data = new byte[store.getRecordSize(record)];
        store.getRecord(record, data, 0);
        int high = data[3] << 12 | data[2] << 8 | data[1] << 4;
        return data[0] | high;
    }

    /**
     * Lists equipped part ids in partTypeOrder order, joined with commas. Direction 8 maps to
     * slot 7 because hero has only slots 40..47. At least one listed slot must hold a part: with
     * none, the list is empty and substring(0, -1) throws.
     */
    private static String buildPartIdList(int[] hero)
    {
        String list = "";
        for (int i = 0; i < 9; i++)
        {
            int slot = GameData.partTypeOrder[i];
            if (slot == 8)
            {
                slot = 7;
            }
            slot += 40;
            int part = hero[slot];
            if (part != -1)
            {
                list = list + part + ",";
            }
        }
        return list.substring(0, list.length() - 1);
    }

    /**
     * Draws the current page of the loaded text at (10, 10) in dark grey.
     */
    private static void drawHeader(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(2236962);
        drawText(g, currentIndex, 10, 10);
    }

    /**
     * Draws the open slot's parts in up to two columns of four, 120 px apart and shifted by
     * slideOffset. Each row shows the part icon, then the slot icon (slot 3's fourth part uses a
     * fixed 13×13 frame instead), then the part's stock as two digits.
     */
    private void drawPartList(Graphics g, int slot)
    {
        g.setClip(0, 160, 240, 160);
        g.setColor(9014);
        g.fillRect(0, 160, 240, 160);
        for (int part = 0; part < partCursors[slot][1] + 1; part++)
        {
            int style = part == partCursors[slot][0] ? 0 : 3;
            drawBar(images[9], spriteRectsA, slideOffset + part / 4 * 120, part % 4 * (spriteRectsA[0][3] + 1) + 179, 120, style);
            short[] partRect = partRects[slot * 9 + part + 1];
            drawFrameDirect(images[8], partRect[0], partRect[1], partRect[2], partRect[3],
                    slideOffset + 5 + part / 4 * 120, part % 4 * (spriteRectsA[0][3] + 1) + 179 + 5, 0);
            if (slot == 3 && part == 3)
            {
                drawFrameDirect(images[8], 25, 38, 13, 13, slideOffset + 5 + part / 4 * 120 + partRect[2],
                        part % 4 * (spriteRectsA[0][3] + 1) + 179 + 5, 0);
            }
            else
            {
                drawFrameDirect(images[8], partRects[slot * 9][0], partRects[slot * 9][1], partRects[slot * 9][2], partRects[slot * 9][3],
                        slideOffset + 5 + part / 4 * 120 + partRect[2], part % 4 * (spriteRectsA[0][3] + 1) + 179 + 5, 0);
            }
            int count = 0;
            // stageLevels[slot][1] + 1 is 8, so this picks the part's own entry. Its values are
            // summed, which gives the stock when each entry holds a single count.
            for (int i = 0; i < LevelScene.unlockCounts[slot][part % (stageLevels[slot][1] + 1)].length; i++)
            {
                count = LevelScene.unlockCounts[slot][part % (stageLevels[slot][1] + 1)][i] + count;
            }
            if (count >= 0)
            {
                drawFrameDirect(images[9], spriteRectsA[count / 10 + 18][0], spriteRectsA[count / 10 + 18][1], spriteRectsA[count / 10 + 18][2], spriteRectsA[count / 10 + 18][3],
                        slideOffset + part / 4 * 120 + 70 + 20, part % 4 * (spriteRectsA[0][3] + 1) + 179 + 7, 0);
                drawFrameDirect(images[9], spriteRectsA[count % 10 + 18][0], spriteRectsA[count % 10 + 18][1], spriteRectsA[count % 10 + 18][2], spriteRectsA[count % 10 + 18][3],
                        slideOffset + part / 4 * 120 + 78 + 20, part % 4 * (spriteRectsA[0][3] + 1) + 179 + 7, 0);
            }
        }
    }

    // Moves a scrolling cursor {top, last, selected, visible} up.
    private static void scrollCursorUp(byte[] cursor, boolean wrap)
    {
        int index = 0;
        int value;
        // At the first row without wrap, nothing changes. With wrap, the last row is selected and
        // the window scrolls to show it: {0, 15, 0, 10} becomes {6, 15, 15, 10}.
        if (cursor[2] - 1 < 0)
        {
            if (!wrap)
            {
                return;
            }
            cursor[2] = cursor[1];
            value = cursor[2] - cursor[3] + 1;
            index = 0;
        }
        else
        {
            // Moving above the window's top moves both selection and top up one: {3, 15, 3, 10}
            // gives {2, 15, 2, 10}. Otherwise only the selection moves.
            if (cursor[2] - 1 < cursor[0])
            {
                cursor[2]--;
            }
            else
            {
                index = 2;
            }
            value = cursor[index] - 1;
        }
        cursor[index] = (byte) value;
    }

    private int readSlotValue(RecordStore store, int record) throws RecordStoreException, InvalidRecordIDException
    {
        return readSlot(store, record);
    }

    /**
     * Clears the current displayable of the MIDlet's Display.
     */
    public static void releaseDisplay()
    {
        Display.getDisplay(GTSMIDlet.instance).setCurrent((Displayable) null);
    }

    /**
     * Draws the pause box over the game. Without the confirm box, it shows the four items from
     * spriteRectsK[menuBase..menuBase + 3], the sound on/off icon beside item 2 and the cursor
     * beside the chosen item. Rows are 1.5 line heights apart from y 88: 88, 106, 124 and 142 for
     * a 12 px font. With the confirm box open, it shows the loaded text and a yes/no choice.
     */
    private void drawMenu(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(30, 40, 180, 240);
        g.setColor(31662);
        g.drawRect(31, 41, 177, 237);
        g.setColor(16777215);
        if (!confirmOpen)
        {
            for (int i = 0; i < menuItems.length; i++)
            {
                short[] rect = spriteRectsK[menuBase + i];
                int x;
                if (i != 2)
                {
                    x = (240 - rect[2]) >> 1;
                }
                else
                {
                    x = ((240 - rect[2]) >> 1) - 10;
                }
                drawFrameDirect(images[7], rect[0], rect[1], rect[2], rect[3], x, lineHeightPx * 3 / 2 * i + 80 + 8, 0);
            }
            int soundIcon = soundOn ? 30 : 31;
            drawFrameDirect(images[7], spriteRectsK[soundIcon][0], spriteRectsK[soundIcon][1], spriteRectsK[soundIcon][2], spriteRectsK[soundIcon][3],
                    ((240 - spriteRectsK[soundIcon][2]) >> 1) + 15, lineHeightPx * 3 / 2 * 2 + 80 + 8, 0);
            drawFrameDirect(images[7], spriteRectsK[menuBase + 6][0], spriteRectsK[menuBase + 6][1], spriteRectsK[menuBase + 6][2], spriteRectsK[menuBase + 6][3],
                    ((240 - spriteRectsK[menuBase + 6][2]) >> 1) - 30, subCursor[0] * (lineHeightPx * 3 / 2) + 80 + 8, 0);
            return;
        }
        g.setClip(0, 0, 240, 320);
        drawText(g, 1, 34, 44);
        g.setClip(0, 0, 240, 320);
        // Both labels are drawn in white, then the chosen one again in yellow on top.
        g.drawString(yesNo[0], 120 - (labelW << 1), 280 - lineHeightPx, centerAnchor);
        g.drawString(yesNo[1], (labelW << 1) + 120, 280 - lineHeightPx, centerAnchor);
        g.setColor(16776960);
        if (confirmState[0] == 0)
        {
            g.drawString(yesNo[0], 120 - (labelW << 1), 280 - lineHeightPx, centerAnchor);
        }
        else
        {
            g.drawString(yesNo[1], (labelW << 1) + 120, 280 - lineHeightPx, centerAnchor);
        }
    }

    /**
     * Fills the whole 240×320 screen with one colour.
     */
    private void fillScreen(Graphics g, int color)
    {
        fillBlock(g, color, 0, 0, 240, 320);
    }

    // Moves a scrolling cursor {top, last, selected, visible} down.
    private static void scrollCursorDown(byte[] cursor, boolean wrap)
    {
        int index = 2;
        byte value = 0;
        // Past the last row without wrap, nothing changes. With wrap, top and selection both
        // return to 0.
        if (cursor[2] + 1 > cursor[1])
        {
            if (!wrap)
            {
                return;
            }
            cursor[0] = 0;
        }
        else
        {
            // When the next row would fall below the window, the window moves with it: {0, 15, 9,
            // 10} gives {1, 15, 10, 10}.
            if (cursor[2] + 1 - cursor[0] >= cursor[3])
            {
                cursor[2]++;
                index = 0;
            }
            value = (byte) (cursor[index] + 1);
        }
        cursor[index] = value;
    }

    /**
     * Advances frameCounter and adds effects at the sprite's centre. Smoke is added every fourth
     * frame, 20 px higher and jittered by up to 19 px each way. One explosion is added on frame
     * 30. The scroll offsets are passed negated.
     */
    private void addSmokeAndBlast(int[] sprite)
    {
        frameCounter++;
        if (frameCounter % 4 == 0)
        {
            stageView.addEffect(LevelScene.centerX(sprite) + random.nextInt() % 20, LevelScene.centerY(sprite) - 20 + random.nextInt() % 20,
                    LevelScene.firstAnim, 0, LevelScene.spriteSmoke, -TileMap.scrollX, -TileMap.scrollY);
        }
        if (frameCounter == 30)
        {
            stageView.addEffect(LevelScene.centerX(sprite), LevelScene.centerY(sprite), 0, 0, LevelScene.spriteExplosion, -TileMap.scrollX, -TileMap.scrollY);
        }
    }

    /**
     * percent = health * 100 / max health, so the part's partStats[part][0] must not be 0.
     * Example: 20 of 50 is 40%, which gives level 0. 30% or less gives 1, 70% or more gives 2, and
     * only levels 0 and 1 draw an icon.
     */
    private static boolean drawDamageIcon(int x, int y, int slot)
    {
        boolean result = false;
        int part = LevelScene.hero[slot + 40];
        int health = LevelScene.hero[slot + 40 + 8];
        if (part != -1)
        {
            int percent = health * 100 / GameData.partStats[part][0];
            int level = 30 < percent && percent < 70 ? 0 : 1;
            if (percent >= 70)
            {
                level = 2;
            }
            if (level < 2)
            {
                drawFrameDirect(images[9], spriteRectsA[level + 33][0], spriteRectsA[level + 33][1], spriteRectsA[level + 33][2], spriteRectsA[level + 33][3], x + 15, y + 5, 0);
            }
            // The result is true exactly when the slot has a part above 30% health.
            if (level == 0 || level == 2)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Name screen of state 6: the hero at (120, 95), a bar below it, and eight boxes 26 px apart,
     * one per name position, each filled position showing its large letter frame.
     */
    private void drawStageIntro(Graphics g)
    {
        LevelScene.drawSpriteSlots(g, LevelScene.hero, 120, 95);
        int top = spriteRectsA[0][3] + 80;
        drawBar(images[9], spriteRectsA, 10, top, 220, 28);
        g.setClip(0, 0, 240, 320);
        cooldownA = (byte) (++cooldownA % 8);
        for (int i = 0; i < 8; i++)
        {
            g.setColor(613001);
            g.fillRect(i * 26 + 17, top + 5, 24, spriteRectsA[30][3] - 10);
        }
        for (int i = 0; i < 8; i++)
        {
            if (nameBuffer[i] < 26)
            {
                drawFrameDirect(images[letterImage], letterRects[nameBuffer[i]][0], letterRects[nameBuffer[i]][1], letterRects[nameBuffer[i]][2], letterRects[nameBuffer[i]][3],
                        i * 26 + 19 + 5, top + 10, 0);
            }
        }
    }

    /**
     * Down or right moves a scrolling cursor down; up or left moves it up.
     */
    private void handleCursorKey(byte[] cursor, boolean wrap)
    {
        if (newKeys == 256 || newKeys == 64)
        {
            scrollCursorDown(cursor, wrap);
        }
        if (newKeys == 4 || newKeys == 16)
        {
            scrollCursorUp(cursor, wrap);
        }
    }

    /**
     * Decodes four bytes per value as readSlot does. A value of 65535, all four parts at 15, comes
     * back as -1, the empty-slot marker. A 64-byte record gives 16 values.
     */
    private static int[] readIntArray(RecordStore store, int record) throws RecordStoreException, InvalidRecordIDException
    {
        byte[] data = new byte[store.getRecordSize(record)];
        int[] values = new int[data.length >> 2];
        store.getRecord(record, data, 0);
        for (int i = 0; i < values.length; i++)
        {
            values[i] = data[(i << 2) + 3] << 12 | data[(i << 2) + 2] << 8 | data[(i << 2) + 1] << 4 | data[i << 2];
            if (values[i] == 65535)
            {
                values[i] = -1;
            }
        }
        return values;
    }

    /**
     * Upper panel shared by the slot and part lists. It shows power icons, the hero, the player's
     * name in small letters, and an eight-slot grid on the right with part icons and damage marks.
     */
    private void drawTopPanel(Graphics g)
    {
        fillScreen(g, 2128300);
        fillBlock(g, 0, 8, 4, 105, 80);
        int total = 0;
        for (int i = 0; i < 8; i++)
        {
            total = LevelScene.hero[i + 40] != -1 ? GameData.partStats[LevelScene.hero[i + 40]][8] + total : total;
        }
        // One icon per full 10 points of the equipped parts' partStats[..][8] total. Example: 37
        // draws 3.
        for (int i = 0; i < total / 10; i++)
        {
            drawFrameDirect(images[9], spriteRectsA[37][0], spriteRectsA[37][1], spriteRectsA[37][2], spriteRectsA[37][3], (spriteRectsA[37][2] + 2) * i + 8, 4, 0);
        }
        if (gameState != 3 && gameState != 11 && gameState != 30 && gameState != 32)
        {
            // Outside the four slot-list states, the hero drawing also marks the open slot and its
            // highlighted part.
            LevelScene.drawSlotsWithSelection(g, LevelScene.hero, 60, 65, stageCursor, partCursors[stageCursor][0]);
        }
        else
        {
            LevelScene.drawSpriteSlots(g, LevelScene.hero, 60, 65);
        }
        for (int i = 0; i < 8; i++)
        {
            if (nameBuffer[i] < 26)
            {
                // Letters are spaced by the width of the first name letter's frame plus 2 px.
                drawFrameDirect(images[letterImage], letterRects[nameBuffer[i] + 26][0], letterRects[nameBuffer[i] + 26][1], letterRects[nameBuffer[i] + 26][2], letterRects[nameBuffer[i] + 26][3],
                        (letterRects[nameBuffer[0] + 26][2] + 2) * i + 35, 70, 0);
            }
        }
        for (int i = 0; i < 8; i++)
        {
            drawnFlag = false;
            drawFrameDirect(images[9], spriteRectsA[35][0], spriteRectsA[35][1], spriteRectsA[35][2], spriteRectsA[35][3], i / 4 * (spriteRectsA[36][2] + 10) + 150,
                    i % 4 * (spriteRectsA[36][2] + 1) + 0, 0);
            if (LevelScene.hero[i + 40] >= 0)
            {
                int row = 0;
                // The row of partIdsByType holding the equipped part selects the slot's icon
                // (spriteRectsA[row + 6]).
                search:
                for (; row < GameData.partIdsByType.length; row++)
                {
                    for (int col = 0; col < GameData.partIdsByType[row].length; col++)
                    {
                        if (GameData.partIdsByType[row][col] == LevelScene.hero[i + 40])
                        {
                            break search;
                        }
                    }
                }
                // The cursor frame goes under the icon when the slot is equipped. For an empty
                // slot it is drawn after the background, and drawnFlag tracks which case applied.
                if (cursorState[0] == i)
                {
                    drawFrameDirect(images[9], spriteRectsA[36][0], spriteRectsA[36][1], spriteRectsA[36][2], spriteRectsA[36][3], i / 4 * (spriteRectsA[36][2] + 10) + 150,
                            i % 4 * (spriteRectsA[36][3] + 1) + 0, 0);
                    drawnFlag = true;
                }
                drawFrameDirect(images[9], spriteRectsA[row + 6][0], spriteRectsA[row + 6][1], spriteRectsA[row + 6][2], spriteRectsA[row + 6][3],
                        i / 4 * (spriteRectsA[36][2] + 10) + 153 + GameData.extraLevels[i], i % 4 * (spriteRectsA[36][2] + 1) + 0 + GameData.levelSteps[i], 0);
                drawDamageIcon(i / 4 * (spriteRectsA[7][2] << 1) + 149, i % 4 * spriteRectsA[7][3] + 0, i);
            }
            if (!drawnFlag && cursorState[0] == i)
            {
                drawFrameDirect(images[9], spriteRectsA[36][0], spriteRectsA[36][1], spriteRectsA[36][2], spriteRectsA[36][3], i / 4 * (spriteRectsA[36][2] + 10) + 150,
                        i % 4 * (spriteRectsA[36][3] + 1) + 0, 0);
            }
        }
    }

    private int[] readSlotCounts(RecordStore store, int record) throws RecordStoreException, InvalidRecordIDException
    {
        return readIntArray(store, record);
    }

    /**
     * Slot list screen. slideOffset slides from -240 back to 0 by 20 px per frame.
     */
    private void drawSlotListScreen(Graphics g)
    {
        drawTopPanel(g);
        if (slideOffset < 0)
        {
            slideOffset += 20;
        }
        if (slideOffset > 0)
        {
            slideOffset = 0;
        }
        g.setClip(0, 0, 240, 320);
        drawSlotList(g, 1);
        drawTextBand(g);
    }

    private int[] readSlotLevels(RecordStore store, int record) throws RecordStoreException, InvalidRecordIDException
    {
        return readIntArray(store, record);
    }

    /**
     * Draws a band ending just above y 160, lineHeightPx + 5 high, framed by two 1-px lines above
     * and two below in palette colours. Inside it, the current page of the text is drawn in white.
     * The slot and part lists show their marquee descriptions here.
     */
    private static void drawTextBand(Graphics g)
    {
        int bandHeight = lineHeightPx + 5;
        int top = 160 - bandHeight;
        g.setClip(0, 0, 240, 320);
        g.setColor(palette[0]);
        g.fillRect(0, top - 2, 240, 1);
        g.setColor(palette[1]);
        g.fillRect(0, top - 1, 240, 1);
        g.setColor(palette[2]);
        g.fillRect(0, top, 240, bandHeight);
        g.setColor(palette[3]);
        g.fillRect(0, top + bandHeight, 240, 1);
        g.setColor(palette[4]);
        g.fillRect(0, bandHeight + top + 1, 240, 1);
        g.setColor(16777215);
        drawText(g, currentIndex, 0, top + 5);
    }

    /**
     * Rebuilds the 8 × 8 unlock counts from record 7, one byte per cell at index slot * 8 + part.
     * This matches how writeSave writes them.
     */
    private static byte[][][] readUnlockCounts(RecordStore store, int record) throws RecordStoreException, InvalidRecordIDException
    {
        byte[] data = new byte[store.getRecordSize(record)];
        byte[][][] grid = new byte[8][8][1];
        store.getRecord(record, data, 0);
        for (int i = 0; i < 8; i++)
        {
            for (int part = 0; part < 8; part++)
            {
                grid[i][part][0] = data[part + 0 + i * 8];
            }
        }
        return grid;
    }

    /**
     * lineStep adds 3 px of spacing to the font height.
     */
    private static void setLineMetrics(int fontHeight, int mode)
    {
        lineStep = fontHeight + 3;
        wrapMode = mode;
    }

    /**
     * Starts the 7-frame highlight of the up arrow on key 4 or of the down arrow on key 256.
     */
    private void updateCooldown(int key)
    {
        if (key == 4)
        {
            cooldownA = 7;
        }
        if (key == 256)
        {
            cooldownB = 7;
        }
    }

    /**
     * Advances {selected, last} and wraps past last to 0: {1, 1} becomes {0, 1}.
     */
    private static void stepPositive(byte[] cursor)
    {
        if (++cursor[0] > cursor[1])
        {
            cursor[0] = 0;
        }
    }

    /**
     * Draws the up-arrow frame at x 114, ending 2 px above y. The text screens use it when a
     * previous page exists.
     */
    private static void drawCursorAt(int y)
    {
        drawFrameDirect(images[9], spriteRectsA[14][0], spriteRectsA[14][1], spriteRectsA[14][2], spriteRectsA[14][3], 114, y - spriteRectsA[14][3] - 2, 0);
    }

    /**
     * Steps back and wraps below 0 to last: {0, 4} becomes {4, 4}.
     */
    private static void cursorStepNeg(byte[] cursor)
    {
        if (--cursor[0] < 0)
        {
            cursor[0] = cursor[1];
        }
    }

    /**
     * Loads "/name.png" from the resources, or returns null when creation fails, e.g. for a
     * missing file.
     */
    public static final Image loadImage(String name)
    {
        Image image = null;
        try
        {
            image = Image.createImage("/" + name + ".png");
        }
        catch (Exception e)
        {
        }
        return image;
    }

    /**
     * Up and down move the stage list without wrapping.
     */
    private void handleStageSelectKey(int key)
    {
        if (key == 4)
        {
            scrollCursorUp(selectBytes, false);
        }
        if (key == 256)
        {
            scrollCursorDown(selectBytes, false);
        }
    }

    /**
     * Like handleCursorKey, but for plain {selected, last} pairs that wrap at both ends.
     */
    private void handleCursorKey2(byte[] cursor)
    {
        if (newKeys == 256 || newKeys == 64)
        {
            stepPositive(cursor);
        }
        if (newKeys == 4 || newKeys == 16)
        {
            cursorStepNeg(cursor);
        }
    }

    /**
     * Key 4096 opens the name dialog.
     */
    private void handleNameInputKey(int key)
    {
        if (key == 4096)
        {
            startNameInput();
        }
    }

    /**
     * Moves the slot cursor. Up and down step through 0..7 with wrap, and left and right jump by 4
     * between the columns (slots 0..3 left, 4..7 right). Any arrow plays sound 1 and loads the
     * slot's description, section cursor + 101.
     */
    private void handleSlotListKey(int key)
    {
        if (key == 4)
        {
            cursorStepNeg(cursorState);
        }
        if (key == 256)
        {
            stepPositive(cursorState);
        }
        if (key == 16 && cursorState[0] >= 4)
        {
            cursorState[0] -= 4;
        }
        if (key == 64 && cursorState[0] < 4)
        {
            cursorState[0] += 4;
        }
        if (key == 4 || key == 256 || key == 16 || key == 64)
        {
            playSound(1);
            startMarquee(cursorState[0] + 100 + 1);
        }
    }

    /**
     * Acts only for id 0 with sound on. If sound 0 is already set up, it plays the existing Sound
     * again. Otherwise it stops everything and builds a new Sound from soundBuffer with gain 190.
     * Errors are swallowed.
     */
    private void playSound(int soundId)
    {
        try
        {
            if (soundId == 0 && soundOn)
            {
                if (currentSound == soundId && (sound != null || musicPlayer != null))
                {
                    sound.play(0);
                }
                else
                {
                    stopSounds(true);
                    currentSound = soundId;
                    switch (soundId)
                    {
                        case 0:
                            sound = new Sound(soundBuffer, 1);
                            sound.setGain(190);
                            break;
                        default:
                            break;
                    }
                    if (sound != null && soundId == 0)
                    {
                        sound.play(0);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Turns key codes into single bits. The negative FullCanvas arrow and select codes, their
     * positive twins and the digits 2, 8, 4, 6 and 5 give 4 up, 256 down, 16 left, 64 right and 32
     * fire. -6 and 6 give 4096, -7 and 7 give 8192, '*' gives 1024 and '#' 2048. Digits 0, 1, 3, 7
     * and 9 give 1, 2, 8, 128 and 512, and anything else gives 0.
     */
    private static int mapKeyCode(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case 7:
                return 8192;
            case -6:
            case 6:
                return 4096;
            case -5:
            case 5:
            case 53:
                return 32;
            case -4:
            case 4:
            case 54:
                return 64;
            case -3:
            case 3:
            case 52:
                return 16;
            case -2:
            case 2:
            case 56:
                return 256;
            case -1:
            case 1:
            case 50:
                return 4;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 1;
            case 49:
                return 2;
            case 51:
                return 8;
            case 55:
                return 128;
            case 57:
                return 512;
            default:
                break;
        }
        return 0;
    }

    /**
     * Sets the starting stock for a new game: one each of the first two parts of slots 0 and 1,
     * and two of slot 2's first part. It also clears the seen flags and resets menuPhase and the
     * intro, hint and tutorial flags.
     */
    private void resetProgress()
    {
        LevelScene.unlockCounts[0][0][0] = 1;
        LevelScene.unlockCounts[1][0][0] = 1;
        LevelScene.unlockCounts[2][0][0] = 2;
        LevelScene.unlockCounts[0][1][0] = 1;
        LevelScene.unlockCounts[1][1][0] = 1;
        LevelScene.unlockCounts[2][1][0] = 0;
        for (int i = 0; i < LevelScene.chapterSeen.length; i++)
        {
            LevelScene.chapterSeen[i] = false;
            LevelScene.itemSeen[i] = false;
        }
        menuPhase = 0;
        startFlag = true;
        firstPass = true;
        newGame = true;
        LevelScene.warningShown = false;
        LevelScene.hintShown = false;
        LevelScene.tutorialDone = false;
    }

    /**
     * Returns a fresh table of {x, y, width, height} frames for sets 0 and 2 to 8, and null for
     * any other set.
     */
    public static short[][] createRects(int set)
    {
        short[][] rects;
        if (set == 2)
        {
            rects = new short[][]
            {
                {0, 0, 52, 26}, {0, 26, 52, 26}, {0, 52, 52, 26}, {0, 78, 52, 26},
                {0, 104, 52, 26}, {0, 130, 52, 26}, {102, 104, 52, 26}, {102, 135, 52, 26},
                {102, 135, 52, 26}, {102, 135, 52, 26}, {43, 155, 7, 5}, {51, 131, 52, 30},
                {50, 104, 52, 26}, {50, 46, 104, 58}
            };
        }
        else if (set == 0)
        {
            rects = new short[][]
            {
                {0, 0, 35, 33}, {35, 0, 30, 38}, {65, 8, 48, 40}, {0, 48, 46, 49},
                {47, 48, 21, 54}, {69, 48, 19, 29}, {88, 48, 17, 17}, {114, 0, 33, 86}
            };
        }
        else if (set == 3)
        {
            rects = new short[][]
            {
                {43, 0, 90, 27}, {45, 57, 25, 74}, {0, 0, 42, 65}, {0, 0, 42, 65},
                {21, 67, 21, 64}, {21, 67, 21, 64}, {47, 32, 91, 21}, {0, 71, 20, 28},
                {77, 124, 95, 65}, {78, 56, 95, 65}
            };
        }
        else if (set == 4)
        {
            rects = new short[][]
            {
                {0, 71, 29, 17}, {0, 88, 29, 15}, {30, 72, 29, 15}, {30, 120, 43, 15},
                {30, 88, 29, 15}, {30, 104, 29, 15}, {0, 104, 30, 15}, {0, 120, 29, 16},
                {56, 3, 14, 11}, {36, 0, 19, 18}, {71, 2, 15, 12}, {69, 22, 16, 12},
                {35, 22, 8, 14}, {60, 22, 9, 14}, {45, 22, 14, 15}, {85, 21, 15, 13},
                {0, 45, 8, 12}, {9, 45, 6, 12}, {16, 45, 8, 12}, {25, 45, 8, 12},
                {34, 45, 9, 12}, {44, 45, 9, 12}, {54, 45, 9, 12}, {64, 45, 9, 12},
                {74, 45, 9, 12}, {84, 45, 9, 12}, {0, 58, 8, 13}, {9, 58, 6, 12},
                {16, 58, 8, 12}, {25, 58, 8, 13}, {34, 58, 9, 12}, {44, 58, 9, 12},
                {54, 58, 9, 12}, {64, 58, 9, 12}, {74, 58, 9, 12}, {84, 58, 9, 12},
                {0, 0, 10, 21}, {12, 0, 10, 21}, {24, 0, 10, 21}, {0, 23, 10, 21},
                {12, 23, 10, 21}, {24, 23, 10, 21}
            };
        }
        else if (set == 5)
        {
            rects = new short[][]
            {
                {0, 0, 48, 12}, {7, 12, 31, 13}, {0, 25, 48, 13}, {0, 38, 48, 13},
                {0, 51, 24, 13}, {0, 64, 24, 13}, {0, 77, 23, 13}, {0, 90, 24, 13},
                {0, 103, 48, 13}, {0, 117, 48, 13}, {9, 131, 30, 13}, {0, 144, 48, 13},
                {0, 157, 48, 13}, {1, 170, 23, 13}, {24, 170, 24, 13}, {0, 157, 24, 13},
                {0, 170, 24, 13}, {24, 157, 24, 13}, {0, 157, 24, 13}, {0, 170, 24, 13},
                {0, 144, 24, 13}, {0, 196, 24, 13}, {0, 170, 24, 13}, {0, 196, 24, 13},
                {0, 183, 48, 13}, {0, 170, 24, 13}, {7, 12, 32, 13}, {0, 183, 48, 13},
                {25, 38, 23, 13}, {0, 210, 36, 12}, {24, 52, 12, 12}, {36, 52, 12, 12},
                {26, 197, 8, 13}, {25, 64, 23, 13}, {0, 90, 24, 13}, {0, 103, 48, 13},
                {0, 117, 48, 13}, {0, 158, 37, 12}, {9, 131, 31, 13}, {25, 65, 23, 12},
                {24, 91, 24, 12}, {24, 78, 24, 12}
            };
        }
        else if (set == 6)
        {
            rects = new short[][]
            {
                {0, 0, 10, 21}, {12, 0, 10, 21}, {24, 0, 10, 21}, {0, 23, 10, 21},
                {12, 23, 10, 21}, {24, 23, 10, 21}, {56, 0, 14, 14}, {37, 0, 17, 18},
                {70, 0, 15, 14}, {69, 22, 16, 14}, {35, 22, 8, 14}, {60, 22, 8, 14},
                {45, 22, 14, 14}, {85, 21, 14, 13}, {0, 45, 16, 9}, {0, 55, 16, 9},
                {17, 45, 16, 9}, {17, 55, 16, 9}, {34, 45, 6, 9}, {40, 45, 4, 9},
                {45, 45, 6, 9}, {52, 45, 6, 9}, {59, 45, 6, 9}, {66, 45, 6, 9},
                {73, 45, 6, 9}, {80, 45, 6, 9}, {87, 45, 6, 9}, {94, 45, 6, 9},
                {0, 65, 10, 37}, {12, 65, 10, 37}, {24, 65, 10, 37}, {35, 65, 9, 9},
                {45, 65, 9, 9}, {55, 65, 7, 8}, {63, 65, 7, 8}, {35, 75, 19, 19},
                {55, 75, 21, 21}, {70, 64, 7, 5}, {87, 75, 9, 9}, {77, 75, 9, 9},
                {87, 65, 9, 9}, {35, 104, 47, 18}, {35, 97, 39, 7}, {35, 39, 4, 5},
                {39, 39, 3, 5}, {43, 39, 4, 5}, {48, 39, 4, 5}, {53, 39, 4, 5},
                {58, 39, 4, 5}, {63, 39, 4, 5}, {68, 39, 4, 5}, {73, 39, 4, 5},
                {78, 39, 4, 5}, {87, 75, 9, 9}, {77, 75, 9, 9}, {87, 65, 9, 9},
                {76, 84, 12, 13}, {88, 97, 12, 13}, {88, 84, 12, 13}, {20, 103, 12, 13},
                {86, 3, 12, 13}, {0, 103, 9, 9}, {10, 103, 9, 9}, {76, 96, 10, 11}
            };
        }
        else if (set == 7)
        {
            rects = new short[][]
            {
                {77, 0, 25, 12}, {103, 0, 25, 12}, {129, 0, 25, 12}, {146, 26, 7, 8},
                {146, 26, 7, 8}, {146, 26, 7, 8}, {146, 26, 7, 8}, {146, 26, 7, 8},
                {146, 26, 7, 8}, {0, 0, 25, 12}, {27, 0, 24, 12}, {52, 0, 24, 12},
                {128, 0, 26, 12}, {103, 0, 25, 12}, {143, 29, 13, 12}, {143, 29, 13, 12},
                {143, 29, 13, 12}, {143, 29, 13, 12}, {0, 26, 25, 12}, {51, 12, 25, 13},
                {26, 25, 25, 13}, {51, 25, 26, 13}, {77, 25, 39, 13}, {116, 25, 26, 13},
                {116, 25, 26, 13}, {144, 37, 5, 8}, {141, 42, 5, 2}, {0, 38, 38, 13},
                {38, 38, 24, 13}, {26, 25, 25, 13}, {51, 25, 26, 13}, {77, 25, 39, 13},
                {116, 25, 26, 13}, {116, 25, 26, 13}, {141, 38, 7, 5}, {143, 46, 7, 6},
                {0, 51, 25, 13}, {25, 51, 25, 13}, {25, 25, 26, 13}, {52, 25, 25, 13},
                {78, 25, 38, 13}, {117, 25, 25, 13}, {116, 25, 26, 13}, {146, 28, 7, 11},
                {141, 39, 7, 10}, {0, 12, 25, 13}, {25, 51, 25, 13}, {25, 25, 26, 13},
                {51, 25, 26, 13}, {77, 25, 39, 13}, {116, 25, 26, 13}, {116, 25, 26, 13},
                {141, 39, 6, 3}, {146, 30, 6, 11}, {114, 38, 26, 13}, {88, 38, 26, 13},
                {25, 25, 26, 13}, {51, 25, 26, 13}, {77, 25, 39, 13}, {116, 25, 26, 13},
                {141, 38, 10, 12}, {142, 40, 10, 5}, {142, 40, 10, 6}, {102, 12, 26, 13},
                {128, 51, 26, 13}, {128, 12, 25, 13}, {145, 41, 6, 7}, {145, 35, 6, 7},
                {145, 37, 6, 11}, {145, 28, 6, 2}, {144, 38, 6, 2}, {147, 31, 6, 8}
            };
        }
        else if (set == 8)
        {
            rects = new short[][]
            {
                {0, 0, 10, 11}, {10, 0, 7, 11}, {18, 0, 8, 11}, {27, 0, 8, 11},
                {36, 0, 7, 11}, {44, 0, 7, 11}, {52, 0, 9, 11}, {62, 0, 7, 11},
                {70, 0, 3, 11}, {74, 0, 5, 11}, {80, 0, 8, 12}, {89, 0, 7, 11},
                {97, 0, 9, 11}, {107, 0, 7, 11}, {0, 12, 9, 11}, {9, 12, 8, 11},
                {18, 12, 9, 11}, {28, 12, 8, 11}, {37, 12, 7, 11}, {45, 12, 7, 11},
                {53, 12, 7, 11}, {61, 12, 9, 11}, {71, 12, 13, 11}, {85, 12, 8, 11},
                {94, 12, 9, 11}, {104, 12, 8, 11}, {0, 23, 4, 5}, {5, 23, 4, 5},
                {10, 23, 4, 5}, {15, 23, 4, 5}, {20, 23, 4, 5}, {25, 23, 4, 5},
                {30, 23, 4, 5}, {35, 23, 4, 5}, {118, 17, 5, 5}, {42, 23, 4, 5},
                {47, 23, 4, 5}, {52, 23, 4, 5}, {57, 23, 5, 5}, {63, 23, 5, 5},
                {69, 23, 4, 5}, {74, 23, 4, 5}, {79, 23, 5, 6}, {85, 23, 4, 5},
                {90, 23, 4, 5}, {95, 23, 5, 5}, {101, 23, 4, 5}, {106, 23, 5, 5},
                {112, 23, 5, 5}, {118, 23, 5, 5}, {124, 23, 5, 5}, {130, 23, 4, 5}
            };
        }
        else
        {
            rects = null;
        }
        return rects;
    }

    /**
     * Clears 64 entries of LevelScene.chapterSeen and itemSeen, so both arrays need at least 64
     * entries.
     */
    private static void clearStageFlags()
    {
        for (int i = 0; i < 64; i++)
        {
            LevelScene.chapterSeen[i] = false;
            LevelScene.itemSeen[i] = false;
        }
    }

    /**
     * Always selects wrap mode 0, cutting lines by width.
     */
    private static void setLineLimits(int fontHeight)
    {
        setLineMetrics(fontHeight, 0);
    }

    /**
     * Runs when the canvas leaves the screen. Key state is dropped and gameplay (9) becomes the
     * pause menu (10). Unless waitingResult is set, the state then moves up by 250 into the paused
     * range, so 9 becomes 10 and then 260. Sound stops, but currentSound is kept.
     */
    @Override
    public final void hideNotify()
    {
        lastKeys = 0;
        keysDown = 0;
        newKeys = 0;
        if (gameState == 9)
        {
            gameState = 10;
        }
        if (!waitingResult && gameState < 100)
        {
            gameState += 250;
        }
        stopSounds(false);
    }

    /**
     * Back on screen: waitingResult is cleared, so a later hide shifts the state again.
     */
    @Override
    public final void showNotify()
    {
        waitingResult = false;
    }

    /**
     * Handles the name dialog. OK with a valid name refills nameBuffer: every position is set to
     * 26, then each character is stored as its letter index, so "AB" gives {0, 1, 26, 26, 26, 26,
     * 26, 26}. OK and cancel both return to this canvas and set resultPending; other commands are
     * ignored.
     */
    @Override
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
        {
            if (!validateName())
            {
                return;
            }
            nameString = nameField.getString();
            for (int i = 0; i < nameBuffer.length; i++)
            {
                nameBuffer[i] = 26;
            }
            for (int i = 0; i < nameString.length(); i++)
            {
                char ch = nameString.charAt(i);
                // Compares the character with each letter; validateName has already ensured it is
                // one of them.
                for (int letter = 0; letter < 26; letter++, letter = (byte) letter)
                {
                    if (ch == letters[letter])
                    {
                        nameBuffer[i] = (byte) letter;
                    }
                }
            }
        }
        else if (command != cancelCommand)
        {
            return;
        }
        appManager.setCurrent((Displayable) this);
        resultPending = true;
        nameDialog = null;
    }

    /**
     * Does a whole frame. It samples the keys and draws the screen for gameState, then runs that
     * state's input and logic. After that it draws the paused screen if needed, performs a pending
     * save and finishes the key bookkeeping. paused keeps the body from running before run has
     * started.
     */
    @Override
    public final void paint(Graphics g)
    {
        if (!paused)
        {
            paused = true;
            // A key counts as new only on the first frame it is seen down.
            newKeys = ~lastKeys & keysDown;
            lastKeys = keysDown;
            GameCanvas.graphics = g;
            directGraphics = DirectUtils.getDirectGraphics(GameCanvas.graphics);
            GameCanvas.graphics.setFont(font);
            switch (gameState)
            {
                // -1: progress bar that reads slideOffset as a percentage; 50 fills 78 of its 157
                // px.
                case -1:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(9809094);
                    g.drawRect(41, 256, 157, 12);
                    g.setColor(5924496);
                    g.fillRect(42, 257, slideOffset * 157 / 100, 11);
                    break;
                // 0: splash. Frames 0..14 show images[0], and frames 15..30 show images[1] with
                // images[3]. Frame 30 starts sound 0, and later frames show the title with a
                // prompt drawn while animFrame % 20 > 10.
                case 0:
                    fillScreen(g, 16777215);
                    if (animFrame < 15)
                    {
                        drawFrameDirect(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), (240 - images[0].getWidth()) >> 1,
                                (320 - images[0].getHeight()) >> 1, 0);
                    }
                    if (15 <= animFrame && animFrame <= 30)
                    {
                        drawFrameDirect(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), 0, 0, 0);
                        drawFrameDirect(images[3], 0, 0, images[3].getWidth(), images[3].getHeight(), (240 - images[3].getWidth()) >> 1,
                                (320 - images[3].getHeight()) >> 1, 0);
                    }
                    if (animFrame == 30)
                    {
                        playSound(0);
                    }
                    if (animFrame > 30)
                    {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(134, 162, 192);
                        g.fillRect(0, 0, 240, 320);
                        drawFrameDirect(images[14], 0, 0, images[14].getWidth(), images[14].getHeight(), (240 - images[14].getWidth()) >> 1, 50, 0);
                        drawFrameDirect(images[12], 0, 0, images[12].getWidth(), images[12].getHeight(), (240 - images[12].getWidth()) >> 1, 305, 0);
                        if (animFrame % 20 > 10)
                        {
                            g.setColor(0);
                            g.setClip(0, 0, 240, 320);
                            g.drawString(anyKeyStart, 120, 260, centerAnchor);
                        }
                    }
                    break;
                // 1: main menu of eight bars. Item 2 is built from spriteRectsK frames 39, 40 and
                // 41. Items 0 and 1 use their own index as the frame, and items 3..7 use index -
                // 1, so item 3 uses frame 2.
                case 1:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    for (int row = 0; row < menuState[3]; row++)
                    {
                        int style = row == menuState[2] - menuState[0] ? 0 : 3;
                        drawBar(images[9], spriteRectsA, 20, (spriteRectsA[0][3] + 5) * row + 50, 200, style);
                        int itemY = (spriteRectsA[0][3] + 5) * row + 50 + 5;
                        short[] rect;
                        int itemX;
                        if (menuState[0] + row == 2)
                        {
                            drawFrameDirect(images[7], spriteRectsK[39][0], spriteRectsK[39][1], spriteRectsK[39][2], spriteRectsK[39][3],
                                    ((240 - spriteRectsK[39][2]) >> 1) - spriteRectsK[39][2], itemY, 0);
                            drawFrameDirect(images[7], spriteRectsK[40][0], spriteRectsK[40][1], spriteRectsK[40][2], spriteRectsK[40][3],
                                    (240 - spriteRectsK[39][2]) >> 1, itemY, 0);
                            rect = spriteRectsK[41];
                            itemX = ((240 - spriteRectsK[39][2]) >> 1) + spriteRectsK[39][2] + 1;
                        }
                        else
                        {
                            if (menuState[0] + row < 2)
                            {
                                short[] label = spriteRectsK[menuState[0] + row];
                                drawFrameDirect(images[7], label[0], label[1], label[2], label[3], (240 - label[2]) >> 1, itemY, 0);
                            }
                            if (menuState[0] + row <= 2)
                            {
                                continue;
                            }
                            rect = spriteRectsK[row - 1 + menuState[0]];
                            itemX = (240 - rect[2]) >> 1;
                        }
                        drawFrameDirect(images[7], rect[0], rect[1], rect[2], rect[3], itemX, itemY, 0);
                    }
                    // The key sequence is tracked here in the drawing switch, while the menu's
                    // actions are in the second switch. Each arrow appends a 4-bit digit (up 1,
                    // down 2, left 3, right 4), and key 8192 resets the sequence.
                    if (newKeys == 8192)
                    {
                        cheatCode = 0;
                    }
                    if (newKeys == 256)
                    {
                        cheatCode = cheatCode << 4 | 2;
                        if (cheatCode == 571556675)
                        {
                            cheatActive = true;
                        }
                    }
                    if (newKeys == 4)
                    {
                        cheatCode = cheatCode << 4 | 1;
                        if (cheatCode == 571556675)
                        {
                            cheatActive = true;
                        }
                    }
                    if (newKeys == 16)
                    {
                        cheatCode = cheatCode << 4 | 3;
                        if (cheatCode == 571556675)
                        {
                            cheatActive = true;
                        }
                    }
                    if (newKeys == 64)
                    {
                        cheatCode = cheatCode << 4 | 4;
                        if (cheatCode == 571556675)
                        {
                            cheatActive = true;
                        }
                    }
                    break;
                // 2: text pages. While firstPass holds, the next-page hint shows; afterwards
                // yes/no labels appear in the bottom corners.
                case 2:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    if (firstPass)
                    {
                        drawHeader(g);
                        g.setColor(0);
                        g.setClip(0, 0, 240, 320);
                        if (currentIndex < getPageCount())
                        {
                            g.drawString(nextPageText, 120, 320 - lineHeightPx, centerAnchor);
                        }
                        break;
                    }
                    drawHeader(g);
                    g.drawString(yesText, 0, 320 - lineHeightPx, 0);
                    g.drawString(noText, 240 - font.stringWidth(noText), 320 - lineHeightPx, 0);
                    break;
                // Slot-list states. In menuPhase 1, a framed full-screen box with the help pages
                // covers the list.
                case 3:
                case 11:
                case 30:
                case 32:
                {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    drawSlotListScreen(g);
                    if (menuPhase == 1)
                    {
                        fillBlock(g, 3365000, 0, 0, 240, 320);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(3646439);
                        g.drawRect(0, 0, 238, 319);
                        g.setColor(3646439);
                        g.drawRect(1, 1, 236, 317);
                        g.setColor(16119285);
                        drawText(g, currentIndex, 13, 40);
                        g.drawString(currentIndex != getPageCount() ? nextText : okText, 120, 313 - lineHeightPx, centerAnchor);
                        g.drawString(skipText, 234 - font.stringWidth(skipText), 313 - lineHeightPx, 0);
                        if (currentIndex != 1 && getPageCount() > 1)
                        {
                            drawCursorAt(313 - lineHeightPx);
                        }
                        break;
                    }
                    // The bottom-left label uses frame 33 in state 11 and frame 11 otherwise.
                    // State 32 has no back label, matching its lack of a back action below.
                    int bottomIcon = gameState != 11 ? 11 : 33;
                    drawFrameDirect(images[7], spriteRectsK[bottomIcon][0], spriteRectsK[bottomIcon][1], spriteRectsK[bottomIcon][2], spriteRectsK[bottomIcon][3],
                            0, 320 - spriteRectsK[bottomIcon][3], 0);
                    drawFrameDirect(images[7], spriteRectsK[21][0], spriteRectsK[21][1], spriteRectsK[21][2], spriteRectsK[21][3], (240 - spriteRectsK[21][2]) >> 1,
                            320 - spriteRectsK[21][3], 0);
                    if (gameState != 32)
                    {
                        drawFrameDirect(images[7], spriteRectsK[22][0], spriteRectsK[22][1], spriteRectsK[22][2], spriteRectsK[22][3], 240 - spriteRectsK[22][2],
                                320 - spriteRectsK[22][3], 0);
                    }
                    break;
                }
                // Part-list states: the soft-key labels are hidden while the popup is open.
                case 4:
                case 12:
                case 31:
                case 33:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    drawPartListScreen(g, stageCursor);
                    if (!popupOpen)
                    {
                        drawFrameDirect(images[7], spriteRectsK[21][0], spriteRectsK[21][1], spriteRectsK[21][2], spriteRectsK[21][3], (240 - spriteRectsK[21][2]) >> 1,
                                320 - spriteRectsK[21][3], 0);
                        drawFrameDirect(images[7], spriteRectsK[22][0], spriteRectsK[22][1], spriteRectsK[22][2], spriteRectsK[22][3], 240 - spriteRectsK[22][2],
                                320 - spriteRectsK[22][3], 0);
                    }
                    break;
                // 6: intro pages over the name screen while startFlag holds. After that, the name
                // screen with a blinking icon: images[16] shows one frame for 6 of every 10 frames
                // and a second frame for the other 4.
                case 6:
                {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    if (startFlag)
                    {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(2236962);
                        drawText(g, currentIndex, 10, 170);
                    }
                    drawStageIntro(g);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(2236962);
                    if (startFlag)
                    {
                        if (getPageCount() > 1 && currentIndex != getPageCount())
                        {
                            g.drawString(nextText, 120, 320 - lineHeightPx, centerAnchor);
                        }
                        if (getPageCount() > 1 && currentIndex > 1)
                        {
                            drawCursorAt(320 - lineHeightPx);
                        }
                        if (getPageCount() == currentIndex)
                        {
                            g.setClip(0, 0, 240, 320);
                            g.drawString(okText, 120, 320 - lineHeightPx, centerAnchor);
                        }
                        break;
                    }
                    frameCounter = ++frameCounter % 10;
                    if (frameCounter < 6)
                    {
                        drawFrameDirect(images[16], 0, 0, 16, 15, 0, 305, 0);
                    }
                    else
                    {
                        drawFrameDirect(images[16], 16, 0, 15, 15, 0, 305, 0);
                    }
                    drawFrameDirect(images[7], spriteRectsK[11][0], spriteRectsK[11][1], spriteRectsK[11][2], spriteRectsK[11][3], (240 - spriteRectsK[11][2]) >> 1,
                            320 - spriteRectsK[11][3], 0);
                    break;
                }
                // 7: story pages with arrows for the previous and next pages, and the continue
                // label on the last page.
                case 7:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(2236962);
                    drawText(g, currentIndex, 10, 40);
                    if (currentIndex != 1)
                    {
                        drawFrameDirect(images[9], spriteRectsA[14][0], spriteRectsA[14][1], spriteRectsA[14][2], spriteRectsA[14][3], 80, 320 - spriteRectsA[14][3] * 2 - 3, 0);
                    }
                    if (currentIndex != getPageCount())
                    {
                        drawFrameDirect(images[9], spriteRectsA[15][0], spriteRectsA[15][1], spriteRectsA[15][2], spriteRectsA[15][3], 80, 320 - spriteRectsA[15][3], 0);
                    }
                    if (currentIndex >= getPageCount())
                    {
                        drawFrameDirect(images[7], spriteRectsK[14][0], spriteRectsK[14][1], spriteRectsK[14][2], spriteRectsK[14][3], (240 - spriteRectsK[14][2]) >> 1,
                                320 - spriteRectsK[14][3], 0);
                    }
                    break;
                // 8: text pages shown before a stage.
                case 8:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    drawHeader(g);
                    g.drawString(okText, 120, 320 - lineHeightPx, centerAnchor);
                    break;
                // 9: gameplay. A nonzero pendingEvents[eventTail] shows a one-line tip at the
                // bottom. Its text, section pendingEvents[eventHead] + 180, is loaded when the
                // counter reads 40. The counter drops by 1 per frame, so a counter of 40 shows the
                // tip for 40 frames.
                case 9:
                {
                    stageView.draw(g, true);
                    boolean showTip = false;
                    if (LevelScene.pendingEvents[LevelScene.eventTail] != 0)
                    {
                        showTip = true;
                        if (LevelScene.pendingEvents[LevelScene.eventTail] == 40)
                        {
                            resetLines();
                            currentIndex = 1;
                            loadText("/word.txt", 5, String.valueOf(LevelScene.pendingEvents[LevelScene.eventHead] + 180));
                            // A page height equal to the font height puts each line on its own
                            // page, and only page currentIndex is drawn.
                            layoutText(font, 1, 240, lineHeightPx);
                        }
                        LevelScene.pendingEvents[LevelScene.eventTail]--;
                    }
                    if (showTip && !stageView.paused)
                    {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(50, 320 - lineHeightPx, 240, lineHeightPx);
                        g.setColor(16776960);
                        drawText(g, currentIndex, 50, 320 - lineHeightPx);
                    }
                    drawTransition(g, transitionType);
                    break;
                }
                // 10: pause menu over the still scene.
                case 10:
                    stageView.draw(g, false);
                    drawMenu(g);
                    break;
                // 14: lost. draw gets true up to frame 30. From frame 40, the lower half of
                // images[10] and a continue prompt are shown.
                case 14:
                    stageView.draw(g, frameCounter <= 30);
                    if (frameCounter >= 40)
                    {
                        frameCounter = 40;
                        drawFrameDirect(images[10], 0, images[10].getHeight() >> 1, images[10].getWidth(), images[10].getHeight() >> 1,
                                (240 - images[10].getWidth()) >> 1, (320 - images[10].getHeight() / 2) >> 1, 0);
                        g.setColor(0);
                        g.setClip(0, 0, 240, 320);
                        g.fillRect(0, 320 - font.getHeight(), 240, font.getHeight());
                        g.setColor(15790320);
                        g.drawString(anyKeyContinue, 120, 320 - font.getHeight(), centerAnchor);
                    }
                    break;
                // 15: won. The upper half of images[10] shows up to frame 38, frame 37 adds the
                // chapter's tips box, and after frame 38 the transition runs.
                case 15:
                    stageView.draw(g, true);
                    if (frameCounter > 38)
                    {
                        drawTransition(GameCanvas.graphics, transitionType);
                    }
                    else
                    {
                        drawFrameDirect(images[10], 0, 0, images[10].getWidth(), images[10].getHeight() >> 1, (240 - images[10].getWidth()) >> 1,
                                (320 - images[10].getHeight() / 2) >> 1, 0);
                    }
                    if (frameCounter == 37)
                    {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(30, 40, 180, 240);
                        g.setColor(31662);
                        g.drawRect(31, 41, 177, 237);
                        g.setColor(16777215);
                        for (int i = 0; i < 3; i++)
                        {
                            g.drawString(cityTips[currentChapter][i], 120, lineHeightPx * i + 42, centerAnchor);
                        }
                        g.drawString(okText, 120, 280 - lineHeightPx, centerAnchor);
                    }
                    break;
                // 16: ending pages with the hero drawn above them.
                case 16:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    drawBar(images[9], spriteRectsA, 30, 15, 180, 28);
                    drawBar(images[9], spriteRectsA, 30, 50, 180, 28);
                    drawFrameDirect(images[9], 0, 75, 5, 10, 30, 45, 0);
                    drawFrameDirect(images[9], 24, 75, 10, 10, 200, 45, 0);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(9014);
                    g.fillRect(33, 23, 175, 60);
                    LevelScene.drawSpriteSlots(g, LevelScene.hero, 120, 70);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    drawText(g, currentIndex, 15, 160);
                    break;
                // 17: shows the state number as text on white.
                case 17:
                    fillScreen(g, 16777215);
                    g.setColor(0);
                    g.drawString("gameStates=" + gameState, 0, 0, 0);
                    break;
                // 18: stage list with scroll arrows and the back label.
                case 18:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    drawStageList(g, unlockedFlags);
                    drawScrollArrows(25, 300, selectBytes);
                    drawFrameDirect(images[7], spriteRectsK[22][0], spriteRectsK[22][1], spriteRectsK[22][2], spriteRectsK[22][3], 240 - spriteRectsK[22][2], 320 - spriteRectsK[22][3],
                            0);
                    break;
                // 19: settings. The bar under the on icon (frame 30) or the off icon (frame 31) is
                // highlighted to match soundOn.
                case 19:
                {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    drawBar(images[9], spriteRectsA, 35, 50, 170, 0);
                    drawFrameDirect(images[7], spriteRectsK[28][0], spriteRectsK[28][1], spriteRectsK[28][2], spriteRectsK[28][3], (240 - spriteRectsK[28][2]) >> 1, 55, 0);
                    int offStyle;
                    if (soundOn)
                    {
                        drawBar(images[9], spriteRectsA, 50, 90, 30, 0);
                        offStyle = 3;
                    }
                    else
                    {
                        drawBar(images[9], spriteRectsA, 50, 90, 30, 3);
                        offStyle = 0;
                    }
                    drawBar(images[9], spriteRectsA, 170, 90, 30, offStyle);
                    drawFrameDirect(images[7], spriteRectsK[30][0], spriteRectsK[30][1], spriteRectsK[30][2], spriteRectsK[30][3], 58, 95, 0);
                    drawFrameDirect(images[7], spriteRectsK[31][0], spriteRectsK[31][1], spriteRectsK[31][2], spriteRectsK[31][3], 178, 95, 0);
                    drawFrameDirect(images[7], spriteRectsK[22][0], spriteRectsK[22][1], spriteRectsK[22][2], spriteRectsK[22][3], 240 - spriteRectsK[22][2],
                            320 - spriteRectsK[22][3], 0);
                    break;
                }
                // 20: help menu of five bars labelled from spriteRectsK[34..38].
                case 20:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    for (int i = 0; i <= helpCursor[1]; i++)
                    {
                        int style = i == helpCursor[0] ? 0 : 3;
                        drawBar(images[9], spriteRectsA, 20, (spriteRectsA[0][3] + 5) * i + 50, 200, style);
                        drawFrameDirect(images[7], spriteRectsK[i + 34][0], spriteRectsK[i + 34][1], spriteRectsK[i + 34][2], spriteRectsK[i + 34][3],
                                (240 - spriteRectsK[i + 34][2]) >> 1, (spriteRectsA[0][3] + 5) * i + 50 + 5, 0);
                    }
                    break;
                // 21..25: help and about pages with the back label and page arrows.
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    drawText(g, currentIndex, 10, lineHeightPx);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.drawString(backText, 240 - font.stringWidth(backText), 320 - lineHeightPx, 0);
                    if (currentIndex != 1)
                    {
                        drawFrameDirect(images[9], spriteRectsA[14][0], spriteRectsA[14][1], spriteRectsA[14][2], spriteRectsA[14][3], 80, 320 - spriteRectsA[14][3] * 2 - 3, 0);
                    }
                    if (currentIndex != getPageCount())
                    {
                        drawFrameDirect(images[9], spriteRectsA[15][0], spriteRectsA[15][1], spriteRectsA[15][2], spriteRectsA[15][3], 80, 320 - spriteRectsA[15][3], 0);
                    }
                    break;
                // 26: city intro. Once animFrame passes 10, black bars animFrame px high close in
                // from top and bottom. At frame 40 the city's name shows.
                case 26:
                    stageView.draw(g, true);
                    if (animFrame > 10)
                    {
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, animFrame);
                        g.fillRect(0, 320 - animFrame, 240, 160);
                    }
                    drawTransition(g, transitionType);
                    if (transitionWidth != 0)
                    {
                        animFrame--;
                    }
                    if (animFrame == 40)
                    {
                        g.setColor(15790320);
                        g.setClip(0, 0, 240, 320);
                        g.drawString(cityNames[currentChapter], 120, 320 - lineHeightPx, centerAnchor);
                    }
                    break;
                // 27..29: upload confirmation. States 27 and 28 show the text, and state 29 shows
                // the hero.
                case 27:
                case 28:
                case 29:
                    g.setClip(0, 0, 240, 320);
                    g.setColor(134, 162, 192);
                    g.fillRect(0, 0, 240, 320);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    if (gameState != 29)
                    {
                        drawText(g, currentIndex, 5, 20);
                    }
                    else
                    {
                        LevelScene.drawSpriteSlots(g, LevelScene.hero, 120, 160);
                    }
                    g.setClip(0, 0, 240, 320);
                    g.drawString(okText, 0, 320 - lineHeightPx, 0);
                    g.drawString(backText, 240 - font.stringWidth(backText), 320 - lineHeightPx, 0);
                    break;
                // 34 and 35: paged message box over the scene, with the back hint from page 2 on.
                case 34:
                case 35:
                    stageView.draw(g, true);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(30, 40, 180, 240);
                    g.setColor(31662);
                    g.drawRect(31, 41, 177, 237);
                    g.setColor(16777215);
                    drawText(g, currentIndex, 34, 44);
                    g.setClip(0, 0, 240, 320);
                    g.drawString(currentIndex < getPageCount() ? nextText : okText, 120, 280 - lineHeightPx, centerAnchor);
                    if (currentIndex > 1 && getPageCount() > 1)
                    {
                        drawCursorAt(280 - lineHeightPx);
                    }
                    break;
                // 36: yes/no box for replacing a part. While pages remain, the next label covers
                // the choice.
                case 36:
                    stageView.draw(g, true);
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(30, 40, 180, 240);
                    g.setColor(31662);
                    g.drawRect(31, 41, 177, 237);
                    g.setColor(16777215);
                    g.drawString(replaceText, 120, 160, centerAnchor);
                    g.drawString(yesNo[0], 120 - (labelW << 1), 280 - lineHeightPx, centerAnchor);
                    g.drawString(yesNo[1], (labelW << 1) + 120, 280 - lineHeightPx, centerAnchor);
                    g.setColor(16776960);
                    if (currentIndex < getPageCount())
                    {
                        g.drawString(nextText, 120, 280 - lineHeightPx, centerAnchor);
                        break;
                    }
                    if (replaceChoice[0] == 0)
                    {
                        g.drawString(yesNo[0], 120 - (labelW << 1), 280 - lineHeightPx, centerAnchor);
                        break;
                    }
                    g.drawString(yesNo[1], (labelW << 1) + 120, 280 - lineHeightPx, centerAnchor);
                    break;
                // 37: paged message box, like 34.
                case 37:
                    stageView.draw(g, true);
                    g.setColor(0);
                    g.setClip(0, 0, 240, 320);
                    g.fillRect(30, 40, 180, 240);
                    g.setColor(31662);
                    g.drawRect(31, 41, 177, 237);
                    g.setColor(16777215);
                    drawText(g, currentIndex, 34, 44);
                    g.setClip(0, 0, 240, 320);
                    g.drawString(currentIndex < getPageCount() ? nextText : okText, 120, 280 - lineHeightPx, centerAnchor);
                    if (getPageCount() > 1 && currentIndex != 1)
                    {
                        drawCursorAt(280 - lineHeightPx);
                    }
                    break;
                default:
                    break;
            }

            // Second pass: input and logic for the same state, run after drawing.
            switch (gameState)
            {
                // Keys count only after frame 45. From then on animFrame advances by 3 per frame
                // through 48, 51, ... 90 and back to 48, so it stays above 30 and the title keeps
                // showing.
                case 0:
                    animFrame++;
                    if (animFrame > 45)
                    {
                        animFrame = ++animFrame % 45 + 46;
                        if (newKeys != 0)
                        {
                            startStage(1);
                        }
                    }
                    break;
                case 1:
                    handleCursorKey(menuState, true);
                    updateCooldown(newKeys);
                    // Only keys 4096 and fire act on the selected item.
                    if (newKeys != 4096 && newKeys != 32)
                    {
                        break;
                    }
                    switch (menuState[2])
                    {
                        // Item 0, new game: chapter 1 and score 0, the hero and slots reset, then
                        // the story pages of state 7.
                        case 0:
                            currentChapter = 1;
                            startFlag = true;
                            levelNumber = GameData.pointGroupStarts[currentChapter];
                            score = 0;
                            startStage(7);
                            LevelScene.initPlayer();
                            // A new game clears every slot (levels 0, counts -1) and the unlock
                            // counts of the parts each partCursors row allows, before resetProgress
                            // sets the starting stock.
                            for (int i = 0; i < LevelScene.slotLevels.length; i++)
                            {
                                LevelScene.slotLevels[i] = 0;
                                LevelScene.slotCounts[i] = -1;
                            }
                            for (int i = 0; i < LevelScene.unlockCounts.length; i++)
                            {
                                for (int part = 0; part <= partCursors[i][1]; part++)
                                {
                                    LevelScene.unlockCounts[i][part][0] = 0;
                                }
                            }
                            resetProgress();
                            clearStageFlags();
                            break;
                        // Item 1: with a save, it loads the save and goes straight to the stage
                        // list with the intro, hint and tutorial flags all set. Without a save, it
                        // starts like a new game.
                        case 1:
                            clearStageFlags();
                            if (hasSave())
                            {
                                loadSave();
                                startFlag = true;
                                firstPass = false;
                                LevelScene.warningShown = true;
                                LevelScene.hintShown = true;
                                LevelScene.tutorialDone = true;
                                newGame = false;
                                menuPhase = 2;
                                // Bit i of the mask unlocks row i, so a mask of 5 (binary 101)
                                // unlocks rows 0 and 2.
                                int unlockBits = unlockMask;
                                for (int i = 0; i < 16; i++)
                                {
                                    unlockedFlags[i] = false;
                                    int bit = unlockBits & 1;
                                    unlockBits >>= 1;
                                    if (bit == 1)
                                    {
                                        unlockedFlags[i] = true;
                                    }
                                }
                                levelState[1] = (byte) (currentChapter - 1);
                                gameState = 18;
                                break;
                            }
                            currentChapter = 1;
                            levelNumber = GameData.pointGroupStarts[currentChapter];
                            score = 0;
                            startStage(7);
                            LevelScene.initPlayer();
                            for (int i = 0; i < LevelScene.slotLevels.length; i++)
                            {
                                LevelScene.slotLevels[i] = 0;
                                LevelScene.slotCounts[i] = -1;
                            }
                            for (int i = 0; i < LevelScene.unlockCounts.length; i++)
                            {
                                for (int part = 0; part <= partCursors[i][1]; part++)
                                {
                                    LevelScene.unlockCounts[i][part][0] = 0;
                                }
                            }
                            resetProgress();
                            break;
                        // Item 2: upload screen, text section 21 laid out in a 230×300 area.
                        case 2:
                            gameState = 28;
                            resetLines();
                            currentIndex = 1;
                            loadText("/word.txt", 5, "21");
                            layoutText(font, 1, 230, 300);
                            break;
                        case 3:
                            // Keeps hideNotify from shifting gameState when the ranking screen
                            // takes over the display.
                            waitingResult = true;
                            new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this).viewRanking(133);
                            break;
                        case 4:
                            gameState = 19;
                            break;
                        case 5:
                            startStage(20);
                            break;
                        case 6:
                            startStage(25);
                            break;
                        // Item 7: stops the sound and ends the run loop.
                        case 7:
                            stopSounds(false);
                            paused = true;
                            running = false;
                            break;
                        default:
                            break;
                    }
                    // Every action returns the menu cursor to the first item.
                    menuState[2] = 0;
                    menuState[0] = 0;
                    break;
                // 2: while firstPass holds, any key turns the page. After that, 4096 goes to the
                // slot list, and 8192 goes to state 6 with startFlag cleared.
                case 2:
                    if (newKeys != 0)
                    {
                        if (firstPass)
                        {
                            if (currentIndex < getPageCount())
                            {
                                currentIndex++;
                            }
                            if (currentIndex >= getPageCount())
                            {
                                firstPass = false;
                            }
                            break;
                        }
                        if (newKeys == 4096)
                        {
                            firstPass = false;
                            startStage(3);
                        }
                        if (newKeys == 8192)
                        {
                            firstPass = false;
                            startFlag = false;
                            startStage(6);
                        }
                    }
                    break;
                case 3:
                case 11:
                case 30:
                case 32:
                    // menuPhase 0: the first key opens help section 100 in a 220×240 area. The key
                    // is then consumed, so it does nothing else this frame.
                    if (menuPhase == 0 && newKeys != 0)
                    {
                        menuPhase = 1;
                        startLevelPrompt(100, 220, 240);
                        newKeys = 0;
                    }
                    if (menuPhase == 2)
                    {
                        handleSlotListKey(newKeys);
                        // Key 4096 leaves the slot list. State 3 goes to the name or pre-stage
                        // screen, states 30 and 32 to the pre-stage pages, and state 11 to the
                        // upload confirmation.
                        if (newKeys == 4096)
                        {
                            if (gameState == 3)
                            {
                                playSound(0);
                                startStage(startFlag ? 6 : 8);
                            }
                            if (gameState == 30)
                            {
                                playSound(0);
                                startStage(8);
                            }
                            if (gameState == 11)
                            {
                                gameState = 27;
                                resetLines();
                                currentIndex = 1;
                                loadText("/word.txt", 5, "21");
                                layoutText(font, 1, 230, 300);
                            }
                            if (gameState == 32)
                            {
                                playSound(0);
                                startStage(8);
                            }
                        }
                        if (newKeys == 32)
                        {
                            playSound(1);
                            // Fire opens the part list of the selected slot.
                            stageCursor = cursorState[0];
                            partCursors[stageCursor][2] = 0;
                            // Slot-list states 3, 11, 30 and 32 each sit one below their part-list
                            // states 4, 12, 31 and 33. Fire steps up, and back (8192) steps down,
                            // so these pairs must stay adjacent.
                            gameState++;
                            // Starts the part list 240 px to the right. drawPartListScreen slides
                            // it in by 20 px per frame.
                            slideOffset = 240;
                            popupOpen = false;
                            // All part cursors restart at 0. The open slot's cursor then moves to
                            // its equipped part, whose position is id % 8, so id 19 gives 3.
                            for (int i = 0; i < 8; i++)
                            {
                                partCursors[i][0] = 0;
                            }
                            int equipped = LevelScene.hero[stageCursor + 40];
                            if (equipped != -1)
                            {
                                partCursors[stageCursor][0] = (byte) (equipped % 8);
                            }
                            startMarquee(stageCursor * 8 + 31 + partCursors[stageCursor][0]);
                        }
                        // Back: state 3 goes to the main menu, 30 to the stage list, and 11 to
                        // gameplay with the pending tip cleared. State 32 has no back.
                        if (newKeys == 8192)
                        {
                            if (gameState == 3)
                            {
                                gameState = 1;
                                playSound(0);
                            }
                            if (gameState == 30)
                            {
                                gameState = 18;
                                playSound(0);
                            }
                            if (gameState == 11)
                            {
                                gameState = 9;
                                playSound(0);
                                LevelScene.pendingEvents[LevelScene.eventTail] = 0;
                            }
                        }
                    }
                    // menuPhase 1: help text pages. Up goes back a page and fire or down goes on.
                    // After the last page, or on 8192, the list becomes active and shows the
                    // cursor's description.
                    if (menuPhase == 1)
                    {
                        if (newKeys == 4 && currentIndex > 1)
                        {
                            currentIndex--;
                        }
                        if (newKeys == 32 || newKeys == 256)
                        {
                            if (currentIndex < getPageCount())
                            {
                                currentIndex++;
                            }
                            else
                            {
                                menuPhase = 2;
                                startMarquee(cursorState[0] + 100 + 1);
                            }
                        }
                        if (newKeys == 8192)
                        {
                            menuPhase = 2;
                            startMarquee(cursorState[0] + 100 + 1);
                        }
                    }
                    break;
                case 4:
                case 12:
                case 31:
                case 33:
                    // Back with no popup, or an equip, returns to the slot list.
                    if (newKeys == 8192 && !popupOpen || handleStageKey(newKeys, stageCursor))
                    {
                        // -240 starts the slot list off the left edge. drawSlotListScreen slides it
                        // back by 20 px per frame.
                        gameState--;
                        slideOffset = -240;
                        startMarquee(cursorState[0] + 100 + 1);
                    }
                    break;
                case 6:
                    // 6: while startFlag holds, fire or down turns pages and up goes back; the
                    // last page clears startFlag. After that, 4096 names the player and fire goes
                    // on to state 8.
                    if (startFlag)
                    {
                        if (newKeys == 32 || newKeys == 256)
                        {
                            if (currentIndex < getPageCount())
                            {
                                currentIndex++;
                            }
                            else
                            {
                                startFlag = false;
                            }
                        }
                        if (newKeys == 4)
                        {
                            currentIndex--;
                            if (currentIndex < 1)
                            {
                                currentIndex = 1;
                            }
                        }
                        break;
                    }
                    handleNameInputKey(newKeys);
                    if (newKeys == 32)
                    {
                        startStage(8);
                    }
                    break;
                // 7: after the last page the slot list follows, and the sound stops with
                // currentSound reset to 10.
                case 7:
                    if (newKeys == 32 || newKeys == 256)
                    {
                        if (currentIndex < getPageCount())
                        {
                            currentIndex++;
                        }
                        else
                        {
                            startStage(3);
                            stopSounds(true);
                        }
                    }
                    if (newKeys == 4)
                    {
                        currentIndex--;
                        if (currentIndex <= 0)
                        {
                            currentIndex = 1;
                        }
                    }
                    break;
                // 8: fire turns pages. Past the last one, state 9 starts and currentIndex goes
                // back to 1.
                case 8:
                    if (newKeys == 32)
                    {
                        currentIndex++;
                        if (currentIndex > getPageCount())
                        {
                            currentIndex = 1;
                            startStage(9);
                        }
                    }
                    break;
                case 9:
                {
                    // The scene takes the keys and updates with the hero before the checks below.
                    stageView.handleKey(newKeys, lastKeys);
                    stageView.update(LevelScene.hero);
                    if ((newKeys == 4096 || newKeys == 2048) && !stageView.paused)
                    {
                        gameState = 10;
                        subCursor[0] = 0;
                    }
                    // Key 1 opens the slot list during play. Before the help text has been seen,
                    // the band shows a marquee from tag 'P' instead of a slot description.
                    if (newKeys == 1 && !stageView.paused)
                    {
                        gameState = 11;
                        cursorState[0] = 0;
                        cursorState[2] = 0;
                        if (menuPhase == 0)
                        {
                            startPrompt(3, 240, lineHeightPx + 5, 5);
                        }
                        else
                        {
                            startMarquee(cursorState[0] + 100 + 1);
                        }
                        stopSounds(true);
                    }
                    boolean lost = false;
                    // The stage is lost when any of hero[48..50], the health of slots 0, 1 and 2,
                    // drops to 0 or below.
                    if (LevelScene.hero[48] <= 0 || LevelScene.hero[49] <= 0 || LevelScene.hero[50] <= 0)
                    {
                        lost = true;
                    }
                    boolean won = false;
                    if (stageView.selectedDone && stageView.hasSelection)
                    {
                        won = true;
                    }
                    // Levels 64, 68, 72 and 76 are stage-list rows 3, 7, 11 and 15, the fourth
                    // stage of each city.
                    if (cheatActive && newKeys == 1024 && (levelNumber == 64 || levelNumber == 68 || levelNumber == 72 || levelNumber == 76))
                    {
                        won = true;
                    }
                    if (lost)
                    {
                        gameState = 14;
                        frameCounter = 0;
                    }
                    // Checked after lost, so a win in the same frame takes priority.
                    if (won)
                    {
                        gameState = 15;
                        frameCounter = 0;
                    }
                    break;
                }
                // 10: pause menu. Item 0 resumes, 1 opens the slot list, 2 toggles sound and 3
                // opens the quit confirmation with section 23; 8192 resumes. In the confirmation,
                // yes returns to the main menu, and no or 8192 just closes it.
                case 10:
                    if (!confirmOpen)
                    {
                        handleCursorKey2(subCursor);
                        if (newKeys == 32 || newKeys == 4096)
                        {
                            switch (subCursor[0])
                            {
                                case 0:
                                    gameState = 9;
                                    break;
                                case 1:
                                    stopSounds(true);
                                    gameState = 11;
                                    cursorState[0] = 0;
                                    if (menuPhase == 0)
                                    {
                                        startPrompt(3, 240, lineHeightPx + 5, 5);
                                        break;
                                    }
                                    startMarquee(cursorState[0] + 100 + 1);
                                    break;
                                case 2:
                                    soundOn = !soundOn;
                                    if (soundOn)
                                    {
                                        playSound(0);
                                        break;
                                    }
                                    stopSounds(true);
                                    break;
                                case 3:
                                    if (!confirmOpen)
                                    {
                                        confirmOpen = true;
                                        confirmState[0] = 0;
                                        startLevelPrompt(23, 175, 235);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (newKeys == 8192)
                        {
                            gameState = 9;
                        }
                        break;
                    }
                    handleCursorKey2(confirmState);
                    if (newKeys == 32 || newKeys == 4096)
                    {
                        confirmOpen = false;
                        if (confirmState[0] == 0)
                        {
                            startStage(1);
                        }
                    }
                    if (newKeys == 8192)
                    {
                        confirmOpen = false;
                    }
                    break;
                // 14: the hero keeps smoking and blows up on frame 30. From frame 39, any key
                // submits the score and returns to the main menu.
                case 14:
                    stageView.updateEffectFrames();
                    addSmokeAndBlast(LevelScene.hero);
                    if (frameCounter >= 39 && newKeys != 0)
                    {
                        waitingResult = true;
                        new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this).submitScore(133, score);
                        startStage(1);
                    }
                    break;
                // 15: effects and smoke run on the selected unit until frame 38, while the view
                // follows that unit.
                case 15:
                    if (frameCounter < 38)
                    {
                        stageView.updateEffectFrames();
                    }
                    if (stageView.selectedUnit != null)
                    {
                        if (frameCounter < 38)
                        {
                            addSmokeAndBlast(stageView.selectedUnit);
                        }
                        stageView.scrollView(stageView.selectedUnit);
                    }
                    // While waiting for fire the counter is pushed back to 37. addSmokeAndBlast
                    // brings it back to 38 in the next frame while a unit is selected, so each
                    // paint sees 37 and keeps the tips box drawn.
                    if (frameCounter == 38)
                    {
                        // Fire starts transition 3 and marks the chapter's two bonus ids as seen.
                        if (newKeys == 32)
                        {
                            frameCounter++;
                            transitionType = 3;
                            resetTransition();
                            LevelScene.markSeen(cityBonuses[currentChapter][0]);
                            LevelScene.markSeen(cityBonuses[currentChapter][1]);
                        }
                        else
                        {
                            frameCounter--;
                        }
                    }
                    // Once the transition ends, the next chapter starts with a save. After chapter
                    // 4, the ending (state 16) follows.
                    if (frameCounter == 39 && !transitionActive)
                    {
                        stageView.selectedUnit = null;
                        currentChapter++;
                        if (currentChapter < 5)
                        {
                            saveGame();
                            levelNumber = GameData.pointGroupStarts[currentChapter];
                            startStage(32);
                            cursorState[0] = 0;
                            startMarquee(cursorState[0] + 100 + 1);
                            break;
                        }
                        startStage(16);
                    }
                    break;
                // 16: past the last page, the score is submitted and the main menu returns.
                case 16:
                    if (newKeys == 32)
                    {
                        currentIndex++;
                        if (currentIndex > getPageCount())
                        {
                            currentIndex = 1;
                            startStage(1);
                            waitingResult = true;
                            new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this).submitScore(133, score);
                        }
                    }
                    break;
                case 18:
                    handleStageSelectKey(newKeys);
                    updateCooldown(newKeys);
                    // Only unlocked rows start a stage. Row r gives chapter r / 4 + 1 and level r
                    // + 61, so row 9 gives chapter 3 and level 70.
                    if ((newKeys == 32 || newKeys == 4096) && unlockedFlags[selectBytes[2]])
                    {
                        currentChapter = selectBytes[2] / 4 + 1;
                        levelNumber = selectBytes[2] + 61;
                        startStage(30);
                    }
                    if (newKeys == 8192)
                    {
                        gameState = 1;
                    }
                    break;
                // 19: right turns sound off and left turns it on; 8192 returns to the main menu.
                case 19:
                    if (newKeys == 64 && soundOn)
                    {
                        soundOn = false;
                        stopSounds(true);
                    }
                    if (newKeys == 16 && !soundOn)
                    {
                        soundOn = true;
                        playSound(0);
                    }
                    if (newKeys == 8192)
                    {
                        gameState = 1;
                    }
                    break;
                // 20: the last help item returns to the main menu, and the others open states 21
                // to 24.
                case 20:
                    handleCursorKey2(helpCursor);
                    if (newKeys != 32 && newKeys != 4096)
                    {
                        break;
                    }
                    startStage(helpCursor[0] != helpCursor[1] ? helpCursor[0] + 21 : 1);
                    helpCursor[0] = 0;
                    break;
                // 21..24: up and down turn pages within 1..getPageCount(); back returns to the
                // help menu.
                case 21:
                case 22:
                case 23:
                case 24:
                    if (newKeys == 4)
                    {
                        currentIndex--;
                        if (currentIndex <= 0)
                        {
                            currentIndex = 1;
                        }
                    }
                    if (newKeys == 256)
                    {
                        currentIndex++;
                        if (currentIndex > getPageCount())
                        {
                            currentIndex--;
                        }
                    }
                    if (newKeys == 8192)
                    {
                        startStage(20);
                    }
                    break;
                // 25: same paging, but back returns to the main menu.
                case 25:
                    if (newKeys == 4)
                    {
                        currentIndex--;
                        if (currentIndex <= 0)
                        {
                            currentIndex = 1;
                        }
                    }
                    if (newKeys == 256)
                    {
                        currentIndex++;
                        if (currentIndex > getPageCount())
                        {
                            currentIndex--;
                        }
                    }
                    if (newKeys == 8192)
                    {
                        startStage(1);
                    }
                    break;
                // 26: the view follows the selected unit. animFrame counts to 40, then any key
                // starts play.
                case 26:
                    stageView.scrollView(stageView.selectedUnit);
                    if (animFrame < 40)
                    {
                        animFrame++;
                        break;
                    }
                    if (newKeys != 0)
                    {
                        gameState = 9;
                    }
                    break;
                // 27: 4096 uploads the equipped part ids, and 8192 returns to the slot list.
                case 27:
                    if (newKeys == 4096)
                    {
                        waitingResult = true;
                        new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this).startUpload(133, buildPartIdList(LevelScene.hero));
                    }
                    if (newKeys == 8192)
                    {
                        gameState = 11;
                        startMarquee(cursorState[0] + 100 + 1);
                    }
                    break;
                // 28: 4096 shows the hero to upload. Its parts come from save record 2 when a save
                // exists, otherwise from a fresh hero; read errors are swallowed.
                case 28:
                    if (newKeys == 4096)
                    {
                        gameState = 29;
                        LevelScene.loadSpriteSets();
                        if (hasSave())
                        {
                            try
                            {
                                RecordStore store = RecordStore.openRecordStore("Save", false);
                                int[] heroParts = readIntArray(store, 2);
                                store.closeRecordStore();
                                LevelScene.initPlayer();
                                System.arraycopy(heroParts, 0, LevelScene.hero, 40, 16);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        else
                        {
                            LevelScene.initPlayer();
                        }
                    }
                    if (newKeys == 8192)
                    {
                        gameState = 1;
                    }
                    break;
                // 29: 4096 uploads and returns to the main menu, and 8192 returns without
                // uploading.
                case 29:
                    if (newKeys == 4096)
                    {
                        waitingResult = true;
                        new ScoreCanvas(Display.getDisplay(GTSMIDlet.instance), this).startUpload(133, buildPartIdList(LevelScene.hero));
                        gameState = 1;
                    }
                    if (newKeys == 8192)
                    {
                        gameState = 1;
                    }
                    break;
                // 34: fire or down turns pages. On the last page, fire returns to play when the
                // tutorial is not done or the hint is shown. Up jumps back to page 1.
                case 34:
                    if (newKeys != 32 && newKeys != 256 || currentIndex >= getPageCount())
                    {
                        if (!LevelScene.tutorialDone && newKeys == 32)
                        {
                            LevelScene.pendingEvents[LevelScene.eventTail] = 0;
                            gameState = 9;
                            if (LevelScene.introTicks == 160)
                            {
                                LevelScene.tutorialDone = true;
                            }
                        }
                        if (LevelScene.hintShown && newKeys == 32)
                        {
                            gameState = 9;
                            LevelScene.pendingEvents[LevelScene.eventTail] = 0;
                        }
                    }
                    else
                    {
                        currentIndex++;
                    }
                    if (newKeys == 4 && currentIndex > 1)
                    {
                        currentIndex = 1;
                    }
                    break;
                // 35: after its last page comes the replace question (state 36), with yes
                // preselected.
                case 35:
                    if (newKeys == 32 || newKeys == 256)
                    {
                        if (currentIndex < getPageCount())
                        {
                            currentIndex++;
                        }
                        else
                        {
                            currentIndex = 1;
                            gameState = 36;
                            replaceChoice[0] = 0;
                        }
                    }
                    if (newKeys == 4 && currentIndex > 1)
                    {
                        currentIndex--;
                    }
                    break;
                // 36: on the last page, fire with yes equips LevelScene.lastPart and returns to
                // play, while no just returns.
                case 36:
                    handleCursorKey2(replaceChoice);
                    if (newKeys == 32)
                    {
                        if (currentIndex < getPageCount())
                        {
                            currentIndex++;
                            break;
                        }
                        currentIndex = 1;
                        if (replaceChoice[0] == 0)
                        {
                            gameState = 9;
                            if (menuPhase == 0)
                            {
                                startPrompt(3, 240, lineHeightPx + 5, 5);
                            }
                            else
                            {
                                startMarquee(cursorState[0] + 100 + 1);
                            }
                            stopSounds(true);
                            // slot = LevelScene.lastPart / 8. The part is
                            // equipped at full health (partStats[id][0]) and one is taken from
                            // its stock.
                            LevelScene.unlockCounts[LevelScene.lastPart / 8][LevelScene.lastPart % 8][0]--;
                            LevelScene.hero[LevelScene.lastPart / 8 + 40] = LevelScene.lastPart;
                            LevelScene.hero[LevelScene.lastPart / 8 + 48] = GameData.partStats[LevelScene.lastPart][0];
                            break;
                        }
                        gameState = 9;
                    }
                    break;
                // 37: play resumes once past the last page.
                case 37:
                    if (newKeys == 32 || newKeys == 256)
                    {
                        currentIndex++;
                        if (currentIndex > getPageCount())
                        {
                            gameState = 9;
                        }
                    }
                    if (newKeys == 4)
                    {
                        currentIndex--;
                        if (currentIndex < 1)
                        {
                            currentIndex = 1;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Counterpart of the +250 shift in hideNotify(). This block draws over whatever the
            // switches drew and undoes the shift on fire.
            if (gameState > 150)
            {
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.setColor(15790320);
                g.drawString("\u63095\u952e\u7ee7\u7eed", 120, 160, centerAnchor);
                if (newKeys == 32)
                {
                    waitingResult = false;
                    gameState -= 250;
                    playSound(currentSound);
                }
            }
            // savePending is only read here. Setting it anywhere causes one save at the end of the
            // next paint.
            if (savePending)
            {
                saveGame();
                savePending = false;
            }
            if (gameState == 15)
            {
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.drawString(String.valueOf(frameCounter), -100, -100, centerAnchor);
            }
            // A release that came before any paint saw the key lets that key count for this one
            // frame, and the key is cleared now.
            if (keysReleased != 0)
            {
                keysDown = 0;
            }
            keysReleased = 0;
            // graphics is valid only while paint is running.
            GameCanvas.graphics = null;
            paused = false;
        }
    }

    /**
     * Loads text section textId and lays it out as left-aligned pages of width × height, starting
     * at page 1.
     */
    public final void startLevelPrompt(int textId, int width, int height)
    {
        resetLines();
        currentIndex = 1;
        loadText("/word.txt", 5, String.valueOf(textId));
        layoutText(font, 1, width, height);
    }

    /**
     * Marks that resumeCanvas should make this canvas current again.
     */
    public final void requestResume()
    {
        pendingResume = true;
    }

    /**
     * Loads the single-letter tag tagNames[tagIndex] and lays it out in the given mode.
     */
    public final void startPrompt(int tagIndex, int width, int height, int textMode)
    {
        // Same order as startLevelPrompt: reset, first page, load, then layout.
        resetLines();
        currentIndex = 1;
        loadText("/word.txt", tagIndex, null);
        layoutText(font, textMode, width, height);
    }

    /**
     * Ignored while inputLockTime is positive; otherwise the held key is replaced by this one.
     */
    @Override
    public final void keyPressed(int keyCode)
    {
        if (inputLockTime <= 0L)
        {
            keysDown = mapKeyCode(keyCode);
        }
    }

    /**
     * Loads section textId as a mode-5 marquee across the full 240 px width, drawn by
     * drawTextBand.
     */
    public final void startMarquee(int textId)
    {
        resetLines();
        currentIndex = 1;
        loadText("/word.txt", 5, String.valueOf(textId));
        layoutText(font, 5, 240, lineHeightPx);
    }

    /**
     * Game loop, one frame per 80 ms at most (about 12.5 per second). Each frame counts down the
     * input lock, paints synchronously, spins with Thread.yield until 80 ms have passed, and
     * replays sound after the name dialog closes. When running turns false, the MIDlet is
     * destroyed.
     */
    @Override
    public final void run()
    {
        Thread.yield();
        clearPaused();
        initGame();
        while (running)
        {
            long frameStart = System.currentTimeMillis();
            if (inputLockTime > 0L)
            {
                inputLockTime -= 1L;
            }
            tickGame();
            while (System.currentTimeMillis() - frameStart < 80L)
            {
                Thread.yield();
            }
            if (resultPending)
            {
                resultPending = false;
                playSound(currentSound);
            }
            if (refreshFlag)
            {
                refreshFlag = false;
            }
            frameTime = System.currentTimeMillis() - frameStart;
        }
        GTSMIDlet.instance.destroyApp(true);
    }

    /**
     * Shows the canvas again once after requestResume, then always asks for a repaint.
     */
    public final void resumeCanvas()
    {
        if (pendingResume)
        {
            pendingResume = false;
            Display.getDisplay(GTSMIDlet.instance).setCurrent((Displayable) this);
        }
        repaint();
    }

    /**
     * A repeat writes the same bit back, so newKeys does not report it again, and a held key acts
     * only once.
     */
    @Override
    public final void keyRepeated(int keyCode)
    {
        if (inputLockTime <= 0L)
        {
            keysDown = mapKeyCode(keyCode);
        }
    }

    /**
     * If a paint has already seen the key, its bit is cleared now. Otherwise the release waits for
     * the end of the next paint, so a short press is not lost.
     */
    @Override
    public final void keyReleased(int keyCode)
    {
        int mappedKey = mapKeyCode(keyCode);
        if ((lastKeys & mappedKey) != 0)
        {
            keysDown = ~mappedKey & keysDown;
        }
        else
        {
            keysReleased = mappedKey | keysReleased;
        }
    }
}
