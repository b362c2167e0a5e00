// Stand-in for the app's backend, which cannot be had: the REST API v1 (Retrofit 1 TelneTecApi,
// under <base>/api), the REST API v2 (Retrofit 2 ApiService, api/... under its own base), the
// long-lived event channel (GET /api/ptt/{group}, one JSON TelneTecEvent per line) and the PTT
// media (chunked PUT of a stream under the media base, GET streaming it back). It listens on
// 127.0.0.1, keeps users, tokens, contacts, groups, leaders, memos, avatars and audio in memory,
// and relays events and audio between the users it serves.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Every request goes through dispatch, which matches the method and the path against the routes
 * that defineRoutes registers ("*" segments become parameters), looks up the Authorization token,
 * and runs the handler while holding the single state lock. A thrown Fail becomes a JSON error
 * reply, and a returned JSON element becomes a 200 body; DONE means the handler has already
 * replied. The event channel and media routes run their handlers outside that lock because they
 * block. An event channel waits on its Channel until send or close marks it closed, and a media
 * GET waits on its Media while the matching PUT appends bytes and notifies. Handlers share the
 * accounts, tokens, groups and channels collections. Events reach clients only through send, which
 * writes one line per event. All state is held in memory, so every account, group and stream is
 * lost when the process stops.
 */
public class StubServer {

    /** How long a PTT is replayed to a member who connects late, and the longest floor hold. */
    private static final long PTT_LIFETIME_MS = 60_000;

    private static final Set<String> CONVO_MODES = Set.of("default", "followerToLeader", "followerSilent");
    private static final Set<String> PTT_MODES = Set.of("default", "latched", "timed2", "timed3", "timed4", "timed5");
    private static final Set<String> ON_OFF = Set.of("on", "off");

    private static final Gson TREE = new Gson();

    private final Gson gson = new Gson();
    private final Object lock = new Object();
    private final List<Route> routes = new ArrayList<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> retiredEmails = new LinkedHashSet<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, JsonObject> transactions = new HashMap<>();
    private final Map<String, Firmware> firmware = new LinkedHashMap<>();
    private final Map<String, Boolean> featureFlags = new LinkedHashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    /** Push notifications and e-mails the real backend would send out; kept for inspection. */
    private final List<JsonObject> pushes = new CopyOnWriteArrayList<>();
    private final List<JsonObject> mails = new CopyOnWriteArrayList<>();
    private final List<JsonElement> stats = new CopyOnWriteArrayList<>();

    private HttpServer server;
    private ExecutorService executor;
    private ScheduledExecutorService heartbeat;
    private String base;
    private Account echoBot;
    private volatile boolean offline;

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer();
        if (args.length > 1) {
            stub.loadFirmware(new File(args[1]));
        }
        int port = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Stub server listening on http://127.0.0.1:" + port);
    }

    /**
     * Starts listening on 127.0.0.1; port 0 picks a free port. Returns the port in use.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
        base = "http://127.0.0.1:" + getPort();
        echoBot = newAccount("echo@127.0.0.1", "Echo", UUID.randomUUID().toString());
        // Always there: it talks back in every user's echo group.
        echoBot.presence = "online";
        defineRoutes();
        // An empty line now and then keeps idle channels alive and finds the closed ones.
        heartbeat = Executors.newSingleThreadScheduledExecutor();
        heartbeat.scheduleAtFixedRate(() -> channels.forEach(ch -> send(ch, null)), 15, 15, TimeUnit.SECONDS);
        return getPort();
    }

    public void stop() {
        heartbeat.shutdownNow();
        channels.forEach(this::close);
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app is pointed at (its "obServer" setting, and API v2's URL). */
    public String getBaseUrl() {
        return base;
    }

    public List<JsonObject> getPushes() {
        return pushes;
    }

    public List<JsonObject> getMails() {
        return mails;
    }

    public List<JsonElement> getStats() {
        return stats;
    }

    /** The account's accessory settings (API v2): "ptt-mode led haptic", e.g. "timed3 off on". */
    public String getAccessorySettings(String email) {
        synchronized (lock) {
            Account a = byEmail(email);
            return a == null ? null : a.pttMode + " " + a.ledSetting + " " + a.hapticSetting;
        }
    }

    /** The PTT events posted to the group (POST /api/ptt/{group}), oldest first. */
    public List<JsonObject> getPtts(String groupId) {
        synchronized (lock) {
            List<JsonObject> result = new ArrayList<>();
            Group g = groups.get(groupId);
            if (g != null) {
                g.ptts.forEach(p -> result.add((JsonObject) p[1]));
            }
            return result;
        }
    }

    /** Whether the account's presence is muted (PATCH /api/users/{id}/status). */
    public boolean isMuted(String email) {
        synchronized (lock) {
            Account a = byEmail(email);
            return a != null && a.muted;
        }
    }

    /** While offline the server is out of reach: each new connection is dropped unanswered. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setFeatureFlag(String key, boolean value) {
        synchronized (lock) {
            featureFlags.put(key, value);
        }
    }

    /**
     * The organisation's administrator (outside the app) puts the account in the named
     * organisation; groups it makes from then on belong to that organisation (managed groups).
     */
    public void setOrganization(String email, String name) {
        synchronized (lock) {
            Account a = byEmail(email);
            a.orgName = name;
            a.orgId = sha256(name.getBytes(StandardCharsets.UTF_8)).substring(0, 12);
        }
    }

    /** The account's sessions end (its tokens expire): its next authorised call answers 401. */
    public void expireSessions(String email) {
        synchronized (lock) {
            Account a = byEmail(email);
            tokens.values().removeIf(a.id::equals);
        }
    }

    /** The account is deactivated: its sessions end and a log-in with its addresses answers 410. */
    public void deactivate(String email) {
        synchronized (lock) {
            Account a = byEmail(email);
            tokens.values().removeIf(a.id::equals);
            a.emails.forEach(e -> retiredEmails.add(e[1].toLowerCase()));
            accounts.remove(a.id);
        }
    }

    /**
     * Adds a firmware image served under /firmware/files/; POST /api/firmware recommends the
     * highest version.
     */
    public void addFirmware(String version, byte[] image, boolean forced) {
        synchronized (lock) {
            firmware.put(version, new Firmware(version, image, forced));
        }
    }

    /** Loads "<version>.bin" (and "<version>.forced.bin", a forced update) files from a folder. */
    public void loadFirmware(File dir) throws IOException {
        for (File f : dir.listFiles((d, n) -> n.endsWith(".bin"))) {
            String name = f.getName().replaceAll("\\.bin$", "");
            addFirmware(name.replaceAll("\\.forced$", ""), Files.readAllBytes(f.toPath()), name.endsWith(".forced"));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Routes

    private void defineRoutes() {
        // Reachability probe of the network monitor: GET on the bare base URL.
        on("GET", "", false, r -> new JsonObject());

        // ---- API v1: accounts and sessions
        on("POST", "api/users", false, r -> {
            JsonObject b = r.json();
            String uid = str(b, "uid"), name = str(b, "name"), password = str(b, "password");
            List<String> emails = strings(b, "emails");
            if (uid == null || name == null || password == null || !uid.contains("@")) {
                throw new Fail(400, "uid, name and password are required, uid being an e-mail");
            }
            if (!emails.contains(uid)) {
                emails.add(0, uid);
            }
            for (String e : emails) {
                if (byEmail(e) != null) {
                    throw new Fail(409, "an account already uses " + e);
                }
            }
            Account a = newAccount(uid, name, password);
            emails.stream().filter(e -> !e.equals(uid)).forEach(e -> a.emails.add(entry(e)));
            strings(b, "phones").forEach(p -> a.phones.add(entry(p)));
            return reply(r, 201, obj("id", a.id));
        });
        on("POST", "api/login", false, r -> {
            JsonObject b = r.json();
            String uid = str(b, "uid");
            Account a = byEmail(uid);
            if (a == null && uid != null && retiredEmails.contains(uid.toLowerCase())) {
                throw new Fail(410, "this account is gone");
            }
            if (a == null || !a.password.equals(str(b, "password"))) {
                throw new Fail(401, "wrong e-mail or password");
            }
            return session(a, false);
        });
        on("POST", "api/logout", true, r -> {
            tokens.remove(r.token);
            return reply(r, 204, null);
        });
        on("POST", "api/forgot", false, r -> {
            Account a = byEmail(str(r.json(), "uid"));
            if (a == null) {
                throw new Fail(404, "no such account");
            }
            mail(a.emails.get(0)[1], "password reset", "A new password was asked for " + a.uid);
            return reply(r, 204, null);
        });
        // Sign-in service stand-in: a non-empty access token is one account, made on first use.
        on("POST", "api/sso/facebook", false, r -> {
            String accessToken = str(r.json(), "access_token");
            if (accessToken == null || accessToken.isEmpty()) {
                throw new Fail(401, "no access token");
            }
            Account a = accounts.values().stream().filter(x -> accessToken.equals(x.facebookToken)).findFirst().orElse(null);
            if (a == null) {
                String hash = sha256(accessToken.getBytes(StandardCharsets.UTF_8)).substring(0, 12);
                a = newAccount("facebook-" + hash + "@127.0.0.1", "Facebook user " + hash.substring(0, 4), UUID.randomUUID().toString());
                a.facebookToken = accessToken;
            }
            return session(a, true);
        });

        // ---- API v1: users
        on("GET", "api/users/*", true, r -> {
            Account a = account(r.p(0));
            if (a == r.me) {
                setExactHeader(r.ex.getResponseHeaders(), "ETag", etag(a));
            }
            return userJson(a, r.me);
        });
        on("PATCH", "api/users/*", true, r -> {
            Account a = self(r);
            String ifMatch = r.ex.getRequestHeaders().getFirst("If-Match");
            if (ifMatch != null && !ifMatch.equals(etag(a))) {
                throw new Fail(412, "the profile has changed since it was read");
            }
            JsonObject b = r.json();
            for (String e : strings(b, "emails")) {
                Account other = byEmail(e);
                if (other != null && other != a) {
                    throw new Fail(409, "an account already uses " + e);
                }
            }
            if (str(b, "name") != null) {
                a.name = str(b, "name");
            }
            List<String> deleteEmails = strings(b, "delete_emails");
            a.emails.stream().filter(e -> deleteEmails.contains(e[0])).forEach(e -> retiredEmails.add(e[1].toLowerCase()));
            a.emails.removeIf(e -> deleteEmails.contains(e[0]));
            a.phones.removeIf(p -> strings(b, "delete_phones").contains(p[0]));
            strings(b, "emails").forEach(e -> a.emails.add(entry(e)));
            strings(b, "phones").forEach(p -> a.phones.add(entry(p)));
            a.emails.forEach(e -> retiredEmails.remove(e[1].toLowerCase()));
            a.version++;
            return reply(r, 204, null);
        });
        on("PATCH", "api/users/*/status", true, r -> {
            Account a = self(r);
            JsonObject b = r.json();
            if (str(b, "presence") != null) {
                a.presence = str(b, "presence");
            }
            if (b.has("muted")) {
                a.muted = b.get("muted").getAsBoolean();
            }
            if (b.has("location_services_disabled")) {
                a.locationServicesDisabled = b.get("location_services_disabled").getAsBoolean();
            }
            if (b.has("location")) {
                a.location = b.get("location");
            }
            broadcastStatus(a);
            return reply(r, 204, null);
        });
        on("POST", "api/users/*/avatar/body", true, r -> {
            Account a = self(r);
            a.avatar = r.body;
            a.avatarType = r.ex.getRequestHeaders().getFirst("Content-Type");
            a.version++;
            return reply(r, 204, null);
        });
        on("GET", "avatars/*/*/*/*", false, r -> {
            boolean user = r.p(0).equals("u");
            Account a = user ? accounts.get(r.p(1)) : null;
            Group g = user ? null : groups.get(r.p(1));
            byte[] image = a != null ? a.avatar : g != null ? g.avatar : null;
            if (image == null) {
                throw new Fail(404, "no avatar");
            }
            r.ex.getResponseHeaders().set("Content-Type", a != null ? a.avatarType : g.avatarType);
            r.ex.sendResponseHeaders(200, image.length);
            r.ex.getResponseBody().write(image);
            return DONE;
        });
        on("GET", "api/users/*/oauth", true, r -> {
            JsonArray integrations = new JsonArray();
            if (self(r).facebookToken != null) {
                integrations.add("facebook");
            }
            return integrations;
        });
        on("POST", "api/users/*/configs", true, r -> {
            self(r);
            JsonArray flags = new JsonArray();
            for (String key : strings(r.json(), "flags")) {
                flags.add(obj("key", key, "value", featureFlags.getOrDefault(key, false)));
            }
            return obj("flags", flags);
        });
        on("POST", "api/users/*/push", true, r -> {
            self(r).pushRegId = str(r.json(), "reg_id");
            return reply(r, 204, null);
        });

        // ---- API v1: contacts
        on("GET", "api/users/*/contacts", true, r -> {
            return obj("contacts", profiles(self(r).contacts, r.me, false));
        });
        on("POST", "api/users/*/contacts", true, r -> {
            Account a = self(r);
            for (String id : strings(r.json(), "user_ids")) {
                if (!id.equals(a.id)) {
                    a.contacts.add(account(id).id);
                }
            }
            return reply(r, 204, null);
        });
        on("DELETE", "api/users/*/contacts", true, r -> {
            self(r).contacts.removeAll(strings(r.json(), "user_ids"));
            return reply(r, 204, null);
        });
        on("POST", "api/find", true, r -> {
            Account a = byEmail(str(r.json(), "email"));
            if (a == null || a == echoBot) {
                throw new Fail(404, "no account with this e-mail");
            }
            return obj("profile", profileJson(a, r.me, false));
        });
        on("POST", "api/entice", true, r -> {
            JsonObject b = r.json();
            if (str(b, "target_email") == null) {
                throw new Fail(400, "target_email is required");
            }
            mail(str(b, "target_email"), r.me.name + " invites you", str(b, "supplied_content"));
            return reply(r, 204, null);
        });
        on("POST", "api/users/*/associate", true, r -> {
            Account a = self(r);
            JsonObject b = r.json();
            List<String> phones = strings(b, "phones");
            JsonArray added = new JsonArray();
            for (Account x : accounts.values()) {
                boolean match = x != a && x != echoBot && (strings(b, "emails").stream().anyMatch(e -> x.hasEmail(e))
                        || x.phones.stream().anyMatch(p -> phones.stream().anyMatch(q -> samePhone(p[1], q))));
                if (match && a.contacts.add(x.id)) {
                    added.add(profileJson(x, a, false));
                }
            }
            String txId = UUID.randomUUID().toString();
            transactions.put(a.id + "/" + txId, obj("tx_id", txId, "status", "complete", "contacts", added));
            if (added.size() > 0) {
                push(a, "contacts_created", added.size() + " of your contacts are here", null);
            }
            return obj("tx_id", txId);
        });
        on("GET", "api/users/*/associate/*", true, r -> {
            JsonObject tx = transactions.get(self(r).id + "/" + r.p(1));
            if (tx == null) {
                throw new Fail(404, "no such transaction");
            }
            return tx;
        });

        // ---- API v1: groups
        on("POST", "api/groups", true, r -> {
            String name = str(r.json(), "name");
            if (name == null || name.trim().isEmpty()) {
                throw new Fail(400, "a group needs a name");
            }
            Group g = newGroup(name, r.me, false);
            return groupJson(g, r.me);
        });
        on("GET", "api/groups/*", true, r -> groupJson(member(r, r.p(0)), r.me));
        on("GET", "api/users/*/groups", true, r -> {
            Account a = self(r);
            JsonArray list = new JsonArray();
            groups.values().stream().filter(g -> g.members.contains(a.id)).forEach(g -> list.add(groupJson(g, a)));
            return obj("groups", list);
        });
        on("POST", "api/users/*/groups/*", true, r -> {
            Account a = self(r);
            Group g = groups.values().stream().filter(x -> x.deepLinkId.equals(r.p(1))).findFirst()
                    .orElseThrow(() -> new Fail(404, "no group with this link"));
            if (!g.members.contains(a.id)) {
                if (g.joinLinkDisabled || g.membershipRestricted) {
                    throw new Fail(403, "this group cannot be joined by link");
                }
                join(g, a);
            }
            JsonArray list = new JsonArray();
            list.add(groupJson(g, a));
            return obj("groups", list);
        });
        // Leaving (own id) and removing a member (a leader removing another id).
        on("DELETE", "api/users/*/groups/*", true, r -> {
            Group g = member(r, r.p(1));
            Account a = account(r.p(0));
            if (a != r.me && !g.leaders.contains(r.me.id)) {
                throw new Fail(403, "only leaders remove members");
            }
            if (!g.members.contains(a.id)) {
                throw new Fail(404, "not a member");
            }
            if (g.echo) {
                throw new Fail(403, "the echo group is not removable");
            }
            unjoin(g, a);
            return reply(r, 204, null);
        });
        on("DELETE", "api/groups/*", true, r -> {
            Group g = leader(r, r.p(0));
            if (g.echo) {
                throw new Fail(403, "the echo group is not removable");
            }
            for (String id : new ArrayList<>(g.members)) {
                unjoin(g, accounts.get(id));
            }
            groups.remove(g.id);
            return reply(r, 204, null);
        });
        on("POST", "api/groups/*/avatar/body", true, r -> {
            Group g = member(r, r.p(0));
            g.avatar = r.body;
            g.avatarType = r.ex.getRequestHeaders().getFirst("Content-Type");
            g.avatarVersion++;
            return reply(r, 204, null);
        });
        on("POST", "api/groups/*/name", true, r -> {
            Group g = member(r, r.p(0));
            String name = str(r.json(), "name");
            if (name == null || name.trim().isEmpty()) {
                throw new Fail(400, "a group needs a name");
            }
            g.name = name;
            return reply(r, 204, null);
        });
        on("POST", "api/groups/*/invite", true, r -> {
            Group g = member(r, r.p(0));
            if (!g.leaders.contains(r.me.id) && ("leaderOnly".equals(g.invitationMode) || g.echo)) {
                throw new Fail(403, "only leaders invite to this group");
            }
            for (String id : strings(r.json(), "user_ids")) {
                Account a = account(id);
                boolean invited = a.memos.stream().anyMatch(m -> g.id.equals(m.getAsJsonObject("payload").get("group_id").getAsString()));
                if (!g.members.contains(a.id) && !invited) {
                    JsonObject payload = obj("group_id", g.id, "invitor", profileJson(r.me, a, true), "group", groupJson(g, a));
                    a.memos.add(obj("id", UUID.randomUUID().toString(), "type", "group_invite", "payload", payload,
                            "ts", System.currentTimeMillis() / 1000.0));
                    push(a, "group_invite", r.me.name + " invites you to " + g.name, g);
                }
            }
            return reply(r, 204, null);
        });
        on("POST", "api/groups/*/page/*", true, r -> {
            Group g = member(r, r.p(0));
            Account a = account(r.p(1));
            if (!g.members.contains(a.id)) {
                throw new Fail(404, "not a member");
            }
            push(a, "page_to_group", r.me.name + " pages you in " + g.name, g);
            return reply(r, 204, null);
        });
        on("PUT", "api/groups/*/leaders", true, r -> {
            Group g = leader(r, r.p(0));
            for (String id : strings(r.json(), "user_ids")) {
                if (!g.members.contains(id)) {
                    throw new Fail(404, "not a member: " + id);
                }
                g.leaders.add(id);
            }
            toGroup(g, event("leadership", g));
            return reply(r, 204, null);
        });
        on("DELETE", "api/groups/*/leaders", true, r -> {
            Group g = leader(r, r.p(0));
            g.leaders.removeAll(strings(r.json(), "user_ids"));
            toGroup(g, event("leadership", g));
            return reply(r, 204, null);
        });

        // ---- API v1: memos (group invitations); executing one joins, deleting it declines
        on("GET", "api/users/*/memos", true, r -> {
            JsonArray list = new JsonArray();
            self(r).memos.forEach(list::add);
            return obj("memos", list);
        });
        on("POST", "api/users/*/memos/*/execute", true, r -> {
            Account a = self(r);
            JsonObject memo = memo(a, r.p(1));
            Group g = groups.get(memo.getAsJsonObject("payload").get("group_id").getAsString());
            a.memos.remove(memo);
            if (g == null) {
                throw new Fail(404, "the group is gone");
            }
            join(g, a);
            return reply(r, 204, null);
        });
        on("DELETE", "api/users/*/memos/*/execute", true, r -> {
            Account a = self(r);
            a.memos.remove(memo(a, r.p(1)));
            return reply(r, 204, null);
        });

        // ---- API v1: accessory firmware
        on("POST", "api/firmware", true, r -> {
            String current = str(r.json(), "firmwareVersion");
            Firmware best = firmware.values().stream().max((x, y) -> compareVersions(x.version, y.version)).orElse(null);
            JsonObject o = new JsonObject();
            boolean newer = best != null && (current == null || compareVersions(best.version, current) > 0);
            o.addProperty("status", newer ? "updateAvailable" : "upToDate");
            if (best != null) {
                o.addProperty("recommendedVersion", best.version);
                o.addProperty("url", base + "/firmware/files/" + best.version + ".bin");
                o.addProperty("sha256sum", best.sha256);
                o.addProperty("forced", newer && best.forced);
            }
            return o;
        });
        on("GET", "firmware/files/*", false, r -> {
            Firmware f = firmware.get(r.p(0).replaceAll("\\.bin$", ""));
            if (f == null) {
                throw new Fail(404, "no such firmware");
            }
            r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            r.ex.sendResponseHeaders(200, f.image.length);
            r.ex.getResponseBody().write(f.image);
            return DONE;
        });

        // ---- API v1: talk
        on("POST", "api/ptt/divert", true, r -> {
            String verbosity = str(r.json(), "verbosity");
            for (Channel ch : channels) {
                if (ch.token.equals(r.token)) {
                    ch.verbosity = verbosity;
                    send(ch, configuration(ch));
                    if ("active".equals(verbosity)) {
                        groups.get(ch.groupId).members.forEach(id -> send(ch, statusEvent(accounts.get(id))));
                    }
                }
            }
            return reply(r, 204, null);
        });
        on("POST", "api/ptt/*", true, r -> {
            Group g = member(r, r.p(0));
            boolean isLeader = g.leaders.contains(r.me.id);
            long now = System.currentTimeMillis();
            if (!isLeader && "followerSilent".equals(g.convoMode)) {
                throw new Fail(409, "followers are silent in this group");
            }
            if (g.floorControl && g.floorHolder != null && !g.floorHolder.equals(r.me.id) && now - g.floorSince < PTT_LIFETIME_MS) {
                throw new Fail(409, "another member holds the floor");
            }
            JsonObject b = r.json();
            JsonObject ptt = event("ptt", g);
            ptt.addProperty("ptt_id", UUID.randomUUID().toString());
            ptt.addProperty("ptt_seqnum", ++g.pttSeqnum);
            ptt.addProperty("sender", g.echo ? echoBot.id : r.me.id);
            ptt.addProperty("media", str(b, "media"));
            ptt.addProperty("stream_key", str(b, "stream_key"));
            ptt.addProperty("ts", b.has("ts") ? b.get("ts").getAsDouble() : now / 1000.0);
            g.ptts.add(new Object[]{now, ptt, r.me.id});
            g.lastActivity = now / 1000;
            if (g.floorControl) {
                g.floorHolder = r.me.id;
                g.floorSince = now;
                JsonObject floor = event("floor", g);
                floor.addProperty("sender", r.me.id);
                toGroup(g, floor);
                Media m = media(str(b, "media"));
                if (m != null) {
                    m.floorGroup = g;
                }
            }
            // Followers talking to leaders reach the leaders only (and themselves).
            boolean leadersOnly = "followerToLeader".equals(g.convoMode) && !isLeader;
            for (Channel ch : channels) {
                if (ch.groupId.equals(g.id) && (!leadersOnly || g.leaders.contains(ch.userId) || ch.userId.equals(r.me.id))) {
                    send(ch, ptt);
                }
            }
            return reply(r, 204, null);
        });
        on("POST", "api/stats", true, r -> {
            stats.add(JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)));
            return reply(r, 204, null);
        });

        // ---- Event channel
        on("GET", "api/ptt/*", true, this::eventChannel);

        // ---- Media: PTT audio streams under the media base
        on("PUT", "media/*", true, this::putMedia);
        on("GET", "media/*", true, this::getMedia);

        // ---- API v2 (paths relative to its base: api/...). GET user and group are shared with v1.
        on("PUT", "api/groups/*/conversation/*", true, r -> groupSetting(r, CONVO_MODES, "conversation_mode", (g, v) -> g.convoMode = v));
        on("PUT", "api/groups/*/invitation/*", true, r -> groupSetting(r, Set.of("default", "leaderOnly"), "invitation_mode", (g, v) -> g.invitationMode = v));
        on("POST", "api/groups/*/deeplinks/*", true, r -> groupSetting(r, Set.of("enabled", "disabled"), "join_link_disabled", (g, v) -> g.joinLinkDisabled = v.equals("disabled")));
        on("POST", "api/groups/*/floor", true, r -> groupSetting(r, null, "floor_control", (g, v) -> g.floorControl = true));
        on("DELETE", "api/groups/*/floor", true, r -> groupSetting(r, null, "floor_control", (g, v) -> g.floorControl = false));
        on("POST", "api/groups/*/memberships/restrict", true, r -> groupSetting(r, null, "membership_restricted", (g, v) -> g.membershipRestricted = true));
        on("DELETE", "api/groups/*/memberships/restrict", true, r -> groupSetting(r, null, "membership_restricted", (g, v) -> g.membershipRestricted = false));
        on("PUT", "api/users/*/ptt/*", true, r -> userSetting(r, PTT_MODES, "ptt_mode", (a, v) -> a.pttMode = v));
        on("POST", "api/users/*/led/*", true, r -> userSetting(r, ON_OFF, "led_setting", (a, v) -> a.ledSetting = v));
        on("POST", "api/users/*/haptic/*", true, r -> userSetting(r, ON_OFF, "haptic_setting", (a, v) -> a.hapticSetting = v));
        on("POST", "api/users/*/location/*", true, r -> userSetting(r, ON_OFF, "location_setting", (a, v) -> a.locationSetting = v));
    }

    private Object groupSetting(Req r, Set<String> values, String field, Setter<Group> setter) {
        Group g = leader(r, r.p(0));
        String value = r.p.size() > 1 ? r.p(1) : null;
        if (values != null && !values.contains(value)) {
            throw new Fail(400, "unknown value " + value);
        }
        setter.set(g, value);
        JsonObject change = event("group_config_change", g);
        change.addProperty("changed_field", field);
        toGroup(g, change);
        return reply(r, 204, null);
    }

    private Object userSetting(Req r, Set<String> values, String field, Setter<Account> setter) {
        Account a = self(r);
        if (!values.contains(r.p(1))) {
            throw new Fail(400, "unknown value " + r.p(1));
        }
        setter.set(a, r.p(1));
        a.version++;
        JsonObject change = obj("event_type", "user_config_change", "user_id", a.id, "changed_field", field);
        channels.stream().filter(ch -> ch.userId.equals(a.id)).forEach(ch -> send(ch, change));
        return reply(r, 204, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Event channel and media

    /**
     * Stays open: a configuration event first, PTTs still playing, the members' statuses, then
     * whatever happens to the group or the user, one JSON event per line.
     */
    private Object eventChannel(Req r) throws IOException, InterruptedException {
        Channel ch;
        synchronized (lock) {
            Group g = member(r, r.p(0));
            ch = new Channel(r.me.id, g.id, r.token, r.ex.getResponseBody());
            ch.verbosity = r.query("verbosity") != null ? r.query("verbosity") : "passive";
            r.ex.getResponseHeaders().set("Content-Type", "application/json");
            r.ex.sendResponseHeaders(200, 0);
            send(ch, configuration(ch));
            double seen = r.query("ptt_seqnum") != null ? Double.parseDouble(r.query("ptt_seqnum")) : 0;
            JsonArray playing = new JsonArray();
            g.ptts.removeIf(p -> System.currentTimeMillis() - (long) p[0] > PTT_LIFETIME_MS);
            g.ptts.stream().filter(p -> ((JsonObject) p[1]).get("ptt_seqnum").getAsDouble() > seen && !p[2].equals(r.me.id))
                    .forEach(p -> playing.add((JsonObject) p[1]));
            if (playing.size() > 0) {
                JsonObject nonExpired = event("ptt_events_nonexpired", g);
                nonExpired.add("payload", playing);
                send(ch, nonExpired);
            }
            channels.add(ch);
            if (!"online".equals(r.me.presence)) {
                r.me.presence = "online";
                broadcastStatus(r.me);
            }
            g.members.forEach(id -> send(ch, statusEvent(accounts.get(id))));
        }
        synchronized (ch) {
            while (!ch.closed) {
                ch.wait();
            }
        }
        return DONE;
    }

    private Object putMedia(Req r) throws IOException {
        Media m;
        synchronized (lock) {
            m = media.computeIfAbsent(r.p(0), k -> new Media());
            m.owner = r.me.id;
        }
        InputStream in = r.ex.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            synchronized (m) {
                m.data.write(buffer, 0, n);
                m.notifyAll();
            }
        }
        synchronized (m) {
            m.done = true;
            m.notifyAll();
        }
        synchronized (lock) {
            Group g = m.floorGroup;
            if (g != null && m.owner.equals(g.floorHolder)) {
                g.floorHolder = null;
                toGroup(g, event("floor", g));
            }
        }
        return reply(r, 204, null);
    }

    /**
     * Streams what was received so far and then what arrives, until the talker's PUT ends. A GET
     * may come before the PUT has begun; it waits for it a while.
     */
    private Object getMedia(Req r) throws IOException, InterruptedException {
        Media m;
        synchronized (lock) {
            m = media.computeIfAbsent(r.p(0), k -> new Media());
        }
        synchronized (m) {
            long deadline = System.currentTimeMillis() + 15_000;
            while (m.owner == null && System.currentTimeMillis() < deadline) {
                m.wait(500);
            }
            if (m.owner == null) {
                throw new Fail(404, "no such stream");
            }
        }
        r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        r.ex.sendResponseHeaders(200, 0);
        OutputStream out = r.ex.getResponseBody();
        int sent = 0;
        while (true) {
            byte[] chunk;
            boolean done;
            synchronized (m) {
                while (m.data.size() == sent && !m.done) {
                    m.wait();
                }
                chunk = Arrays.copyOfRange(m.data.toByteArray(), sent, m.data.size());
                done = m.done;
            }
            out.write(chunk);
            out.flush();
            sent += chunk.length;
            if (done && chunk.length == 0) {
                return DONE;
            }
        }
    }

    private Media media(String url) {
        String prefix = base + "/media/";
        return url != null && url.startsWith(prefix) ? media.computeIfAbsent(url.substring(prefix.length()), k -> new Media()) : null;
    }

    private JsonObject configuration(Channel ch) {
        return obj("event_type", "configuration", "mediabase", base + "/media/", "chron_id", ch.id, "verbosity", ch.verbosity);
    }

    private JsonObject statusEvent(Account a) {
        JsonArray list = new JsonArray();
        groups.values().stream().filter(g -> g.members.contains(a.id)).forEach(g -> list.add(obj("group_id", g.id, "presence", a.presence)));
        return obj("event_type", "userstatus", "id", a.id, "presence", a.presence, "muted", a.muted, "location", a.location,
                "ts", System.currentTimeMillis() / 1000.0, "groups", list);
    }

    /** Statuses go to the active channels of every group the user is in. */
    private void broadcastStatus(Account a) {
        JsonObject status = statusEvent(a);
        for (Channel ch : channels) {
            if ("active".equals(ch.verbosity) && groups.containsKey(ch.groupId) && groups.get(ch.groupId).members.contains(a.id)) {
                send(ch, status);
            }
        }
    }

    private JsonObject event(String type, Group g) {
        return obj("event_type", type, "group_id", g.id, "ts", System.currentTimeMillis() / 1000.0);
    }

    private void toGroup(Group g, JsonObject event) {
        channels.stream().filter(ch -> ch.groupId.equals(g.id)).forEach(ch -> send(ch, event));
    }

    /** Writes one line (an empty one for null); a failed write closes the channel. */
    private void send(Channel ch, JsonObject event) {
        synchronized (ch) {
            if (ch.closed) {
                return;
            }
            try {
                ch.out.write(((event == null ? "" : gson.toJson(event)) + "\n").getBytes(StandardCharsets.UTF_8));
                ch.out.flush();
                return;
            } catch (IOException e) {
                ch.closed = true;
            }
        }
        // Closed outside the channel's monitor: closing takes the state lock.
        close(ch);
    }

    private void close(Channel ch) {
        if (!channels.remove(ch)) {
            return;
        }
        synchronized (ch) {
            ch.closed = true;
            ch.notifyAll();
            try {
                ch.out.close();
            } catch (IOException ignored) {
                // the peer is already gone
            }
        }
        synchronized (lock) {
            Account a = accounts.get(ch.userId);
            if (channels.stream().noneMatch(c -> c.userId.equals(ch.userId)) && !"offline".equals(a.presence)) {
                a.presence = "offline";
                broadcastStatus(a);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Model helpers

    private Account newAccount(String uid, String name, String password) {
        Account a = new Account();
        a.id = newId();
        a.uid = uid;
        a.name = name;
        a.password = password;
        a.emails.add(entry(uid));
        accounts.put(a.id, a);
        if (echoBot != null) {
            newGroup("Echo Chamber", a, true);
        }
        return a;
    }

    private Group newGroup(String name, Account creator, boolean echo) {
        Group g = new Group();
        g.id = newId();
        g.name = name;
        g.echo = echo;
        g.orgId = echo ? null : creator.orgId;
        g.deepLinkId = newId();
        g.lastActivity = System.currentTimeMillis() / 1000;
        g.members.add(creator.id);
        g.leaders.add(creator.id);
        if (echo) {
            g.members.add(echoBot.id);
            g.joinLinkDisabled = true;
        }
        groups.put(g.id, g);
        return g;
    }

    private void join(Group g, Account a) {
        g.members.add(a.id);
        g.lastActivity = System.currentTimeMillis() / 1000;
        a.memos.removeIf(m -> g.id.equals(m.getAsJsonObject("payload").get("group_id").getAsString()));
        broadcastStatus(a);
        toGroup(g, event("leadership", g));
    }

    private void unjoin(Group g, Account a) {
        JsonObject unjoin = event("unjoin", g);
        unjoin.addProperty("id", a.id);
        toGroup(g, unjoin);
        g.members.remove(a.id);
        g.leaders.remove(a.id);
        channels.stream().filter(ch -> ch.groupId.equals(g.id) && ch.userId.equals(a.id)).forEach(this::close);
        if (g.members.stream().noneMatch(id -> !id.equals(echoBot.id))) {
            groups.remove(g.id);
        }
    }

    private JsonObject session(Account a, boolean sso) {
        // The sign-in service answers an account it has (is_new false): it makes one on first use.
        return sso ? obj("user_id", a.id, "is_new", false, "token", newToken(a)) : obj("id", a.id, "token", newToken(a));
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a.id);
        return token;
    }

    private void push(Account to, String type, String text, Group g) {
        pushes.add(obj("reg_id", to.pushRegId, "notification_type", type, "message", gson.toJson(obj("message", text)),
                "body", gson.toJson(g == null ? obj() : obj("group_id", g.id)), "orion_id", to.id));
    }

    private void mail(String to, String subject, String text) {
        mails.add(obj("to", to, "subject", subject, "text", text));
    }

    private Account byEmail(String email) {
        return email == null ? null : accounts.values().stream().filter(a -> a.hasEmail(email)).findFirst().orElse(null);
    }

    private Account account(String id) {
        Account a = accounts.get(id);
        if (a == null) {
            throw new Fail(404, "no such user");
        }
        return a;
    }

    /** The path's user, who must be the caller. */
    private Account self(Req r) {
        Account a = account(r.p(0));
        if (a != r.me) {
            throw new Fail(403, "not your account");
        }
        return a;
    }

    private Group member(Req r, String groupId) {
        Group g = groups.get(groupId);
        if (g == null) {
            throw new Fail(404, "no such group");
        }
        if (!g.members.contains(r.me.id)) {
            throw new Fail(403, "not a member of this group");
        }
        return g;
    }

    private Group leader(Req r, String groupId) {
        Group g = member(r, groupId);
        if (!g.leaders.contains(r.me.id)) {
            throw new Fail(403, "only leaders change this group");
        }
        return g;
    }

    private JsonObject memo(Account a, String id) {
        return a.memos.stream().filter(m -> m.get("id").getAsString().equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "no such memo"));
    }

    private String etag(Account a) {
        return "\"" + a.id + "-" + a.version + "\"";
    }

    /** The user: profile, and for the caller also contacts and groups (others' are not shown). */
    private JsonObject userJson(Account a, Account viewer) {
        JsonArray list = new JsonArray();
        if (a == viewer) {
            groups.values().stream().filter(g -> g.members.contains(a.id)).forEach(g -> list.add(groupJson(g, viewer)));
        }
        return obj("id", a.id, "profile", profileJson(a, viewer, false),
                "contacts", a == viewer ? profiles(a.contacts, viewer, false) : new JsonArray(), "groups", list);
    }

    /**
     * A profile as the API's profile bodies name its keys, or as a group member (keys of the
     * profile class itself).
     */
    private JsonObject profileJson(Account a, Account viewer, boolean asMember) {
        JsonObject o = obj("id", a.id, "uid", a.uid, "name", a.name, "status", a.presence, "initials", initials(a.name));
        // A user without a picture still has an avatars object, with no URLs in it.
        o.add("avatars", a.avatar != null ? avatars("u/" + a.id + "/" + a.version) : new JsonObject());
        o.add("emails", entries(a.emails));
        o.add("phones", entries(a.phones));
        boolean contact = viewer != null && viewer.contacts.contains(a.id);
        o.addProperty("organization_id", a.orgId);
        if (asMember) {
            o.addProperty("contact", contact);
            o.addProperty("organizationName", a.orgName);
        } else {
            o.addProperty("organization_name", a.orgName);
            o.addProperty("is_contact", contact);
            o.add("system_flags", new JsonArray());
            o.addProperty("ptt_mode", a.pttMode);
            o.addProperty("led_setting", a.ledSetting);
            o.addProperty("haptic_setting", a.hapticSetting);
            o.addProperty("location_setting", a.locationSetting);
        }
        return o;
    }

    private JsonArray profiles(Set<String> ids, Account viewer, boolean asMembers) {
        JsonArray list = new JsonArray();
        ids.stream().map(accounts::get).filter(a -> a != null).forEach(a -> list.add(profileJson(a, viewer, asMembers)));
        return list;
    }

    private JsonObject groupJson(Group g, Account viewer) {
        JsonObject o = obj("id", g.id, "name", g.name, "initials", initials(g.name));
        // A group without a picture still has an avatars object, with no URLs in it.
        o.add("avatars", g.avatar != null ? avatars("g/" + g.id + "/" + g.avatarVersion) : new JsonObject());
        o.add("members", profiles(g.members, viewer, true));
        o.add("leader_ids", gson.toJsonTree(g.leaders));
        o.addProperty("organization_id", g.orgId);
        JsonArray flags = new JsonArray();
        if (g.echo) {
            flags.add("echo");
        }
        o.add("system_flags", flags);
        o.addProperty("join_link", base + "/group-join/" + g.deepLinkId);
        o.addProperty("membercount", g.members.size());
        o.addProperty("online_user_count", g.members.stream().filter(id -> !"offline".equals(accounts.get(id).presence)).count());
        o.addProperty("last_activity", g.lastActivity);
        o.addProperty("removable", !g.echo);
        o.addProperty("inviteable", !g.echo && ("default".equals(g.invitationMode) || g.leaders.contains(viewer.id)));
        o.addProperty("convo_mode", g.convoMode);
        o.addProperty("invitation_mode", g.invitationMode);
        o.addProperty("join_link_disabled", g.joinLinkDisabled);
        o.addProperty("floor_control", g.floorControl);
        o.addProperty("membership_restricted", g.membershipRestricted);
        return o;
    }

    private JsonObject avatars(String path) {
        JsonObject o = new JsonObject();
        for (String size : new String[]{"x60", "x100", "x120", "x140", "x200"}) {
            o.addProperty(size, base + "/avatars/" + path + "/" + size);
        }
        return o;
    }

    private JsonArray entries(List<String[]> entries) {
        JsonArray list = new JsonArray();
        for (String[] e : entries) {
            list.add(obj("id", e[0], "body", e[1]));
        }
        return list;
    }

    private String[] entry(String body) {
        return new String[]{newId(), body};
    }

    private static String initials(String name) {
        StringBuilder sb = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && sb.length() < 2) {
                sb.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return sb.toString();
    }

    /** Same number when the digits of one end with the other's, at least 7 of them (no country code). */
    private static boolean samePhone(String a, String b) {
        String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
        return Math.min(x.length(), y.length()) >= 7 && (x.endsWith(y) || y.endsWith(x));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** A JSON object from key, value pairs; null values are left out when written. */
    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v instanceof JsonElement ? (JsonElement) v : TREE.toJsonTree(v));
        }
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            o.getAsJsonArray(key).forEach(e -> list.add(e.getAsString()));
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP plumbing: a small router over paths with "*" segments

    private static final Object DONE = new Object();

    private void on(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, pattern.isEmpty() ? new String[0] : pattern.split("/"), auth, handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try (ex) {
            if (offline) {
                return;
            }
            String[] path = Arrays.stream(ex.getRequestURI().getPath().split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            String first = path.length > 0 ? path[0] : "";
            Route route = null;
            List<String> params = new ArrayList<>();
            for (Route candidate : routes) {
                params.clear();
                if (candidate.method.equals(ex.getRequestMethod()) && candidate.matches(path, params)) {
                    route = candidate;
                    break;
                }
            }
            Req r = new Req(ex, params);
            try {
                if (route == null) {
                    throw new Fail(404, "no route for " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
                }
                r.body = ex.getRequestMethod().equals("PUT") && first.equals("media") ? null : ex.getRequestBody().readAllBytes();
                Object result;
                boolean streaming = first.equals("media") || (path.length == 3 && path[1].equals("ptt") && ex.getRequestMethod().equals("GET"));
                if (streaming) {
                    synchronized (lock) {
                        authenticate(r, route);
                    }
                    result = route.handler.handle(r);
                } else {
                    synchronized (lock) {
                        authenticate(r, route);
                        result = route.handler.handle(r);
                    }
                }
                if (result != DONE) {
                    reply(r, 200, (JsonElement) result);
                }
            } catch (Fail f) {
                if (!r.replied) {
                    reply(r, f.status, obj("id", f.id, "description", f.getMessage()));
                }
            }
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                e.printStackTrace();
            }
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent
            }
        }
    }

    private void authenticate(Req r, Route route) {
        String token = r.ex.getRequestHeaders().getFirst("Authorization");
        r.token = token;
        r.me = token == null ? null : accounts.get(tokens.get(token));
        if (route.auth && r.me == null) {
            // 40101 is the id the app's authenticator answers with a fresh login.
            throw new Fail(401, "invalid or missing token", 40101);
        }
    }

    /** Sends a JSON body (none for null). */
    private Object reply(Req r, int status, JsonElement body) {
        try {
            r.replied = true;
            if (body == null) {
                r.ex.sendResponseHeaders(status, -1);
            } else {
                byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
                r.ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                r.ex.sendResponseHeaders(status, bytes.length);
                r.ex.getResponseBody().write(bytes);
            }
            return DONE;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The JDK's Headers write "Etag" whatever case is given, and the app reads the header named
     * exactly "ETag"; this puts the name into the header map as it is.
     */
    @SuppressWarnings("unchecked")
    private static void setExactHeader(Headers headers, String name, String value) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Class<?> unsafeClass = unsafe.getClass();
            long offset = (long) unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(unsafe, Headers.class.getDeclaredField("map"));
            Map<String, List<String>> map = (Map<String, List<String>>) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, headers, offset);
            map.put(name, new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException e) {
            headers.set(name, value);
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    interface Setter<T> {
        void set(T target, String value);
    }

    private static class Route {
        final String method;
        final String[] segments;
        final boolean auth;
        final Handler handler;

        Route(String method, String[] segments, boolean auth, Handler handler) {
            this.method = method;
            this.segments = segments;
            this.auth = auth;
            this.handler = handler;
        }

        boolean matches(String[] path, List<String> params) {
            if (path.length != segments.length) {
                return false;
            }
            for (int i = 0; i < path.length; i++) {
                if (segments[i].equals("*")) {
                    params.add(URLDecoder.decode(path[i], StandardCharsets.UTF_8));
                } else if (!segments[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    private static class Req {
        final HttpExchange ex;
        final List<String> p;
        byte[] body;
        String token;
        Account me;
        boolean replied;

        Req(HttpExchange ex, List<String> p) {
            this.ex = ex;
            this.p = new ArrayList<>(p);
        }

        String p(int i) {
            return p.get(i);
        }

        JsonObject json() {
            String text = body == null ? "" : new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }

        String query(String name) {
            String q = ex.getRequestURI().getRawQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) {
                    return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                }
            }
            return null;
        }
    }

    private static class Fail extends RuntimeException {
        final int status;
        final int id;

        Fail(int status, String message) {
            this(status, message, status * 100);
        }

        Fail(int status, String message, int id) {
            super(message);
            this.status = status;
            this.id = id;
        }
    }

    private static class Account {
        String id, uid, name, password, facebookToken, pushRegId, avatarType, orgId, orgName;
        String presence = "offline", pttMode = "default", ledSetting = "on", hapticSetting = "on", locationSetting = "on";
        boolean muted, locationServicesDisabled;
        JsonElement location;
        byte[] avatar;
        int version = 1;
        final List<String[]> emails = new ArrayList<>(), phones = new ArrayList<>();
        final Set<String> contacts = new LinkedHashSet<>();
        final List<JsonObject> memos = new ArrayList<>();

        boolean hasEmail(String email) {
            return emails.stream().anyMatch(e -> e[1].equalsIgnoreCase(email));
        }
    }

    private static class Group {
        String id, name, deepLinkId, avatarType, floorHolder, orgId;
        String convoMode = "default", invitationMode = "default";
        boolean echo, floorControl, joinLinkDisabled, membershipRestricted;
        long lastActivity, floorSince;
        double pttSeqnum;
        byte[] avatar;
        int avatarVersion;
        final Set<String> members = new LinkedHashSet<>(), leaders = new LinkedHashSet<>();
        /** Recent PTTs: {time ms, event, sender id}. */
        final List<Object[]> ptts = new ArrayList<>();
    }

    private static class Channel {
        final String id = UUID.randomUUID().toString();
        final String userId, groupId, token;
        final OutputStream out;
        volatile String verbosity;
        boolean closed;

        Channel(String userId, String groupId, String token, OutputStream out) {
            this.userId = userId;
            this.groupId = groupId;
            this.token = token;
            this.out = out;
        }
    }

    private static class Media {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        String owner;
        boolean done;
        Group floorGroup;
    }

    private static class Firmware {
        final String version, sha256;
        final byte[] image;
        final boolean forced;

        Firmware(String version, byte[] image, boolean forced) {
            this.version = version;
            this.image = image;
            this.forced = forced;
            this.sha256 = sha256(image);
        }
    }
}
