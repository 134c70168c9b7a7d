/*
 * Stand-in for the game server, which is not here: it answers, on this machine's loopback, the two calls that
 * StoreActivity makes (api/profile.php and api/store.php), from players and bird prices kept in memory.
 *
 * By hand:  java stubs/server/gameserver/GameServer.java PORT PRICE1,PRICE2,PRICE3 EMAIL:PASSWORD:POINTS ...
 * then point the app at it with the system property websiteUrl=http://127.0.0.1:PORT
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    private static final List<String> BIRDS = List.of("birdOne", "birdTwo", "birdThree");

    private static class Player {
        final String password;
        int points;
        final boolean[] owned = new boolean[BIRDS.size()];

        Player(String password, int points) {
            this.password = password;
            this.points = points;
        }
    }

    private final int[] prices;
    private final Map<String, Player> players = new HashMap<>();
    private final HttpServer http;

    /** Starts serving on 127.0.0.1:port (0 for a free port); each player is "email:password:points". */
    public GameServer(int port, int[] prices, String... players) throws IOException {
        this.prices = prices;
        for (String player : players) {
            String[] fields = player.split(":");
            this.players.put(fields[0], new Player(fields[1], Integer.parseInt(fields[2])));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/profile.php", exchange -> answer(exchange, profile(form(exchange))));
        http.createContext("/api/store.php", exchange -> answer(exchange, buy(form(exchange))));
        http.start();
    }

    /** The address to give the app as websiteUrl. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The profile, each value between its marker pair; none for an unknown email or a wrong password. */
    private synchronized String profile(Map<String, String> form) {
        Player player = players.get(form.get("email"));
        if (player == null || !player.password.equals(form.get("password"))) {
            return "Wrong email or password";
        }
        return "M1" + player.points + "M2"
                + "B1" + prices[0] + "B2" + "C1" + prices[1] + "C2" + "D1" + prices[2] + "D2"
                + "P1" + owned(player, 0) + "P2" + "O1" + owned(player, 1) + "O2" + "U1" + owned(player, 2) + "U2";
    }

    /** Takes the bird's price off the player's points and marks the bird owned. */
    public synchronized String buy(Map<String, String> form) {
        Player player = players.get(form.get("email"));
        int bird = BIRDS.indexOf(form.get("bird"));
        if (player == null || bird < 0) {
            return "Error";
        }
        if (player.points < prices[bird]) {
            return "No enough points";
        }
        player.points -= prices[bird];
        player.owned[bird] = true;
        return "Success";
    }

    private static int owned(Player player, int bird) {
        return player.owned[bird] ? 1 : 0;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] prices = args[1].split(",");
        GameServer server = new GameServer(Integer.parseInt(args[0]),
                new int[]{Integer.parseInt(prices[0]), Integer.parseInt(prices[1]), Integer.parseInt(prices[2])},
                List.of(args).subList(2, args.length).toArray(new String[0]));
        System.out.println("Game server stand-in at " + server.url());
    }
}
