/*
 * Stand-in for the app's backend HTTP API (the service's real server can't be had here).
 * A small working server for this machine: JDK only, state in memory, every answer computed from
 * the requests. Run: java stubs/ApiServer.java [port]   (default 8080, on 127.0.0.1)
 * Settings (system properties): ttl = access token lifetime in seconds (900), free = free seconds
 * a day (3600). The ad network's server-side verification callback comes in on GET /v1/ads/ssv.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final long TTL = Long.getLong("ttl", 900), FREE = Long.getLong("free", 3600);
    static final int MAX_REWARDS = 3, REWARD_MINUTES = 15;

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String error) { super(error); this.code = code; }
    }

    /** Usage of one day: rx, tx, seconds, reward seconds, rewards. */
    static class Day { long rx, tx, seconds, rewardSeconds; int rewards; }

    static class User {
        final String id, email, password;
        final Map<LocalDate, Day> days = new HashMap<>();
        User(String id, String email, String password) { this.id = id; this.email = email; this.password = password; }
        Day today() { return days.computeIfAbsent(LocalDate.now(), d -> new Day()); }
        long remaining() { Day d = today(); return Math.max(0, FREE + d.rewardSeconds - d.seconds); }
    }

    record Server(int id, String name, String cc, String city, boolean premiumOnly, boolean healthy, int capacity, String publicKey) {}

    static class Session {
        final String id = UUID.randomUUID().toString(), address;
        final User user; final Server server;
        long rx, tx, last = System.currentTimeMillis();
        Session(User user, Server server, String address) { this.user = user; this.server = server; this.address = address; }
    }

    record Nonce(User user, long[] grantedSeconds) {}

    static final Map<String, User> usersByEmail = new HashMap<>();
    static final Map<String, User> refresh = new HashMap<>();
    static final Map<String, Object[]> access = new HashMap<>(); // token -> {user, expiry millis}
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Nonce> nonces = new HashMap<>();
    static final List<Server> servers = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static int nextAddress = 2;

    public static void main(String[] args) throws Exception {
        String[][] list = {{"Frankfurt", "DE", "f"}, {"Amsterdam", "NL", "f"}, {"Warsaw", "PL", "down"},
            {"New York", "US", "p"}, {"Tokyo", "JP", "p"}};
        for (String[] s : list) servers.add(new Server(servers.size() + 1, s[1] + " " + s[0], s[1], s[0],
            s[2].equals("p"), !s[2].equals("down"), 50, wireguardPublicKey()));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ApiServer::handle);
        http.start();
        System.out.println("API stand-in on http://127.0.0.1:" + port + "/");
    }

    /** A real X25519 public key: the last 32 bytes of its X.509 encoding. */
    static String wireguardPublicKey() throws Exception {
        byte[] enc = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(enc, enc.length - 32, enc.length));
    }

    static synchronized void handle(HttpExchange ex) {
        String body;
        int code = 200;
        try {
            Map<String, String> in = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), in, ex);
        } catch (Fail f) {
            code = f.code; body = "{\"error\":" + q(f.getMessage()) + "}";
        } catch (Exception e) {
            code = 400; body = "{\"error\":\"bad_request\"}";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        try {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    static String route(String call, Map<String, String> in, HttpExchange ex) throws Exception {
        switch (call) {
            case "POST /v1/auth/register" -> {
                String email = in.getOrDefault("email", "").trim().toLowerCase(), pw = in.getOrDefault("password", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "invalid_email");
                if (pw.isEmpty()) throw new Fail(400, "invalid_password");
                if (usersByEmail.containsKey(email)) throw new Fail(409, "email_taken");
                User u = new User(String.valueOf(usersByEmail.size() + 1), email, pw);
                usersByEmail.put(email, u);
                return tokens(u);
            }
            case "POST /v1/auth/login" -> {
                User u = usersByEmail.get(in.getOrDefault("email", "").trim().toLowerCase());
                if (u == null || !u.password.equals(in.get("password"))) throw new Fail(401, "invalid_credentials");
                return tokens(u);
            }
            case "POST /v1/auth/refresh" -> {
                User u = refresh.remove(in.getOrDefault("refreshToken", ""));
                if (u == null) throw new Fail(401, "invalid_refresh");
                return tokens(u);
            }
            case "POST /v1/auth/logout" -> { refresh.remove(in.getOrDefault("refreshToken", "")); return "{}"; }
            case "GET /v1/ads/ssv" -> {
                // The ad network's server-side verification callback: user_id and custom_data (the nonce).
                Map<String, String> p = query(ex.getRequestURI().getRawQuery());
                Nonce n = nonces.get(p.getOrDefault("custom_data", ""));
                if (n == null || !n.user.id.equals(p.get("user_id"))) throw new Fail(404, "unknown_nonce");
                if (n.grantedSeconds[0] == 0) {
                    Day d = n.user.today();
                    d.rewards++;
                    d.rewardSeconds += n.grantedSeconds[0] = REWARD_MINUTES * 60L;
                }
                return "{}";
            }
        }
        User u = auth(ex);
        if (call.equals("GET /")) return me(u);
        if (call.equals("GET /v1/vpn/servers")) {
            StringJoiner out = new StringJoiner(",", "[", "]");
            for (Server s : servers) out.add(String.format(
                "{\"id\":%d,\"name\":%s,\"country_code\":%s,\"city\":%s,\"premium_only\":%b,\"healthy\":%b," +
                    "\"locked\":%b,\"available\":%b,\"load\":%d,\"capacity\":%d}",
                s.id, q(s.name), q(s.cc), q(s.city), s.premiumOnly, s.healthy, s.premiumOnly && !premium(u),
                available(s), load(s), s.capacity));
            return out.toString();
        }
        if (call.startsWith("GET /v1/ads/reward-status/")) {
            Nonce n = nonces.get(call.substring("GET /v1/ads/reward-status/".length()));
            if (n == null || n.user != u) throw new Fail(404, "unknown_nonce");
            return "{\"granted\":" + (n.grantedSeconds[0] > 0) + ",\"seconds\":" + n.grantedSeconds[0] + "}";
        }
        switch (call) {
            case "POST /v1/vpn/connect" -> {
                Server s = servers.stream().filter(x -> String.valueOf(x.id).equals(in.get("serverId"))).findFirst()
                    .orElseThrow(() -> new Fail(404, "unknown_server"));
                if (s.premiumOnly && !premium(u)) throw new Fail(403, "premium_required");
                endSessionOf(u);
                if (!available(s)) throw new Fail(503, "server_unavailable");
                byte[] key;
                try { key = Base64.getDecoder().decode(in.getOrDefault("clientPublicKey", "")); }
                catch (IllegalArgumentException e) { key = new byte[0]; }
                if (key.length != 32) throw new Fail(400, "invalid_key");
                if (!premium(u) && u.remaining() <= 0) throw new Fail(403, "daily_limit");
                int a = nextAddress++;
                Session se = new Session(u, s, "10.66." + (a / 250) + "." + (a % 250 + 2) + "/32");
                sessions.put(se.id, se);
                return String.format("{\"sessionId\":%s,\"interface\":{\"address\":%s,\"dns\":\"10.66.0.1\"}," +
                        "\"peer\":{\"publicKey\":%s,\"endpoint\":%s,\"allowedIps\":\"0.0.0.0/0, ::/0\"," +
                        "\"persistentKeepalive\":25},\"remainingSeconds\":%s}",
                    q(se.id), q(se.address), q(s.publicKey), q(s.cc.toLowerCase() + ".vpn-service.example:51820"),
                    remaining(u));
            }
            case "POST /v1/vpn/heartbeat" -> {
                Session se = sessions.get(in.getOrDefault("sessionId", ""));
                if (se == null || se.user != u) return "{\"ok\":false,\"remainingSeconds\":" + remaining(u) + "}";
                account(se, Long.parseLong(in.get("rxBytes")), Long.parseLong(in.get("txBytes")));
                boolean ok = premium(u) || u.remaining() > 0;
                if (!ok) sessions.remove(se.id);
                return "{\"ok\":" + ok + ",\"remainingSeconds\":" + remaining(u) + "}";
            }
            case "POST /v1/vpn/disconnect" -> { endSessionOf(u); return "{}"; }
            case "POST /v1/vpn/report-failure" -> {
                System.out.println("failure from " + u.email + ": " + in);
                return "{}";
            }
            case "POST /v1/ads/reward-nonce" -> {
                if (u.today().rewards >= MAX_REWARDS) throw new Fail(429, "reward_limit");
                String n = UUID.randomUUID().toString();
                nonces.put(n, new Nonce(u, new long[1]));
                return "{\"nonce\":" + q(n) + ",\"userId\":" + q(u.id) + "}";
            }
            case "POST /v1/billing/verify" -> {
                // Verifying a purchase with the store is a billing service: it answers unpaid.
                return "{\"premium\":false,\"state\":\"unverified\"}";
            }
        }
        throw new Fail(404, "not_found");
    }

    static String me(User u) {
        Day t = u.today(), m = new Day();
        u.days.forEach((date, d) -> {
            if (date.getYear() == LocalDate.now().getYear() && date.getMonth() == LocalDate.now().getMonth()) {
                m.rx += d.rx; m.tx += d.tx; m.seconds += d.seconds;
            }
        });
        return String.format("{\"email\":%s,\"premium\":%b,\"remainingSeconds\":%s,\"rewardsToday\":%d," +
                "\"maxRewardsPerDay\":%d,\"rewardMinutes\":%d,\"today\":%s,\"month\":%s}",
            q(u.email), premium(u), remaining(u), t.rewards, MAX_REWARDS, REWARD_MINUTES, usage(t), usage(m));
    }

    static String usage(Day d) { return "{\"rx\":" + d.rx + ",\"tx\":" + d.tx + ",\"seconds\":" + d.seconds + "}"; }

    /** No purchase is ever verified here, so nobody is premium. */
    static boolean premium(User u) { return false; }

    static String remaining(User u) { return premium(u) ? "null" : String.valueOf(u.remaining()); }

    static long load(Server s) { return sessions.values().stream().filter(x -> x.server == s).count(); }

    static boolean available(Server s) { return s.healthy && load(s) < s.capacity; }

    /** Adds the traffic since the last report and the time elapsed to today's usage. */
    static void account(Session se, long rx, long tx) {
        long now = System.currentTimeMillis();
        Day d = se.user.today();
        d.rx += Math.max(0, rx - se.rx); d.tx += Math.max(0, tx - se.tx);
        d.seconds += (now - se.last) / 1000;
        se.last = now - (now - se.last) % 1000;
        se.rx = Math.max(se.rx, rx); se.tx = Math.max(se.tx, tx);
    }

    static void endSessionOf(User u) {
        sessions.values().removeIf(se -> {
            if (se.user != u) return false;
            account(se, se.rx, se.tx);
            return true;
        });
    }

    static User auth(HttpExchange ex) {
        String h = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
        Object[] a = access.get(h.replaceFirst("^Bearer ", ""));
        if (a == null || (long) a[1] < System.currentTimeMillis()) throw new Fail(401, "unauthorized");
        return (User) a[0];
    }

    static String tokens(User u) {
        String at = token(), rt = token();
        access.put(at, new Object[]{u, System.currentTimeMillis() + TTL * 1000});
        refresh.put(rt, u);
        return "{\"accessToken\":" + q(at) + ",\"refreshToken\":" + q(rt) + "}";
    }

    static String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    /** Reads the flat JSON objects that the app sends. */
    static Map<String, String> parse(String json) {
        Map<String, String> m = new HashMap<>();
        Matcher f = FIELD.matcher(json);
        while (f.find()) m.put(f.group(1), f.group(3) != null ? f.group(3).replaceAll("\\\\(.)", "$1") : f.group(2));
        return m;
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        for (String kv : Objects.toString(q, "").split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) m.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return m;
    }

    static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
