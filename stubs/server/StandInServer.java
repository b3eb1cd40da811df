// Plain stand-in for the maker's servers, which are not rebuilt here: the account (sign-in) service
// that OAuthService posts to, and the update feed that AppUpdateChecker reads. A JDK single-file
// program; accounts, PINs and sessions live in memory. The emailed PIN is printed on the console.
//   java stubs/server/StandInServer.java [port, default 8444] [newest version code, default 16]
// Point the app at it with the JVM properties
//   -Dnewnote.oauth.url=http://127.0.0.1:8444/oauth -Dnewnote.update.url=http://127.0.0.1:8444/version.json
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final Map<String, String> passwords = new HashMap<>(); // email -> password
    private static final Map<String, String> pins = new HashMap<>();      // email -> pending PIN
    private static final Map<String, String> sessions = new HashMap<>();  // token -> email
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8444;
        int newestVersion = args.length > 1 ? Integer.parseInt(args[1]) : 16;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version.json", exchange -> send(exchange, "{\"versionCode\":" + newestVersion + "}"));
        server.createContext("/oauth", exchange -> {
            Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String reply;
            synchronized (StandInServer.class) {
                reply = answer(request);
            }
            send(exchange, reply);
        });
        server.start();
        System.out.println("Stand-in account server and update feed on http://127.0.0.1:" + port + " (newest version " + newestVersion + ")");
    }

    private static String answer(Map<String, String> request) {
        String action = request.getOrDefault("action", "");
        String email = request.getOrDefault("email", "");
        String token = request.getOrDefault("token", "");
        switch (action) {
            case "": // PIN sign-in: without a pin a PIN is "emailed", with one it is checked
                if (email.isEmpty() || token.isEmpty()) return error("email and token are required");
                String pin = request.get("pin");
                if (pin == null) {
                    String made = String.format("%06d", random.nextInt(1_000_000));
                    pins.put(email, made);
                    System.out.println("PIN for " + email + ": " + made);
                    return "{\"sent\":true}";
                }
                if (!pin.equals(pins.get(email))) return error("Wrong PIN");
                pins.remove(email);
                sessions.put(token, email);
                return "{\"token\":" + quote(token) + ",\"email\":" + quote(email) + "}";
            case "passwordLogin":
                String saved = passwords.get(email);
                if (saved == null || !saved.equals(request.get("password"))) return error("Wrong email or password");
                sessions.put(token, email);
                return "{\"token\":" + quote(token) + ",\"email\":" + quote(email) + "}";
            case "checkSession":
                String owner = sessions.get(token);
                if (owner == null) return error("Unknown session");
                return "{\"email\":" + quote(owner) + ",\"hasPassword\":" + passwords.containsKey(owner) + "}";
            case "setPassword":
            case "changePassword":
                String account = sessions.get(token);
                if (account == null) return error("Unknown session");
                String password = request.getOrDefault("password", "");
                if (password.isEmpty()) return error("Empty password");
                if (passwords.containsKey(account) && !passwords.get(account).equals(request.get("oldPassword")))
                    return error("Wrong current password");
                passwords.put(account, password);
                return "{\"saved\":true}";
            default:
                return error("Unknown action");
        }
    }

    // The app sends flat JSON objects whose values are strings.
    private static Map<String, String> parse(String json) {
        Map<String, String> values = new HashMap<>();
        Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        while (m.find()) values.put(unescape(m.group(1)), unescape(m.group(2)));
        return values;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\' || i + 1 >= value.length()) { out.append(c); continue; }
            char next = value.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'u': out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(next);
            }
        }
        return out.toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
