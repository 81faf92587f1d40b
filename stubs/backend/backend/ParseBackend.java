// Stand-in for the game's Parse backend (a game's server, not rebuilt): a small HTTP server on
// this machine that answers the Parse SDK's calls to the two cloud functions the app uses,
// from players kept in memory and put in by whoever starts it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers cloud-function calls from players held in memory: handle takes the function name from
 * the last path segment, call runs it under the object's lock, and find matches a player by id or
 * screen name. Any failure answers with status 400 and code 141. Unlike Parse Server, this stub
 * checks no application id or key headers.
 */
public class ParseBackend {

    static class Player {
        String id;
        String screenName;
        int score;
        long shieldEndsMillis;
    }

    private final List<Player> players = new ArrayList<>();
    private final HttpServer server;

    public ParseBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/parse/functions/", this::handle);
        server.start();
    }

    public synchronized void addPlayer(String id, String screenName, int score, long shieldEndsMillis) {
        Player player = new Player();
        player.id = id;
        player.screenName = screenName;
        player.score = score;
        player.shieldEndsMillis = shieldEndsMillis;
        players.add(player);
    }

    public synchronized int score(String id) {
        return find(id, null).score;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        try {
            Object result = call(path.substring(path.lastIndexOf('/') + 1), new JSONObject(body));
            answer = new JSONObject().put("result", result).toString();
        } catch (IllegalArgumentException | JSONException e) {
            status = 400;
            answer = "{\"code\": 141, \"error\": " + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Object call(String function, JSONObject params) throws JSONException {
        switch (function) {
            case "userHasActiveShield":
                long millisLeft = find(params.getString("friendId"), null).shieldEndsMillis - System.currentTimeMillis();
                return String.valueOf(Math.max(0, millisLeft / 1000));
            case "updateFriendScore":
                Player player = find(null, params.getString("screenname"));
                player.score += params.getInt("scoreDelta");
                return String.valueOf(player.score);
            default:
                throw new IllegalArgumentException("no cloud function " + function);
        }
    }

    private Player find(String id, String screenName) {
        for (Player player : players) {
            if (player.id.equals(id) || player.screenName.equals(screenName)) {
                return player;
            }
        }
        throw new IllegalArgumentException("no such player");
    }
}
