/*
 * Drives ScoreCanvas through its key codes, waiting on its public screen number after each press
 * and reading its private fields and methods by reflection. Setup points score.gateway at a
 * ScoreServer on a free port, clears the static hasUploaded and deletes the score and lxx record
 * stores, so every test starts with no name, board or upload. Tests that need other answers start
 * their own HttpServer through gateway(), which repoints the property; @After stops both servers.
 * Two tests capture System.out to read the SMS lines the canvas prints, and each test ends with
 * backToGame so no canvas loop outlives it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Leaderboard, score submission and castle picture upload (ScoreCanvas) in the running game, with
 * a local score server (stubs/ScoreServer) behind ScoreCanvas's gateway setting score.gateway.
 */
public class ScoreCanvasTest {
    private static final String SMS_INFO = "SCORE|5550100";
    /**
     * Ranking body: a header whose second field holds the best score and online rank and whose
     * third holds the place shown after a submission, then rows of rank|name|score|, three here,
     * so displayLines[4] is the second row's name.
     */
    private static final String RANKING = "133:7|640:1|1:\r\n1|张三|640|\r\n2|李四|500|\r\n3|王五|320|\r\n";

    private GameCanvas game;
    private Display display;
    private ScoreServer server;
    private HttpServer gateway;

    @Before
    public void startGameAndServer() throws Exception {
        game = GameHarness.mainMenu();
        display = Display.getDisplay(GTSMIDlet.instance);
        // Port 0 lets the server take any free port, read back through port() for the property
        // below.
        server = new ScoreServer(0);
        System.setProperty("score.gateway", "127.0.0.1:" + server.port());
        // A new user: no name, board or upload yet.
        ScoreCanvas.hasUploaded = false;
        for (String store : new String[] {"score", "lxx"}) {
            // made first if missing, so that the delete finds it
            RecordStore.openRecordStore(store, true).closeRecordStore();
            RecordStore.deleteRecordStore(store);
        }
    }

    @After
    public void stopServer() {
        server.stop();
        // Only tests that called gateway() set this field; the server in
        // httpPostFollowsARedirectToItsHost is a local and is stopped by that test.
        if (gateway != null) {
            gateway.stop(0);
        }
    }

    @Test
    public void localBoardShowsItsRowsAndBackReturnsToTheGame() throws Exception {
        ScoreCanvas board = openFromMenu(3);
        assertEquals(0, board.screen);
        // The board is painted into an image so pixels can be read back: each of five rows, 45
        // pixels apart from y=34, must carry the row colour at x=10, the last at y=34+4*45=214.
        Image shot = Image.createImage(240, 320);
        board.paint(shot.getGraphics());
        int[] pixel = new int[1];
        for (int row = 0; row < 5; row++) {
            shot.getRGB(pixel, 0, 1, 10, 34 + row * 45, 1, 1);
            // getRGB gives ARGB, so the mask drops the alpha byte before the colour is compared.
            assertEquals(0xcbd8f2, pixel[0] & 0xffffff);
        }
        // With the stores deleted the board is empty, yet its fifth row still gets the placeholder
        // name.
        assertEquals("无数据", ((String[]) field(board, "names"))[4]);
        backToGame(board, -7);
    }

    @Test
    public void viewShowsNoUploadScreenBeforeAnUploadAndTheOnlineRankingAfterOne() throws Exception {
        ScoreCanvas view = openFromMenu(3);
        // With hasUploaded false, fire on the board leads to screen 8 instead of a ranking
        // request; fire again returns to the board.
        press(view, -5, 8);
        press(view, -5, 0);
        backToGame(view, -7);
        // A submitted score counts as the upload, so the board opened next asks the server for its
        // ranking.
        ScoreCanvas score = scoreCanvas();
        submit(score, 640);
        press(score, -7, 0);
        backToGame(score, -7);

        ScoreCanvas online = openFromMenu(3);
        // Screen 3 is the ranking request from the board and screen 4 its answer, after a network
        // round trip, hence the longer wait.
        press(online, -5, 3);
        GameHarness.waitFor(() -> online.screen == 4, 10000);
        assertTrue((Boolean) field(online, "onlineMode"));
        String[] lines = (String[]) field(online, "displayLines");
        assertEquals("640", lines[2]);
        assertEquals("您的最高分:640", lines[4]);
        press(online, -7, 0);
        backToGame(online, -7);
    }

    @Test
    public void scoreAfterGameOverIsNamedStoredSentAndShownInTheOnlineRanking() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        ScoreCanvas score = scoreCanvas();
        try {
            score.submitScore(133, 870);
            // -6 opens the name dialog of a new user; nameForm waits until the form's OK reaches
            // this canvas.
            score.keyPressed(-6);
            Form form = nameForm(score);
            // An empty name and a five-character one are both refused: an Alert shows, nickname
            // stays empty and the form comes back.
            for (String name : new String[] {"", "一二三四五"}) {
                ((TextField) form.get(0)).setString(name);
                score.commandAction((Command) field(score, "okButton"), form);
                GameHarness.waitFor(() -> display.getCurrent() instanceof Alert, 3000);
                assertEquals("", field(score, "nickname"));
                GameHarness.waitFor(() -> display.getCurrent() == form, 5000);
            }
            // The form is already shown, so enterName only fills in the accepted name and presses
            // OK.
            enterName(score, form);
            // -6 shows the local board; fire there sends the score, screen 2 while the request
            // runs and 4 once the ranking is in.
            press(score, -6, 0);
            press(score, -5, 2);
            GameHarness.waitFor(() -> score.screen == 4, 10000);
        } finally {
            System.setOut(out);
        }
        assertEquals("张三", ((String[]) field(score, "names"))[0]);
        assertEquals("870", ((String[]) field(score, "scores"))[0]);
        // The SMS text carries game id 133, score 870 and the name percent-encoded as UTF-8, the
        // form urlEncode is tested for below.
        assertTrue(printed.toString("UTF-8").contains("SMS to sms://5550100: SCORE 0*SCO_"));
        assertTrue(printed.toString("UTF-8").contains("_133_YOUR_GAME_CODE_870_%E5%BC%A0%E4%B8%89_"));
        String[] lines = (String[]) field(score, "displayLines");
        assertEquals("870", lines[2]);
        assertEquals("第 1", lines[5]);
        press(score, -7, 0);
        backToGame(score, -7);
    }

    @Test
    public void castleUploadShowsTheReturnedPictureAndFireReturns() throws Exception {
        ScoreCanvas upload = openUpload();
        GameHarness.waitFor(() -> upload.screen == 14, 10000);
        int parts = upload.picData.split(",").length;
        // The returned picture is one 16-pixel strip per comma-separated part of picData; three
        // parts give a height of 48.
        assertEquals(16 * parts, upload.responseImage.getHeight());
        // On the picture screen fire, not -7, leads back to the game.
        backToGame(upload, -5);
    }

    @Test
    public void withTheServerStoppedTheFailureTextShowsAndItsKeyReturns() throws Exception {
        // With ScoreServer stopped every request fails, so the upload ends on screen 15 and a
        // later score on the failure text.
        server.stop();
        ScoreCanvas upload = openUpload();
        GameHarness.waitFor(() -> upload.screen == 15, 10000);
        backToGame(upload, -5);

        scoreShowsTheFailureText();
    }

    @Test
    public void parseRankingReadsRowsAndThePlayersLine() throws Exception {
        ScoreCanvas score = scoreCanvas();
        // parseRanking lays out its lines by the current screen: 2 is the ranking after a
        // submission, 3 the one viewed from the board.
        score.screen = 2;
        // Rows may share one line: they are read in groups of three fields, then come a blank, the
        // place label and the header's third field as the place.
        call(score, "parseRanking", "133:7|900:2|3:\r\n1|A|950|2|B|900|3|C|880|\r\n");
        assertArrayEquals(new String[] {"1", "A", "950", "2", "B", "900", "3", "C", "880", "", "您的排名：", "第 3"},
                Arrays.copyOf((String[]) field(score, "displayLines"), 12));
        // On screen 3 the header's second field gives the best score and online rank instead.
        score.screen = 3;
        call(score, "parseRanking", "133:7|900:2|3:\r\n1|A|950|");
        assertArrayEquals(new String[] {"1", "A", "950", "", "您的最高分:900", "最高网络排名:2"},
                Arrays.copyOf((String[]) field(score, "displayLines"), 6));
        call(score, "parseRanking", "133:0|0:0|0:\r\n");
        assertEquals("目前没有玩家", ((String[]) field(score, "displayLines"))[1]);
    }

    @Test
    public void urlEncodeWritesChineseAsUtf8AndKeepsAscii() throws Exception {
        // Each Chinese character becomes its three UTF-8 bytes in upper-case hex; ASCII letters
        // pass through unchanged.
        assertEquals("%E5%BC%A0%E4%B8%89ab", call(scoreCanvas(), "urlEncode", "张三ab"));
    }

    @Test
    public void localBoardTakesAScoreBeforeTheFirstItBeatsAndListsOneThatBeatsNone() throws Exception {
        // Each score goes before the first stored one it beats, so the second 300 lands after the
        // first, and 0, beating none, not even the empty row's 0, is listed as a sixth row.
        int[] submitted = {500, 300, 400, 300, 0};
        String[][] expected = {{"500", "0"}, {"500", "300", "0"}, {"500", "400", "300", "0"},
                {"500", "400", "300", "300", "0"}, {"500", "400", "300", "300", "0", "0"}};
        ScoreCanvas score = null;
        for (int i = 0; i < submitted.length; i++) {
            // Each round after the first closes the previous canvas before a new one takes the
            // next score.
            if (i > 0) {
                backToGame(score, -7);
            }
            score = scoreCanvas();
            score.submitScore(133, submitted[i]);
            // Only the first submission asks for a name; later ones reach the board with -6 at
            // once.
            if (i == 0) {
                enterName(score, null);
            }
            press(score, -6, 0);
            assertArrayEquals(expected[i], Arrays.copyOf((String[]) field(score, "scores"), expected[i].length));
        }
        // The sixth row, holding a score that placed nowhere, carries its own label instead of a
        // name.
        assertEquals("你本次积分", ((String[]) field(score, "names"))[5]);
        backToGame(score, -7);
    }

    @Test
    public void httpPostFollowsARedirectToItsHost() throws Exception {
        // A local rather than the gateway field, so @After never sees it and the finally block
        // stops it.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            boolean redirect = exchange.getRequestHeaders().getFirst("X-Online-Host").startsWith("www.");
            exchange.getResponseHeaders().set("Location", "http://other.example:81/scorewithprize/x.aspx");
            exchange.sendResponseHeaders(redirect ? 302 : 200, -1);
            exchange.close();
        });
        gateway.start();
        System.setProperty("score.gateway", "127.0.0.1:" + gateway.getAddress().getPort());
        try {
            ScoreCanvas score = scoreCanvas();
            // The redirected post returns true and keeps the Location's host:port and its path.
            assertEquals(true, call(score, "httpPost", "/scorewithprize/download.aspx", "mc=1"));
            assertEquals("other.example:81", score.host);
            assertEquals("/scorewithprize/x.aspx", score.redirectUrl);
            // The second post carries the new host in X-Online-Host, gets a 200 and returns false.
            assertEquals(false, call(score, "httpPost", "/scorewithprize/download.aspx", "mc=1"));
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    public void answersWithoutAPictureOrAnSmsNumberShowTheFailureText() throws Exception {
        // A one-element array lets the handler see answers changed later in the test.
        String[] smsInfo = {SMS_INFO};
        // Every answer is 200, but only .txt paths carry SMS info; the rest hold neither a picture
        // nor a ranking.
        gateway(exchange -> answer(exchange, 200,
                exchange.getRequestURI().getPath().endsWith(".txt") ? smsInfo[0] : "Service unavailable"));
        ScoreCanvas upload = openUpload();
        GameHarness.waitFor(() -> upload.screen == 15, 10000);
        backToGame(upload, -5);

        smsInfo[0] = "Service unavailable";
        scoreShowsTheFailureText();
    }

    @Test
    public void tryingAgainAfterAFailedRankingSendsTheScoreSmsAgain() throws Exception {
        String[] ranking = {null};
        String[] smsInfo = {SMS_INFO};
        gateway(exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(".txt")) {
                answer(exchange, 200, smsInfo[0]);
            } else {
                // Until ranking[0] is set, ranking requests get a 500 with no body.
                answer(exchange, ranking[0] == null ? 500 : 200, ranking[0] == null ? "" : ranking[0]);
            }
        });
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        ScoreCanvas score = scoreCanvas();
        try {
            submit(score, 640);
            assertEquals("网络连接失败", ((String[]) field(score, "displayLines"))[0]);
            press(score, -7, 0);
            ranking[0] = RANKING;
            // After -7, fire on the board tries again: the SMS is printed once more and this time
            // the ranking arrives.
            press(score, -5, 2);
            GameHarness.waitFor(() -> score.screen == 4, 10000);
            assertTrue((Boolean) field(score, "onlineMode"));
            // a failed SMS-info fetch shows the failure text and sends no SMS to the earlier number
            press(score, -7, 0);
            smsInfo[0] = "Service unavailable";
            press(score, -5, 4);
            // The pause gives any SMS print time to appear before the output is read.
            Thread.sleep(1500);
        } finally {
            System.setOut(out);
        }
        assertFalse((Boolean) field(score, "onlineMode"));
        // With limit -1 trailing pieces are kept, so pieces minus one counts the SMS lines: two,
        // from the first try and the retry.
        assertEquals(2, printed.toString("UTF-8").split("SMS to sms://5550100: SCORE 0\\*SCO_", -1).length - 1);
        press(score, -7, 0);
        backToGame(score, -7);
    }

    @Test
    public void theRankingIsReadFromThePathARedirectNames() throws Exception {
        gateway(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".txt")) {
                answer(exchange, 200, SMS_INFO);
            } else if (path.equals("/scorewithprize/download.aspx")) {
                exchange.getResponseHeaders().set("Location", "http://other.example:81/scorewithprize/rank.aspx");
                answer(exchange, 302, "");
            } else {
                answer(exchange, path.equals("/scorewithprize/rank.aspx") ? 200 : 404, RANKING);
            }
        });
        ScoreCanvas score = scoreCanvas();
        submit(score, 640);
        assertTrue((Boolean) field(score, "onlineMode"));
        assertEquals("李四", ((String[]) field(score, "displayLines"))[4]);
        press(score, -7, 0);
        backToGame(score, -7);
    }

    /** A score submitted now shows the failure text; its keys lead back to the game. */
    private void scoreShowsTheFailureText() throws Exception {
        ScoreCanvas score = scoreCanvas();
        submit(score, 300);
        assertFalse((Boolean) field(score, "onlineMode"));
        assertEquals("网络连接失败", ((String[]) field(score, "displayLines"))[0]);
        press(score, -7, 0);
        backToGame(score, -7);
    }

    /** Points score.gateway at a server that answers every request with the given handler. */
    private void gateway(HttpHandler handler) throws Exception {
        // Kept in the field so @After stops it; loopback and port 0 keep it local on a free port.
        gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", handler);
        gateway.start();
        System.setProperty("score.gateway", "127.0.0.1:" + gateway.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        // -1 tells HttpServer there is no body, while 0 would mean a chunked body, so an empty
        // text sends -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Main menu entry 3 is the leaderboard; entry 2 uploads the castle (a text, then its view). */
    private ScoreCanvas openFromMenu(int entry) throws Exception {
        // Down presses count from the first entry, where each test's menu starts.
        for (int i = 0; i < entry; i++) {
            GameHarness.press(game, -2);
        }
        GameHarness.press(game, -5);
        if (entry == 2) {
            GameHarness.press(game, -6);
            GameHarness.press(game, -6);
        }
        // The canvas appears after the key handling, so the display is polled until it is current.
        GameHarness.waitFor(() -> display.getCurrent() instanceof ScoreCanvas, 5000);
        return (ScoreCanvas) display.getCurrent();
    }

    private ScoreCanvas openUpload() throws Exception {
        ScoreCanvas upload = openFromMenu(2);
        enterName(upload, null);
        // For a new user the upload also needs a name; -6 then starts the request, screen 2.
        press(upload, -6, 2);
        return upload;
    }

    /** A new user's name: -6 opens the name dialog (unless it is open already), OK closes it. */
    private void enterName(ScoreCanvas score, Form open) throws Exception {
        if (open == null) {
            score.keyPressed(-6);
            nameForm(score);
        }
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(0)).setString("张三");
        score.commandAction((Command) field(score, "okButton"), form);
        GameHarness.waitFor(() -> display.getCurrent() == score, 3000);
    }

    /** The name dialog once it is shown and listens to the canvas: only then can its OK reach the canvas. */
    private Form nameForm(ScoreCanvas score) throws Exception {
        // getCommandListener is not public, hence the reflective call with setAccessible.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        GameHarness.waitFor(() -> display.getCurrent() instanceof Form && listener.invoke(display.getCurrent()) == score,
                3000);
        return (Form) display.getCurrent();
    }

    private void submit(ScoreCanvas score, int points) throws Exception {
        score.submitScore(133, points);
        enterName(score, null);
        press(score, -6, 0);
        press(score, -5, 2);
        GameHarness.waitFor(() -> score.screen == 4, 10000);
    }

    /** Presses a key on the canvas and waits for the screen it leads to. */
    private static void press(ScoreCanvas score, int keyCode, int screen) throws Exception {
        score.keyPressed(keyCode);
        GameHarness.waitFor(() -> score.screen == screen, 5000);
    }

    /** As the game does before it shows a ScoreCanvas: waitingResult keeps its state while hidden. */
    private ScoreCanvas scoreCanvas() throws Exception {
        Field waiting = GameCanvas.class.getDeclaredField("waitingResult");
        waiting.setAccessible(true);
        waiting.set(game, true);
        return new ScoreCanvas(display, game);
    }

    private void backToGame(ScoreCanvas score, int keyCode) throws Exception {
        score.keyPressed(keyCode);
        // running is the canvas's loop flag; waiting for it to clear keeps that loop from carrying
        // into the next step.
        GameHarness.waitFor(() -> display.getCurrent() == game && !(Boolean) field(score, "running"), 5000);
        assertSame(game, display.getCurrent());
    }

    private static Object field(ScoreCanvas score, String name) throws Exception {
        Field field = ScoreCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(score);
    }

    private static Object call(ScoreCanvas score, String name, String... arguments) throws Exception {
        // Every argument is typed String, so only methods whose parameters are all String can be
        // called.
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        Method method = ScoreCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(score, (Object[]) arguments);
    }
}
