/*
 * Stand-in for the game's score server, which ScoreCanvas reaches through the phone's gateway (set
 * it with -Dscore.gateway=host:port). Serves the three paths ScoreCanvas asks for:
 * /scorewithprize/FreeSMSInfo.txt ("<sms header>|<number>"), /scorewithprize/download.aspx
 * (mc, score, gameid: keeps each player's best score and answers the ranking text parseRanking
 * reads) and /Mcastle/BuildPicture.aspx (data=<part ids>: answers a PNG with one band per part).
 * Start: java -cp target/classes ScoreServer <port>
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    private final HttpServer server;
    private final Map<String, Map<String, Integer>> bestScores = new HashMap<>(); // game id -> mc -> best score

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scorewithprize/FreeSMSInfo.txt",
                exchange -> answer(exchange, "text/plain", "SCORE|5550100".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/scorewithprize/download.aspx", exchange -> answer(exchange,
                "text/plain; charset=UTF-8", ranking(parameters(exchange)).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/Mcastle/BuildPicture.aspx",
                exchange -> answer(exchange, "image/png", picture(parameters(exchange).get("data"))));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Score server on port " + new ScoreServer(Integer.parseInt(args[0])).port());
    }

    // Parameters of the query and of the posted form
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    /*
     * "<game id>:<mc>|<best score of mc>:<best rank of mc>|<rank of this score>:" then up to five rows
     * "<rank>|<mc>|<score>|", best first (ScoreCanvas keeps room for five).
     */
    private synchronized String ranking(Map<String, String> parameters) {
        String mc = parameters.get("mc");
        int score = Integer.parseInt(parameters.get("score"));
        Map<String, Integer> board = bestScores.computeIfAbsent(parameters.get("gameid"), id -> new HashMap<>());
        board.merge(mc, score, Math::max);
        StringBuilder text = new StringBuilder().append(parameters.get("gameid")).append(':').append(mc)
                .append('|').append(board.get(mc)).append(':').append(rank(board, board.get(mc)))
                .append('|').append(rank(board, score)).append(":\r\n");
        board.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(5)
                .forEach(row -> text.append(rank(board, row.getValue())).append('|').append(row.getKey())
                        .append('|').append(row.getValue()).append("|\r\n"));
        return text.toString();
    }

    private static int rank(Map<String, Integer> board, int score) {
        return 1 + (int) board.values().stream().filter(other -> other > score).count();
    }

    // One band per part, top to bottom in the posted order, its colour taken from the part id
    private static byte[] picture(String partIds) throws IOException {
        String[] parts = partIds.split(",");
        BufferedImage image = new BufferedImage(120, 16 * parts.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        for (int i = 0; i < parts.length; i++) {
            int id = Integer.parseInt(parts[i].trim());
            graphics.setColor(Color.getHSBColor(id * 0.137f, 0.7f, 0.9f));
            graphics.fillRect(0, 16 * i, 120, 15);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
