/*
 * Serves each path from lists held in memory and filled once from the seed file, so whatever a
 * test posts stays visible to later requests until the server is dropped. Unlike twitter.com, a
 * timeline holds every matching status rather than a limited page, and each status carries only
 * its text and screen name, without the id and creation time that twitter.com sends.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the twitter.com API, which can't be had here: an HTTP server on loopback that serves
 * the paths the MIDlet calls, with HTTP Basic sign-in. Its users, statuses and direct messages live
 * in memory, seeded from twitter-seed.txt beside this file. start() also sets the JVM's HTTP proxy
 * to it, so that the MIDlet's http://twitter.com/... requests reach it. main starts it, then the
 * emulator window with the given arguments (the MIDlet suite jar).
 */
public final class TwitterStandIn {

    static final class User {
        String name;
        String password;
        boolean featured;
        Set<String> follows = new HashSet<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /** Oldest first; each is { screen name, text }. */
    final List<String[]> statuses = new ArrayList<>();
    /** Oldest first; each is { sender, recipient, text }. */
    final List<String[]> directs = new ArrayList<>();
    HttpServer server;

    public static void main(String[] args) throws Exception {
        start();
        org.microemu.app.Main.main(args);
    }

    public static TwitterStandIn start() throws IOException {
        TwitterStandIn twitter = new TwitterStandIn();
        for (String line : Files.readAllLines(Paths.get("stubs", "twitter-seed.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split(" ", line.startsWith("direct") ? 4 : 3);
            if (f[0].equals("user")) {
                User user = new User();
                user.name = f[1];
                user.password = f[2].split(" ")[0];
                user.featured = f[2].endsWith(" featured");
                twitter.users.put(user.name, user);
            } else if (f[0].equals("follow")) {
                twitter.users.get(f[1]).follows.add(f[2]);
            } else if (f[0].equals("status")) {
                twitter.statuses.add(new String[] { f[1], f[2] });
            } else if (f[0].equals("direct")) {
                twitter.directs.add(new String[] { f[1], f[2], f[3] });
            }
        }
        twitter.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        twitter.server.createContext("/", twitter::handle);
        twitter.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(twitter.server.getAddress().getPort()));
        return twitter;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        User caller = signIn(exchange.getRequestHeaders().getFirst("Authorization"));
        if (caller == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Twitter API\"");
            answer(exchange, 401, "Could not authenticate you.");
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).lines().collect(Collectors.joining()).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String me = caller.name;
        switch (exchange.getRequestURI().getPath()) {
            case "/statuses/update.json":
                statuses.add(new String[] { me, form.get("status") });
                answer(exchange, 200, "{\"text\":\"" + json(form.get("status")) + "\",\"user\":{\"screen_name\":\"" + me + "\"}}");
                break;
            case "/direct_messages/new.xml":
                if (!users.containsKey(form.get("user"))) {
                    answer(exchange, 404, "Not found");
                    break;
                }
                directs.add(new String[] { me, form.get("user"), form.get("text") });
                answer(exchange, 200, direct(directs.get(directs.size() - 1)));
                break;
            case "/statuses/friends_timeline.xml":
                answer(exchange, 200, timeline(s -> s[0].equals(me) || caller.follows.contains(s[0])));
                break;
            case "/statuses/public_timeline.xml":
                answer(exchange, 200, timeline(s -> true));
                break;
            case "/statuses/user_timeline.xml":
                answer(exchange, 200, timeline(s -> s[0].equals(me)));
                break;
            case "/direct_messages.xml":
                StringBuilder xml = new StringBuilder("<direct-messages>");
                for (int i = directs.size() - 1; i >= 0; i--) {
                    if (directs.get(i)[1].equals(me)) {
                        xml.append(direct(directs.get(i)));
                    }
                }
                answer(exchange, 200, xml.append("</direct-messages>").toString());
                break;
            case "/statuses/friends.xml":
                answer(exchange, 200, users(u -> caller.follows.contains(u.name)));
                break;
            case "/statuses/followers.xml":
                answer(exchange, 200, users(u -> u.follows.contains(me)));
                break;
            case "/statuses/featured.xml":
                answer(exchange, 200, users(u -> u.featured));
                break;
            default:
                answer(exchange, 404, "Not found");
        }
    }

    private User signIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        User user = users.get(credentials[0]);
        return user != null && credentials.length == 2 && user.password.equals(credentials[1]) ? user : null;
    }

    private String timeline(Predicate<String[]> shown) {
        StringBuilder xml = new StringBuilder("<statuses>");
        for (int i = statuses.size() - 1; i >= 0; i--) {
            String[] status = statuses.get(i);
            if (shown.test(status)) {
                xml.append("<status><text>").append(xml(status[1])).append("</text><user><screen_name>")
                    .append(status[0]).append("</screen_name></user></status>");
            }
        }
        return xml.append("</statuses>").toString();
    }

    /** Each user with its latest status, or an empty one. */
    private String users(Predicate<User> listed) {
        StringBuilder xml = new StringBuilder("<users>");
        for (User user : users.values()) {
            if (listed.test(user)) {
                String latest = "";
                for (String[] status : statuses) {
                    latest = status[0].equals(user.name) ? status[1] : latest;
                }
                // Each listed user carries only a screen name and its latest status text, whereas
                // twitter.com's user elements carry further fields such as id and name.
                xml.append("<user><screen_name>").append(user.name).append("</screen_name><status><text>")
                    .append(xml(latest)).append("</text></status></user>");
            }
        }
        return xml.append("</users>").toString();
    }

    private static String direct(String[] message) {
        return "<direct_message><text>" + xml(message[2]) + "</text><sender_screen_name>" + message[0]
            + "</sender_screen_name><recipient_screen_name>" + message[1] + "</recipient_screen_name></direct_message>";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.toString();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/xml" : body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
