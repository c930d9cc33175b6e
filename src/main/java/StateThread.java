/**
 * Runs one state change for the game as a thread: it sets GameCanvas.gameState to -10, does the
 * loading or text layout chosen by GameCanvas.stateArg, then sets gameState to stateArg. The work
 * reads and writes GameCanvas static fields and the game instance, so stateArg must be set before
 * the thread starts. stateArg is read again at the end, so changing it during the run changes the
 * final state. Case 1 loads at most once, guarded by levelAssetsLoaded, and shows -1 while it
 * loads. Any stateArg value not listed only gets the two gameState writes.
 */
public final class StateThread extends Thread {
    public GameCanvas game;

    public StateThread(GameCanvas gameCanvas) {
        this.game = gameCanvas;
    }

    /**
     * Clears the text lines, loads entry wordId from /word.txt and lays it out in a width x height
     * box.
     */
    private void showWord(int wordId, int width, int height) {
        GameCanvas.resetLines();
        GameCanvas.currentIndex = 1;
        // The entry key is the decimal text of wordId, so wordId 95 looks up "95".
        GameCanvas.loadText("/word.txt", 5,
                new StringBuffer(String.valueOf(wordId)).toString());
        GameCanvas.layoutText(game.font, 1, width, height);
    }

    /**
     * Loads every image whose index is listed in imageGroups[group]. Cases 0 and 1 pass stateArg
     * itself as the group number.
     */
    private static void loadTileGroup(int group) {
        // Each listed index picks the file name from imageNames and is also the slot in images, so
        // an image is stored at the same index as its name.
        for (int index = 0; index < GameCanvas.imageGroups[group].length; index++) {
            GameCanvas.images[GameCanvas.imageGroups[group][index]] = 
                    GameCanvas.loadImage(
                            GameCanvas.imageNames[GameCanvas.imageGroups[group][index]]);
        }
    }

    @Override
    public final void run() {
        // 2 is the default prompt id; case 21 relies on it, and the other prompt cases overwrite
        // it.
        int promptId = 2;
        // gameState stays at -10 while the switch runs, except that case 1 may set -1.
        GameCanvas.gameState = -10;
        int promptHeight;
        switch (GameCanvas.stateArg) {
            default:
                break;
            case 0:
                // Group 0 images load before the rectangle tables are built. The results of the
                // first four createRects calls are discarded; only those for 5 to 8 are kept.
                loadTileGroup(GameCanvas.stateArg);
                GameCanvas.createRects(2);
                GameCanvas.createRects(0);
                GameCanvas.createRects(3);
                GameCanvas.createRects(4);
                GameCanvas.spriteRectsK = GameCanvas.createRects(5);
                GameCanvas.spriteRectsA = GameCanvas.createRects(6);
                GameCanvas.partRects = GameCanvas.createRects(7);
                GameCanvas.letterRects = GameCanvas.createRects(8);
                break;
            case 1:
                // After levelAssetsLoaded is set, a later case 1 goes straight to the final
                // gameState write without the -1 step.
                if (GameCanvas.levelAssetsLoaded) break;
                GameCanvas.gameState = -1;
                loadTileGroup(GameCanvas.stateArg);
                LevelScene.loadSpriteSets();
                GameCanvas.levelAssetsLoaded = true;
                break;
            case 2:
                // Word 1 is laid out only while firstPass is set; otherwise nothing happens in
                // this case.
                if (this.game.firstPass) showWord(1, 220, 300);
                break;
            case 3:
            case 30:
                // The marquee id is cursorState[0] + 101, so a cursorState[0] of 2 gives 103.
                this.game.startMarquee(this.game.cursorState[0] + 100 + 1);
                break;
            case 6:
                if (this.game.startFlag) showWord(10, 220, 135);
                break;
            case 7:
                showWord(95, 220, 280);
                break;
            case 8:
                // Chapter words start at entry 10, so chapter 3 shows entry 13.
                showWord(GameCanvas.currentChapter + 10, 230, 310);
                break;
            case 9:
                // Each run of case 9 replaces any earlier stageView, and enter() runs on this
                // thread.
                this.game.stageView = new LevelScene(this.game);
                this.game.stageView.enter();
                break;
            case 16:
                promptId = 4;
                promptHeight = 160;
                // Case 16 uses a fixed 160 px height, unlike cases 21 to 25, which take one line
                // off 310.
                this.game.startPrompt(promptId, 230, promptHeight, 1);
                break;
            case 21:
                // The prompt is one text line less than 310 px high. For example, a lineHeightPx
                // of 20 makes it 290 px high.
                promptHeight = 310 - GameCanvas.lineHeightPx;
                this.game.startPrompt(promptId, 230, promptHeight, 1);
                break;
            case 22:
                promptId = 8;
                promptHeight = 310 - GameCanvas.lineHeightPx;
                this.game.startPrompt(promptId, 230, promptHeight, 1);
                break;
            case 23:
                promptId = 7;
                promptHeight = 310 - GameCanvas.lineHeightPx;
                this.game.startPrompt(promptId, 230, promptHeight, 1);
                break;
            case 24:
                showWord(22, 220, 300);
                break;
            case 25:
                // Same height as case 21; only promptId differs: 21 uses 2, 22 uses 8, 23 uses 7
                // and 25 uses 1.
                promptHeight = 310 - GameCanvas.lineHeightPx;
                promptId = 1;
                this.game.startPrompt(promptId, 230, promptHeight, 1);
                break;
        }

        // Runs for unlisted states too, so when run() ends normally gameState equals stateArg as
        // read here.
        GameCanvas.gameState = GameCanvas.stateArg;
    }
}
