/*
 * Stand-in for the app's backend HTTP API, which can't be had here: a small working server on this
 * machine, JDK only, state in memory, every answer computed from the requests.
 * Run: java stubs/ApiServer.java [port]   (default 8080, on 127.0.0.1)
 * The ad network's server-side verification callback comes in on GET /v1/ads/ssv.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static final long TOKEN_TTL_MS = 15 * 60_000, FREE_SECONDS = 3600;
    static final int MAX_REWARDS = 3, REWARD_MINUTES = 15;

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String error) { super(error); this.code = code; }
    }

    /** One day's usage and rewards. */
    static class Day { long rx, tx, seconds, rewardSeconds; int rewards; }

    record User(String id, String email, String password, Map<LocalDate, Day> days) {
        Day today() { return days.computeIfAbsent(LocalDate.now(), d -> new Day()); }
        long remaining() { Day d = today(); return Math.max(0, FREE_SECONDS + d.rewardSeconds - d.seconds); }
    }

    record Server(int id, String name, String cc, String city, boolean premiumOnly, boolean healthy, String key) {}

    static class Session {
        final String id = UUID.randomUUID().toString();
        final User user; final Server server;
        long rx, tx, last = System.currentTimeMillis();
        Session(User user, Server server) { this.user = user; this.server = server; }
    }

    static final int CAPACITY = 50;
    static final Map<String, User> users = new HashMap<>(), refresh = new HashMap<>();
    static final Map<String, Object[]> access = new HashMap<>(); // token -> {user, expiry}
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Object[]> nonces = new HashMap<>(); // nonce -> {user, granted seconds}
    static final List<Server> servers = new ArrayList<>();
    static int addresses = 2;

    public static void main(String[] args) throws Exception {
        String[] list = {"Germany,DE,Frankfurt,free", "Netherlands,NL,Amsterdam,free", "Poland,PL,Warsaw,down",
            "United States,US,New York,premium", "Japan,JP,Tokyo,premium"};
        for (String s : list) {
            String[] f = s.split(",");
            byte[] k = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
            servers.add(new Server(servers.size() + 1, f[0], f[1], f[2], f[3].equals("premium"), !f[3].equals("down"),
                Base64.getEncoder().encodeToString(Arrays.copyOfRange(k, k.length - 32, k.length))));
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ApiServer::handle);
        http.start();
        System.out.println("API stand-in on http://127.0.0.1:" + port + "/");
    }

    static synchronized void handle(HttpExchange ex) {
        String body;
        int code = 200;
        try {
            body = route(ex, parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Fail f) {
            code = f.code; body = "{\"error\":" + q(f.getMessage()) + "}";
        } catch (Exception e) {
            code = 400; body = "{\"error\":\"bad_request\"}";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        try (ex) {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception ignored) {
        }
    }

    static String route(HttpExchange ex, Map<String, String> in) throws Exception {
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        String email = in.getOrDefault("email", "").trim().toLowerCase();
        switch (call) {
            case "POST /v1/auth/register":
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "invalid_email");
                if (in.getOrDefault("password", "").isEmpty()) throw new Fail(400, "invalid_password");
                if (users.containsKey(email)) throw new Fail(409, "email_taken");
                users.put(email, new User(String.valueOf(users.size() + 1), email, in.get("password"), new HashMap<>()));
                return tokens(users.get(email));
            case "POST /v1/auth/login":
                User u = users.get(email);
                if (u == null || !u.password.equals(in.get("password"))) throw new Fail(401, "invalid_credentials");
                return tokens(u);
            case "POST /v1/auth/refresh":
                u = refresh.remove(in.getOrDefault("refreshToken", ""));
                if (u == null) throw new Fail(401, "invalid_refresh");
                return tokens(u);
            case "POST /v1/auth/logout":
                refresh.remove(in.getOrDefault("refreshToken", ""));
                return "{}";
            case "GET /v1/ads/ssv": // user_id and custom_data (the nonce), as the ad network sends them
                Map<String, String> p = new HashMap<>();
                for (String kv : Objects.toString(ex.getRequestURI().getRawQuery(), "").split("&"))
                    p.put(kv.split("=")[0], URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
                Object[] n = nonces.get(p.getOrDefault("custom_data", ""));
                if (n == null || !((User) n[0]).id.equals(p.get("user_id"))) throw new Fail(404, "unknown_nonce");
                if ((long) n[1] == 0) {
                    Day d = ((User) n[0]).today();
                    d.rewards++;
                    d.rewardSeconds += (long) (n[1] = REWARD_MINUTES * 60L);
                }
                return "{}";
        }
        Object[] a = access.get(Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "").replace("Bearer ", ""));
        if (a == null || (long) a[1] < System.currentTimeMillis()) throw new Fail(401, "unauthorized");
        User u = (User) a[0];
        if (call.startsWith("GET /v1/ads/reward-status/")) {
            Object[] n = nonces.get(call.substring(26));
            if (n == null || n[0] != u) throw new Fail(404, "unknown_nonce");
            return """
                {"granted":%b,"seconds":%d}""".formatted((long) n[1] > 0, n[1]);
        }
        switch (call) {
            case "GET /v1/me": {
                Day t = u.today(), m = new Day();
                u.days.forEach((date, d) -> {
                    if (date.withDayOfMonth(1).equals(LocalDate.now().withDayOfMonth(1))) {
                        m.rx += d.rx; m.tx += d.tx; m.seconds += d.seconds;
                    }
                });
                return """
                    {"email":%s,"premium":false,"remainingSeconds":%d,"rewardsToday":%d,"maxRewardsPerDay":%d,\
                    "rewardMinutes":%d,"today":%s,"month":%s}""".formatted(
                    q(u.email), u.remaining(), t.rewards, MAX_REWARDS, REWARD_MINUTES, usage(t), usage(m));
            }
            case "GET /v1/vpn/servers": {
                StringJoiner out = new StringJoiner(",", "[", "]");
                for (Server s : servers) out.add("""
                    {"id":%d,"name":%s,"country_code":%s,"city":%s,"premium_only":%b,"healthy":%b,"locked":%b,\
                    "available":%b,"load":%d,"capacity":%d}""".formatted(s.id, q(s.name), q(s.cc), q(s.city),
                    s.premiumOnly, s.healthy, s.premiumOnly, available(s), load(s), CAPACITY));
                return out.toString();
            }
            case "POST /v1/vpn/connect": {
                Server s = servers.stream().filter(x -> String.valueOf(x.id).equals(in.get("serverId"))).findFirst()
                    .orElseThrow(() -> new Fail(404, "unknown_server"));
                if (s.premiumOnly) throw new Fail(403, "premium_required"); // nobody is premium here
                endSession(u);
                if (!available(s)) throw new Fail(503, "server_unavailable");
                byte[] key;
                try { key = Base64.getDecoder().decode(in.getOrDefault("clientPublicKey", "")); }
                catch (IllegalArgumentException e) { key = new byte[0]; }
                if (key.length != 32) throw new Fail(400, "invalid_key");
                if (u.remaining() <= 0) throw new Fail(403, "daily_limit");
                Session se = new Session(u, s);
                sessions.put(se.id, se);
                int host = addresses++;
                return """
                    {"sessionId":%s,"interface":{"address":"10.66.%d.%d/32","dns":"10.66.0.1"},"peer":{"publicKey":%s,\
                    "endpoint":"%s.vpn-service.example:51820","allowedIps":"0.0.0.0/0, ::/0","persistentKeepalive":25},\
                    "remainingSeconds":%d}""".formatted(q(se.id), host / 250, host % 250 + 2, q(s.key), s.cc.toLowerCase(), u.remaining());
            }
            case "POST /v1/vpn/heartbeat": {
                Session se = sessions.get(in.getOrDefault("sessionId", ""));
                boolean ok = se != null && se.user == u;
                if (ok) {
                    account(se, Long.parseLong(in.get("rxBytes")), Long.parseLong(in.get("txBytes")));
                    if (!(ok = u.remaining() > 0)) sessions.remove(se.id);
                }
                return """
                    {"ok":%b,"remainingSeconds":%d}""".formatted(ok, u.remaining());
            }
            case "POST /v1/vpn/disconnect":
                endSession(u);
                return "{}";
            case "POST /v1/vpn/report-failure":
                System.out.println("failure reported by " + u.email + ": " + in);
                return "{}";
            case "POST /v1/ads/reward-nonce": {
                if (u.today().rewards >= MAX_REWARDS) throw new Fail(429, "reward_limit");
                String n = UUID.randomUUID().toString();
                nonces.put(n, new Object[]{u, 0L});
                return """
                    {"nonce":%s,"userId":%s}""".formatted(q(n), q(u.id));
            }
            case "POST /v1/billing/verify": // verifying with the store is a billing service: unpaid
                return """
                    {"premium":false,"state":"unverified"}""";
        }
        throw new Fail(404, "not_found");
    }

    static String usage(Day d) { return """
        {"rx":%d,"tx":%d,"seconds":%d}""".formatted(d.rx, d.tx, d.seconds); }

    static long load(Server s) { return sessions.values().stream().filter(x -> x.server == s).count(); }

    static boolean available(Server s) { return s.healthy && load(s) < CAPACITY; }

    /** Adds the traffic and the whole seconds since the last report to today's usage. */
    static void account(Session se, long rx, long tx) {
        long now = System.currentTimeMillis(), secs = (now - se.last) / 1000;
        Day d = se.user.today();
        d.rx += Math.max(0, rx - se.rx); d.tx += Math.max(0, tx - se.tx); d.seconds += secs;
        se.last += secs * 1000; se.rx = Math.max(se.rx, rx); se.tx = Math.max(se.tx, tx);
    }

    static void endSession(User u) {
        sessions.values().removeIf(se -> {
            if (se.user != u) return false;
            account(se, se.rx, se.tx);
            return true;
        });
    }

    static String tokens(User u) {
        String at = UUID.randomUUID().toString(), rt = UUID.randomUUID().toString();
        access.put(at, new Object[]{u, System.currentTimeMillis() + TOKEN_TTL_MS});
        refresh.put(rt, u);
        return """
            {"accessToken":%s,"refreshToken":%s}""".formatted(q(at), q(rt));
    }

    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    /** Reads the flat JSON objects that the app sends. */
    static Map<String, String> parse(String json) {
        Map<String, String> m = new HashMap<>();
        for (Matcher f = FIELD.matcher(json); f.find(); )
            m.put(f.group(1), f.group(3) != null ? f.group(3).replaceAll("\\\\(.)", "$1") : f.group(2));
        return m;
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
