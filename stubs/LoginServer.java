// A plain stand-in for the web panel's sign-in API, which can't be had here: it is not the panel.
// It serves POST /api/auth/login.php with accounts held in memory, given at start as email:password,
// and refuses an account's new device once it has used LIMIT distinct device_ids.
// Start by hand: java stubs/LoginServer.java PORT LIMIT email:password...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginServer {

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final int limit;
    private final HttpServer server;

    public LoginServer(int port, int limit, String... accounts) throws IOException {
        this.limit = limit;
        for (String account : accounts) {
            int colon = account.indexOf(':');
            passwords.put(account.substring(0, colon), account.substring(colon + 1));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/auth/login.php", this::login);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void login(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String email = field(body, "email");
        String device = field(body, "device_id");
        String password = passwords.get(email);
        if (password == null || !password.equals(field(body, "password"))) {
            reply(ex, 401, "{\"ok\":false,\"error\":\"Email o contraseña incorrectos.\"}");
            return;
        }
        Set<String> used = devices.computeIfAbsent(email, k -> new HashSet<>());
        if (!used.contains(device) && used.size() >= limit) {
            reply(ex, 429, "{\"ok\":false,\"error\":\"Esta cuenta ya está activa en " + limit + " dispositivo(s).\"}");
            return;
        }
        used.add(device);
        reply(ex, 200, "{\"ok\":true,\"token\":\"" + new BigInteger(130, random).toString(16) + "\"}");
    }

    // Reads a string member of the JSON body, or null when it is missing.
    private String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { out.append(c); continue; }
            c = s.charAt(++i);
            if (c == 'u') { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
        }
        return out.toString();
    }

    private void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new LoginServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("LoginServer on http://127.0.0.1:" + args[0] + "/api");
    }
}
