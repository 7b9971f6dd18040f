/*
 * Answers the app's REST calls over the JDK HttpServer, using a Store. serve() turns each request
 * into a Req: the path below /api/v1/ or /tools/, the query fields in q and the form-body fields
 * in f. route() then picks a handler by method and path, and the handler's result goes back as
 * Gson JSON. Each request is handled while holding the store's monitor, and signIn() takes the
 * same lock. A Refused or NumberFormatException becomes HTTP 400 with a code and message, and any
 * other RuntimeException becomes 500. Handlers that change data first pass me(), which needs the
 * query's user_id with a matching secure_token, while viewer() reads user_id with no token check.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands for the app's REST server, which is not to be had: the API host's /api/v1/ (every
 * PersonalityApi call the app makes) and the tools host's /tools/token_auth and
 * /tools/verify_purchase. It answers from an in-memory Store loaded from seed.json and changes it
 * as the app's requests ask. Errors are HTTP 400 with {"code":400,"message":"..."}.
 * Start it alone with: java stubserver.StubServer [port] (default 8080).
 */
public class StubServer {
    private static final String TAG = StubServer.class.getSimpleName();
    private static final long DAY = 24L * 3600 * 1000;
    private static final int PDB_SUB_CAT_ID = 4065;
    private static final int BOARDS_SUB_CAT_ID = 10491;

    public final Store store;
    private final Gson gson = new Gson();
    private HttpServer http;

    /** Refuses the request: HTTP 400 with the message. */
    static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    /** One request: path below /api/v1/ or /tools/, its query and form fields. */
    static class Req {
        String method, path;
        String[] seg;
        Map<String, String> q = new HashMap<>(), f = new HashMap<>();
        boolean tools;
    }

    public StubServer(Store store) {
        this.store = store;
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(loadSeed());
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.serve(ex);
            }
        });
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(TAG + " listening on http://127.0.0.1:" + s.port());
    }

    static Store loadSeed() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            in = new FileInputStream(new File("stubs/server/seed.json"));
        }
        try {
            return new Gson().fromJson(new String(readAll(in), StandardCharsets.UTF_8), Store.class);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parse(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            into.put(URLDecoder.decode(k, "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            parse(ex.getRequestURI().getRawQuery(), r.q);
            parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), r.f);
            if (path.startsWith("/api/v1/")) {
                r.path = path.substring(8);
            } else if (path.startsWith("/tools/")) {
                r.path = path.substring(7);
                r.tools = true;
            } else {
                throw new Refused("Unknown path " + path);
            }
            while (r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
            r.seg = r.path.split("/");
            synchronized (store) {
                body = gson.toJson(route(r));
            }
        } catch (RuntimeException e) {
            boolean refused = e instanceof Refused || e instanceof NumberFormatException;
            if (!refused) e.printStackTrace();
            code = refused ? 400 : 500;
            JsonObject err = new JsonObject();
            err.addProperty("code", code);
            err.addProperty("message", e instanceof Refused ? e.getMessage() : "Bad request: " + e);
            body = err.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    // ---------------------------------------------------------------- helpers

    private static int i(Map<String, String> m, String k) {
        String v = m.get(k);
        try {
            return v == null || v.isEmpty() ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Refused("Bad value for " + k);
        }
    }

    private static String s(Map<String, String> m, String k) {
        String v = m.get(k);
        return v == null ? "" : v;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private int newId() {
        return ++store.nextId;
    }

    private static Refused refuse(String message) {
        return new Refused(message);
    }

    /** The signed-in user making a change: the session user_id with its secure_token. */
    private Store.User me(Req r) {
        Store.User u = store.user(i(r.q, "user_id"));
        if (u == null) throw refuse("You must be signed in to do that.");
        if (!u.secure_token.equals(s(r.q, "secure_token")))
            throw refuse("Your session is not valid. Please sign in again.");
        if (r.f.containsKey("user_id") && i(r.f, "user_id") != u.id && !r.path.equals("notifications/undo"))
            throw refuse("You can only do that for your own account.");
        return u;
    }

    /** The user reading, 0 when signed out. */
    private static int viewer(Req r) {
        return i(r.q, "user_id");
    }

    private Store.Profile profileOr400(int id) {
        Store.Profile p = store.profile(id);
        if (p == null) throw refuse("This profile no longer exists.");
        return p;
    }

    private Store.Comment commentOr400(int id) {
        Store.Comment c = store.comment(id);
        if (c == null) throw refuse("This comment no longer exists.");
        return c;
    }

    private Store.User userOr400(int id) {
        Store.User u = store.user(id);
        if (u == null) throw refuse("This user does not exist.");
        return u;
    }

    private static boolean isType(String v) {
        return v.matches("[EI][SN][TF][JP]");
    }

    // ---------------------------------------------------------------- routing

    private Object route(Req r) {
        String p = r.path;
        String s0 = r.seg[0];
        boolean get = r.method.equals("GET");
        if (r.tools) {
            if (p.equals("token_auth")) return tokenAuth(r);
            if (p.equals("verify_purchase")) throw refuse("This purchase could not be verified.");
        } else if (get) {
            if (p.equals("categories")) return categories();
            if (s0.equals("userinfo")) return userView(userOr400(Integer.parseInt(r.seg[1].replace("profile_user_id=", ""))), viewer(r), true);
            if (s0.equals("categories") && r.seg.length == 4) return subcategories(Integer.parseInt(r.seg[1]));
            if (s0.equals("subcategories") && r.seg.length == 3)
                return describedProfileList(Integer.parseInt(r.seg[1]), s(r.q, "list_type"), s(r.q, "type_filter"), viewer(r));
            if (s0.equals("mbti_profile") && r.seg.length == 4 && r.seg[1].equals("breakdown"))
                return breakdown(Integer.parseInt(r.seg[2]), r.seg[3].equals("enneagram"));
            if (s0.equals("mbti_profile") && r.seg.length == 3 && r.seg[1].equals("stats"))
                return stats(Integer.parseInt(r.seg[2]));
            if (s0.equals("mbti_profile") && r.seg.length == 3 && r.seg[1].equals("single"))
                return profileView(profileOr400(Integer.parseInt(r.seg[2])), viewer(r));
            if (s0.equals("mbti_profile") && r.seg.length == 2)
                return mostCommonValue(profileOr400(Integer.parseInt(r.seg[1])).id);
            if (s0.equals("comments") && r.seg.length == 2) return comments(Integer.parseInt(r.seg[1]), s(r.q, "sort"), viewer(r));
            if (s0.equals("comments_user")) return userThreads(Integer.parseInt(r.seg[1]), viewer(r));
            if (s0.equals("comment_replies")) return replies(commentOr400(Integer.parseInt(r.seg[1])), viewer(r));
            if (p.equals("user_watching")) return watchingList(r);
            if (p.equals("user_votes_by_profile")) return userVotes(i(r.q, "target_user_id"), viewer(r));
            if (p.equals("user_added_profiles")) return addedProfiles(i(r.q, "target_user_id"), viewer(r));
            if (s0.equals("notifications") && r.seg.length == 3) return notifications(r, Integer.parseInt(r.seg[2]));
        } else {
            if (p.equals("error_handling")) {
                String line = s(r.f, "type") + " " + s(r.f, "tag") + ": " + s(r.f, "message");
                store.errors.add(line);
                System.out.println(TAG + " error_handling " + line);
                return true;
            }
            if (p.equals("app")) return appStatus(r);
            if (p.equals("trending")) return trending(i(r.f, "selectionType"), viewer(r));
            if (p.equals("search/options")) return search(s(r.f, "query"), viewer(r));
            if (p.equals("user/search")) return userSearch(s(r.f, "query"), i(r.f, "target_user_id"), viewer(r));
            if (p.equals("top_profiles")) return topProfiles(i(r.f, "cat_id"), s(r.q, "type_filter"), viewer(r));
            if (p.equals("notifications/unread")) return unread(viewer(r));
            Store.User me = me(r);
            switch (p) {
                case "userinfo": return setUserInfo(r, me);
                case "mbti_profile": return addProfile(r, me);
                case "subcategories": return addSubcategory(r, me);
                case "updatesubcat": return updateSubcategory(r, me, false);
                case "updatesubcatgroup": return updateSubcategory(r, me, true);
                case "updateprofile": return updateProfile(r, me, false);
                case "updateprofilewiki": return updateProfile(r, me, true);
                case "comments": return addComment(r, me);
                case "votecomment": return voteComment(r, me);
                case "updatecomment": return editComment(r, me);
                case "flagcomment": return Store.pair(store.flags, me.id, commentOr400(i(r.f, "comment_id")).id) == null
                        && store.flags.add(new int[]{me.id, i(r.f, "comment_id")});
                case "deletecomment": return deleteComment(r, me);
                case "pin_comment": return pinComment(r, me);
                case "move_comment": return moveComment(r, me);
                case "userprofile": return vote(r, me, false);
                case "userprofile_enneagram": return vote(r, me, true);
                case "user_watching": return Store.toggle(store.watching, me.id, profileOr400(i(r.f, "profile_id")).id) || true;
                case "pin_profile": return pinProfile(r, me);
                case "ignore_user": return ignoreToggle(r, me);
                case "ignore_user/ADD": return ignoreAdd(r, me);
                case "notifications": return directMessage(r, me);
                case "notifications/undo": return undoNotification(r, me);
                case "notifications/delete": return deleteNotification(r, me);
                case "user_type": return setUserType(r, me);
                case "favorite_user": return favoriteUser(r, me);
                case "user_report": return report(r, me);
                case "user": return setUsername(r, me);
                default:
                    if (s0.equals("gcm")) return gcm(r, me);
            }
        }
        throw refuse("Unknown request " + r.method + " " + p);
    }

    // ---------------------------------------------------------------- account

    private Object tokenAuth(Req r) {
        String account = s(r.f, "token").trim();
        if (account.isEmpty()) throw refuse("Sign-in token missing.");
        Store.User u = signIn(account);
        JsonObject o = userView(u, u.id, false);
        o.addProperty("secure_token", u.secure_token);
        o.addProperty("unread_notifications", unread(u.id));
        return o;
    }

    /** Signs the account in as token_auth does: creates its user on first sign-in, gives a new token. */
    public Store.User signIn(String account) {
        synchronized (store) {
            Store.User u = null;
            for (Store.User x : store.users) if (account.equals(x.account)) u = x;
            if (u == null) {
                u = new Store.User();
                u.id = newId();
                u.account = account;
                String base = account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
                u.username = base;
                for (int n = 2; store.userNamed(u.username) != null; n++) u.username = base + n;
                u.create_date = now();
                store.users.add(u);
            }
            u.secure_token = UUID.randomUUID().toString();
            u.last_login = now();
            return u;
        }
    }

    private Object appStatus(Req r) {
        Store.User u = store.user(viewer(r));
        if (u != null && !u.secure_token.equals(s(r.q, "secure_token"))) u = null;
        JsonObject o = new JsonObject();
        Store.Config c = store.config;
        o.addProperty("startup_title", c.startup_title);
        o.addProperty("startup_message", c.startup_message);
        o.addProperty("contact_email", c.contact_email);
        o.addProperty("discord_invite", c.discord_invite);
        o.addProperty("show_ads", c.show_ads);
        o.addProperty("force_exit", i(r.f, "vercode") < c.min_vercode);
        if (u != null) {
            u.last_login = now();
            o.addProperty("unread_notifications", unread(u.id));
            o.addProperty("pic_path", u.pic_path);
            o.addProperty("user_mbti", u.user_mbti);
            o.addProperty("is_mod", u.is_mod == 1);
            o.addProperty("pdb_subcat_id", u.pdb_subcategory_is_active ? u.pdb_subcategory : 0);
            o.addProperty("content_count", contentCount(u.id));
            o.addProperty("secure_token", u.secure_token);
        }
        return o;
    }

    private int contentCount(int userId) {
        int n = 0;
        for (Store.Vote v : store.votes) if (v.user_id == userId) n++;
        for (Store.Comment c : store.comments) if (c.user_id == userId && !c.deleted) n++;
        for (Store.Profile p : store.profiles) if (p.user_id == userId) n++;
        return n;
    }

    private Object setUsername(Req r, Store.User me) {
        String name = s(r.f, "username").trim();
        if (i(r.f, "id") != me.id) throw refuse("You can only rename your own account.");
        if (name.length() < 3) throw refuse("Usernames need at least 3 characters.");
        Store.User other = store.userNamed(name);
        if (other != null && other != me) throw refuse("That username is already taken.");
        me.username = name;
        return true;
    }

    private Object setUserType(Req r, Store.User me) {
        String t = s(r.f, "mbti_type");
        if (!isType(t) && !t.equals("XXXX")) throw refuse("Not a valid type.");
        me.user_mbti = t;
        return true;
    }

    private Object gcm(Req r, Store.User me) {
        String action = r.seg.length > 1 ? r.seg[1] : "";
        if (action.equals("add")) {
            if (!me.push_tokens.contains(s(r.f, "reg_id"))) me.push_tokens.add(s(r.f, "reg_id"));
        } else if (action.equals("remove")) {
            me.push_tokens.remove(s(r.f, "reg_id"));
        } else {
            throw refuse("Unknown push token action " + action);
        }
        return true;
    }

    // ---------------------------------------------------------------- users

    private JsonObject userView(Store.User u, int viewer, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("pic_path", u.pic_path);
        o.addProperty("user_mbti", u.user_mbti);
        o.addProperty("is_mod", u.is_mod);
        o.addProperty("favorited", Store.pair(store.favorites, viewer, u.id) != null ? 1 : 0);
        o.addProperty("back_favorited", Store.pair(store.favorites, u.id, viewer) != null ? 1 : 0);
        o.addProperty("user_like_count", Store.count(store.favorites, 1, u.id));
        if (!full) return o;
        int reputation = 0;
        for (Store.Comment c : store.comments) {
            if (c.user_id != u.id || c.deleted) continue;
            for (Store.CommentVote v : store.comment_votes) if (v.comment_id == c.id) reputation += v.vote_type == 1 ? 1 : -1;
        }
        int content = contentCount(u.id);
        o.addProperty("hometown", u.hometown);
        o.addProperty("bio", u.bio);
        o.addProperty("discord_tag", u.discord_tag);
        o.addProperty("user_enneatype", u.user_enneatype);
        o.addProperty("create_date", u.create_date);
        o.addProperty("last_login", u.last_login);
        o.addProperty("is_ignored", Store.pair(store.ignores, viewer, u.id) != null ? 1 : 0);
        o.addProperty("reputation", reputation);
        o.addProperty("discord_reputation_minimum", store.config.discord_reputation_minimum);
        o.addProperty("standing_progress", Math.max(0, Math.min(100, 50 + reputation * 5)));
        o.addProperty("standing_title", reputation < 0 ? "Poor Standing" : "Good Standing");
        o.addProperty("standing_details", "Reputation " + reputation + " from votes on comments");
        o.addProperty("contribution_progress", Math.min(100, content * 100 / 250));
        o.addProperty("contribution_title", content >= 250 ? "Editor" : "Contributor");
        o.addProperty("contribution_details", content + " of 250 contributions to become an editor");
        int votes = 0;
        Map<String, Integer> cats = new HashMap<>();
        for (Store.Vote v : store.votes) {
            if (v.user_id != u.id) continue;
            votes++;
            String cat = categoryName(store.profile(v.profile_id));
            cats.put(cat, cats.containsKey(cat) ? cats.get(cat) + 1 : 1);
        }
        String fav = "";
        for (Map.Entry<String, Integer> e : cats.entrySet()) if (fav.isEmpty() || e.getValue() > cats.get(fav)) fav = e.getKey();
        o.addProperty("favorite_cat", fav);
        o.addProperty("vote_count", votes);
        o.addProperty("profile_count", addedProfiles(u.id, viewer).size());
        o.addProperty("favorites_count", Store.count(store.watching, 0, u.id));
        JsonArray friends = new JsonArray();
        for (int[] f : store.favorites) {
            if (f[0] == u.id && Store.pair(store.favorites, f[1], u.id) != null && store.user(f[1]) != null)
                friends.add(userView(store.user(f[1]), viewer, false));
        }
        o.add("friends", friends);
        o.addProperty("pdb_subcategory", u.pdb_subcategory);
        o.addProperty("pdb_subcategory_is_active", u.pdb_subcategory_is_active);
        Store.Profile page = store.profile(u.pdb_subcategory);
        o.addProperty("pdb_allow_voting", page == null ? 1 : page.allow_voting);
        o.addProperty("pdb_public_access", page == null ? 1 : page.pdb_public_access);
        o.addProperty("pdb_comment_access", page == null ? 1 : page.pdb_comment_access);
        return o;
    }

    /** POST userinfo: which field is present says which setting it is. */
    private Object setUserInfo(Req r, Store.User me) {
        Store.Profile page = store.profile(me.pdb_subcategory);
        if (r.f.containsKey("pdb_page_status")) {
            if (page == null) {
                page = new Store.Profile();
                page.id = newId();
                page.sub_cat_id = PDB_SUB_CAT_ID;
                page.user_id = me.id;
                page.mbti_profile = me.username;
                page.profile_image_url = me.pic_path;
                page.create_date = now();
                store.profiles.add(page);
                me.pdb_subcategory = page.id;
                me.pdb_subcategory_is_active = true;
            } else {
                me.pdb_subcategory_is_active = !me.pdb_subcategory_is_active;
            }
        } else if (r.f.containsKey("pdb_allow_voting") || r.f.containsKey("pdb_public_access") || r.f.containsKey("pdb_comment_access")) {
            if (page == null) throw refuse("Create your page first.");
            if (r.f.containsKey("pdb_allow_voting")) page.allow_voting = i(r.f, "pdb_allow_voting");
            if (r.f.containsKey("pdb_public_access")) page.pdb_public_access = i(r.f, "pdb_public_access");
            if (r.f.containsKey("pdb_comment_access")) page.pdb_comment_access = i(r.f, "pdb_comment_access");
        } else {
            me.hometown = s(r.f, "hometown");
            me.bio = s(r.f, "bio");
            me.user_enneatype = s(r.f, "enneatype");
            me.discord_tag = s(r.f, "discord_tag");
        }
        return userView(me, me.id, true);
    }

    private Object favoriteUser(Req r, Store.User me) {
        Store.User target = userOr400(i(r.f, "target_user_id"));
        if (target == me) throw refuse("You can not favorite yourself.");
        if (Store.toggle(store.favorites, me.id, target.id)) {
            JsonObject m = message("favoriteuser", me);
            m.addProperty("short_message", me.username + " added you as a favorite");
            notify(me, target, m, 0, 0);
        }
        return Store.count(store.favorites, 1, target.id);
    }

    private Object ignoreToggle(Req r, Store.User me) {
        Store.User target = userOr400(i(r.f, "ignore_user_id"));
        if (target == me) throw refuse("You can not ignore yourself.");
        return Store.toggle(store.ignores, me.id, target.id)
                ? target.username + " is now ignored. You will no longer see their comments."
                : target.username + " is no longer ignored.";
    }

    private Object ignoreAdd(Req r, Store.User me) {
        Store.User target = userOr400(i(r.f, "ignore_user_id"));
        if (target == me) throw refuse("You can not ignore yourself.");
        if (Store.pair(store.ignores, me.id, target.id) == null) store.ignores.add(new int[]{me.id, target.id});
        return true;
    }

    private Object report(Req r, Store.User me) {
        Store.Report rep = new Store.Report();
        rep.user_id = me.id;
        rep.report_type_id = i(r.f, "report_type_id");
        rep.target_type = s(r.f, "target_type");
        rep.target_id = i(r.f, "target_id");
        rep.user_message = s(r.f, "user_message");
        if (rep.target_type.equals("subcat") ? store.subcategory(rep.target_id) == null : store.profile(rep.target_id) == null)
            throw refuse("The reported item does not exist.");
        for (Store.Report x : store.reports) {
            if (x.user_id == me.id && x.target_id == rep.target_id && x.target_type.equals(rep.target_type)) return false;
        }
        store.reports.add(rep);
        return true;
    }

    private Object userSearch(String query, int target, int viewer) {
        List<JsonObject> out = new ArrayList<>();
        for (Store.User u : store.users) {
            boolean match = query.isEmpty()
                    ? target <= 0 || Store.pair(store.favorites, target, u.id) != null || Store.pair(store.favorites, u.id, target) != null
                    : u.username.toLowerCase().contains(query.toLowerCase());
            if (match) out.add(userView(u, viewer, false));
        }
        return out;
    }

    // ---------------------------------------------------------------- categories and profiles

    private Object categories() {
        List<Store.Category> out = new ArrayList<>(store.categories);
        Collections.sort(out, new Comparator<Store.Category>() {
            @Override
            public int compare(Store.Category a, Store.Category b) {
                return a.display_order != b.display_order ? a.display_order - b.display_order : a.category.compareTo(b.category);
            }
        });
        return out;
    }

    private String categoryName(Store.Profile p) {
        Store.SubCategory sc = p == null ? null : store.subcategory(p.sub_cat_id);
        Store.Category c = sc == null ? null : store.category(sc.cat_id);
        return c == null ? "" : c.category;
    }

    private Object subcategories(int catId) {
        Store.Category cat = store.category(catId);
        if (cat == null) throw refuse("This category does not exist.");
        List<Store.SubCategory> list = new ArrayList<>();
        for (Store.SubCategory sc : store.subcategories) if (sc.cat_id == catId) list.add(sc);
        Collections.sort(list, new Comparator<Store.SubCategory>() {
            @Override
            public int compare(Store.SubCategory a, Store.SubCategory b) {
                // Ungrouped subcategories come last, under the app's catch-all header.
                int g = a.group_name.isEmpty() != b.group_name.isEmpty() ? (a.group_name.isEmpty() ? 1 : -1)
                        : a.group_name.compareToIgnoreCase(b.group_name);
                if (g != 0) return g;
                return a.display_order != b.display_order ? b.display_order - a.display_order
                        : a.subcategory.compareToIgnoreCase(b.subcategory);
            }
        });
        List<JsonObject> out = new ArrayList<>();
        for (Store.SubCategory sc : list) {
            JsonObject o = gson.toJsonTree(sc).getAsJsonObject();
            o.addProperty("category_is_fixed", cat.is_fixed);
            o.addProperty("category_add_groups", cat.add_groups);
            StringBuilder top = new StringBuilder();
            for (JsonObject pr : profileList(sc.id, "TOP", "", 0)) {
                if (top.length() > 40) break;
                top.append(top.length() > 0 ? ", " : "").append(pr.get("mbti_profile").getAsString());
            }
            o.addProperty("top_profiles", top.toString());
            out.add(o);
        }
        return out;
    }

    /** The most voted value of one system, "" without votes; ties go to the earliest vote. */
    private String winner(int profileId, boolean enneagram) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Store.Vote v : store.votes) {
            if (v.profile_id == profileId && v.enneagram == enneagram)
                counts.put(v.value, counts.containsKey(v.value) ? counts.get(v.value) + 1 : 1);
        }
        String best = "";
        for (Map.Entry<String, Integer> e : counts.entrySet()) if (best.isEmpty() || e.getValue() > counts.get(best)) best = e.getKey();
        return best;
    }

    /** "INTJ 5w4", "INTJ", "5w4" or "" as the lists and the profile screen read it. */
    private String mostCommonValue(int profileId) {
        String t = winner(profileId, false), e = winner(profileId, true);
        return t.isEmpty() ? e : e.isEmpty() ? t : t + " " + e;
    }

    private int voteCount(int profileId, boolean enneagram) {
        int n = 0;
        for (Store.Vote v : store.votes) if (v.profile_id == profileId && v.enneagram == enneagram) n++;
        return n;
    }

    private int commentCount(int profileId) {
        int n = 0;
        for (Store.Comment c : store.comments) if (c.profile_id == profileId && !c.deleted) n++;
        return n;
    }

    private JsonObject profileView(Store.Profile p, int viewer) {
        JsonObject o = gson.toJsonTree(p).getAsJsonObject();
        Store.SubCategory sc = store.subcategory(p.sub_cat_id);
        Store.User creator = store.user(p.user_id);
        String common = mostCommonValue(p.id);
        if (p.profile_image_url.isEmpty())
            o.addProperty("profile_image_url", "https://www.typesite.example/profile_images/" + p.id + ".png");
        o.addProperty("subcategory", sc == null ? "" : sc.subcategory);
        o.addProperty("alt_subcategory", sc == null ? "" : sc.alt_subcategory);
        o.addProperty("cat_id", sc == null ? 0 : sc.cat_id);
        o.addProperty("category", categoryName(p));
        o.addProperty("is_fixed", sc == null ? 0 : sc.is_fixed);
        o.addProperty("subcategory_user_id", sc == null ? 0 : sc.user_id);
        o.addProperty("subcategory_edit_lock", sc == null ? 0 : sc.edit_lock);
        o.addProperty("contributor", creator == null ? "Admin" : creator.username);
        o.addProperty("contributor_pic_path", creator == null ? "" : creator.pic_path);
        o.addProperty("contributor_create_date", p.create_date);
        o.addProperty("mostCommonValue", common);
        o.addProperty("personality_type", common);
        o.addProperty("theCount", voteCount(p.id, false));
        o.addProperty("vote_count_enneagram", voteCount(p.id, true));
        Store.Vote mine = store.vote(viewer, p.id, false), mineE = store.vote(viewer, p.id, true);
        o.addProperty("myValue", mine == null ? "" : mine.value);
        o.addProperty("user_profile_id", mine == null ? 0 : mine.id);
        o.addProperty("enneagram_vote", mineE == null ? "" : mineE.value);
        o.addProperty("enneagram_vote_id", mineE == null ? 0 : mineE.id);
        o.addProperty("watch_count", Store.count(store.watching, 1, p.id));
        o.addProperty("is_watching", Store.pair(store.watching, viewer, p.id) != null ? 1 : 0);
        o.addProperty("chatCount", commentCount(p.id));
        return o;
    }

    private static boolean matchesType(JsonObject o, String filter) {
        if (filter.isEmpty() || filter.startsWith("All") || filter.equals("Trending")) return true;
        for (String t : o.get("mostCommonValue").getAsString().split(" ")) if (t.contains(filter)) return true;
        return false;
    }

    /** Last vote or comment time, for ACTIVITY ordering. */
    private long lastActivity(int profileId) {
        long t = 0;
        for (Store.Vote v : store.votes) if (v.profile_id == profileId) t = Math.max(t, v.time);
        for (Store.Comment c : store.comments) if (c.profile_id == profileId && !c.deleted) t = Math.max(t, c.time);
        return t;
    }

    private List<JsonObject> sorted(List<JsonObject> list, final String listType) {
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int pin = b.get("display_order").getAsInt() - a.get("display_order").getAsInt();
                if (pin != 0 && listType.equals("ABC")) return pin;
                if (listType.equals("TOP")) {
                    int d = b.get("theCount").getAsInt() + b.get("vote_count_enneagram").getAsInt()
                            - a.get("theCount").getAsInt() - a.get("vote_count_enneagram").getAsInt();
                    if (d != 0) return d;
                } else if (listType.equals("NEW")) {
                    return b.get("id").getAsInt() - a.get("id").getAsInt();
                } else if (listType.equals("ACTIVITY")) {
                    int d = Long.compare(lastActivity(b.get("id").getAsInt()), lastActivity(a.get("id").getAsInt()));
                    if (d != 0) return d;
                }
                return a.get("mbti_profile").getAsString().compareToIgnoreCase(b.get("mbti_profile").getAsString());
            }
        });
        return list;
    }

    private List<JsonObject> profileList(int subCatId, String listType, String typeFilter, int viewer) {
        if (store.subcategory(subCatId) == null) throw refuse("This subcategory does not exist.");
        List<JsonObject> out = new ArrayList<>();
        for (Store.Profile p : store.profiles) {
            if (p.sub_cat_id != subCatId) continue;
            JsonObject o = profileView(p, viewer);
            if (matchesType(o, typeFilter)) out.add(o);
        }
        return sorted(out, listType);
    }

    /** subcategories/{id}/description: the profile list, led by the subcategory's description when it has one. */
    private List<JsonObject> describedProfileList(int subCatId, String listType, String typeFilter, int viewer) {
        List<JsonObject> out = profileList(subCatId, listType, typeFilter, viewer);
        String description = store.subcategory(subCatId).description;
        if (description != null && description.length() > 0) {
            JsonObject o = new JsonObject();
            o.addProperty("description", description);
            out.add(0, o);
        }
        return out;
    }

    private Object topProfiles(int catId, String typeFilter, int viewer) {
        List<JsonObject> out = new ArrayList<>();
        for (Store.Profile p : store.profiles) {
            JsonObject o = profileView(p, viewer);
            if ((catId == 0 || o.get("cat_id").getAsInt() == catId) && matchesType(o, typeFilter)) out.add(o);
        }
        return sorted(out, "TOP");
    }

    private Object breakdown(int profileId, boolean enneagram) {
        profileOr400(profileId);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Store.Vote v : store.votes) {
            if (v.profile_id == profileId && v.enneagram == enneagram)
                counts.put(v.value, counts.containsKey(v.value) ? counts.get(v.value) + 1 : 1);
        }
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("myValue", e.getKey());
            o.addProperty("theCount", e.getValue());
            out.add(o);
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return b.get("theCount").getAsInt() - a.get("theCount").getAsInt();
            }
        });
        return out;
    }

    /** Per letter pair the leading letter and its share of type votes; a tie gives EIX, NSX, TFX or JPX. */
    private Object stats(int profileId) {
        profileOr400(profileId);
        String[][] letters = {{"E", "I", "EIX"}, {"N", "S", "NSX"}, {"T", "F", "TFX"}, {"J", "P", "JPX"}};
        List<JsonObject> out = new ArrayList<>();
        for (int pos = 0; pos < 4; pos++) {
            int first = 0, second = 0;
            for (Store.Vote v : store.votes) {
                if (v.profile_id != profileId || v.enneagram) continue;
                if (v.value.substring(pos, pos + 1).equals(letters[pos][0])) first++; else second++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("type", letters[pos][first > second ? 0 : first < second ? 1 : 2]);
            o.addProperty("percentage", (first + second == 0 ? 0 : Math.round(Math.max(first, second) * 100f / (first + second))) + "%");
            out.add(o);
        }
        return out;
    }

    private Object addProfile(Req r, Store.User me) {
        String name = s(r.f, "profile").trim();
        Store.SubCategory sc = store.subcategory(i(r.f, "sub_cat_id"));
        if (sc == null) throw refuse("This subcategory does not exist.");
        if (sc.is_fixed == 1) throw refuse("Profiles can not be added to this subcategory.");
        if (name.isEmpty()) throw refuse("The profile needs a name.");
        for (Store.Profile p : store.profiles) {
            if (p.sub_cat_id == sc.id && p.mbti_profile.equalsIgnoreCase(name))
                throw refuse(name + " is already in this subcategory.");
        }
        Store.Profile p = new Store.Profile();
        p.id = newId();
        p.sub_cat_id = sc.id;
        p.user_id = me.id;
        p.mbti_profile = name;
        p.wiki_description = s(r.f, "wiki");
        p.create_date = now();
        store.profiles.add(p);
        return p.id;
    }

    private Object addSubcategory(Req r, Store.User me) {
        String name = s(r.f, "subcategory").trim();
        Store.Category cat = store.category(i(r.f, "cat_id"));
        if (cat == null) throw refuse("This category does not exist.");
        if (cat.is_fixed == 1 && me.is_mod != 1) throw refuse("Subcategories can not be added to this category.");
        if (name.isEmpty()) throw refuse("The subcategory needs a name.");
        if (s(r.f, "char1").trim().isEmpty()) throw refuse("Add at least one person to the subcategory.");
        for (Store.SubCategory x : store.subcategories) {
            if (x.cat_id == cat.id && x.subcategory.equalsIgnoreCase(name)) throw refuse(name + " already exists.");
        }
        Store.SubCategory sc = new Store.SubCategory();
        sc.id = newId();
        sc.cat_id = cat.id;
        sc.subcategory = name;
        // An existing group may always be picked; new groups need add_groups or a moderator.
        boolean known = false;
        for (Store.SubCategory x : store.subcategories) known |= x.cat_id == cat.id && x.group_name.equals(s(r.f, "group_name"));
        sc.group_name = cat.add_groups == 1 || me.is_mod == 1 || known ? s(r.f, "group_name") : "";
        sc.user_id = me.id;
        sc.create_date = now();
        store.subcategories.add(sc);
        for (String k : new String[]{"char1", "char2", "char3", "char4"}) {
            if (s(r.f, k).trim().isEmpty()) continue;
            Store.Profile p = new Store.Profile();
            p.id = newId();
            p.sub_cat_id = sc.id;
            p.user_id = me.id;
            p.mbti_profile = s(r.f, k).trim();
            p.create_date = now();
            store.profiles.add(p);
        }
        return sc.id;
    }

    private Object updateSubcategory(Req r, Store.User me, boolean grouping) {
        Store.SubCategory sc = store.subcategory(i(r.f, "id"));
        if (sc == null) throw refuse("This subcategory does not exist.");
        if (sc.edit_lock == 1 && me.is_mod != 1) throw refuse("This subcategory is locked.");
        String v = s(r.f, grouping ? "grouping" : "subcategory").trim();
        if (grouping) {
            sc.group_name = v;
        } else {
            if (v.isEmpty()) throw refuse("The subcategory needs a name.");
            sc.subcategory = v;
        }
        return true;
    }

    private Object updateProfile(Req r, Store.User me, boolean wiki) {
        Store.Profile p = profileOr400(i(r.f, "id"));
        if (p.edit_lock == 1 && me.is_mod != 1) throw refuse("This profile is locked.");
        if (wiki) {
            p.wiki_description = s(r.f, "wiki_description");
        } else {
            String name = s(r.f, "mbti_profile").trim();
            if (name.isEmpty()) throw refuse("The profile needs a name.");
            p.mbti_profile = name;
        }
        return true;
    }

    private Object pinProfile(Req r, Store.User me) {
        Store.Profile p = profileOr400(i(r.f, "profile_id"));
        if (i(r.f, "clear_pin") == 1) {
            p.display_order = 0;
        } else {
            int max = 0;
            for (Store.Profile x : store.profiles) if (x.sub_cat_id == p.sub_cat_id) max = Math.max(max, x.display_order);
            p.display_order = max + 1;
        }
        return p.display_order;
    }

    private Object vote(Req r, Store.User me, boolean enneagram) {
        Store.Profile p = profileOr400(i(r.f, "profile_id"));
        String value = s(r.f, "value");
        Store.Vote v = store.vote(me.id, p.id, enneagram);
        JsonObject o = new JsonObject();
        o.addProperty("profile_id", p.id);
        o.addProperty("user_id", me.id);
        if (value.equals(enneagram ? "XwX" : "XXXX")) {
            if (v != null) store.votes.remove(v);
            o.addProperty("id", 0);
            o.addProperty("value", "");
            return o;
        }
        if (p.allow_voting != 1) throw refuse("Voting is closed on this profile.");
        if (enneagram ? !value.matches("[1-9]w[1-9]") : !isType(value)) throw refuse("Not a valid vote: " + value);
        if (v == null) {
            v = new Store.Vote();
            v.id = newId();
            v.user_id = me.id;
            v.profile_id = p.id;
            v.enneagram = enneagram;
            store.votes.add(v);
        }
        v.value = value;
        v.time = System.currentTimeMillis();
        o.addProperty("id", v.id);
        o.addProperty("value", v.value);
        o.addProperty("create_date", now());
        return o;
    }

    private Object watchingList(Req r) {
        int target = i(r.q, "target_user_id"), cat = i(r.q, "cat_id_filter");
        List<JsonObject> out = new ArrayList<>();
        for (int[] w : store.watching) {
            Store.Profile p = w[0] == target ? store.profile(w[1]) : null;
            if (p == null) continue;
            JsonObject o = profileView(p, viewer(r));
            if ((cat == 0 || o.get("cat_id").getAsInt() == cat) && matchesType(o, s(r.q, "type_filter"))) out.add(o);
        }
        return sorted(out, s(r.q, "list_type"));
    }

    private Object userVotes(int target, int viewer) {
        List<JsonObject> out = new ArrayList<>();
        for (Store.Vote v : store.votes) {
            Store.Profile p = v.user_id == target ? store.profile(v.profile_id) : null;
            if (p == null) continue;
            JsonObject o = profileView(p, viewer);
            o.addProperty("targetValue", v.value);
            out.add(o);
        }
        Collections.reverse(out);
        return out;
    }

    private List<JsonObject> addedProfiles(int target, int viewer) {
        List<JsonObject> out = new ArrayList<>();
        for (Store.Profile p : store.profiles) if (p.user_id == target && p.sub_cat_id != PDB_SUB_CAT_ID) out.add(profileView(p, viewer));
        return sorted(out, "NEW");
    }

    private Object search(String query, int viewer) {
        final String q = query.trim().toLowerCase();
        List<JsonObject> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        for (Store.Profile p : store.profiles) {
            if (p.mbti_profile.toLowerCase().contains(q)) out.add(profileView(p, viewer));
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                boolean sa = a.get("mbti_profile").getAsString().toLowerCase().startsWith(q);
                boolean sb = b.get("mbti_profile").getAsString().toLowerCase().startsWith(q);
                return sa != sb ? (sa ? -1 : 1) : a.get("mbti_profile").getAsString().compareToIgnoreCase(b.get("mbti_profile").getAsString());
            }
        });
        return out.size() > 25 ? out.subList(0, 25) : out;
    }

    /** Featured profiles first (by is_featured), then the rest by recent votes and comments. */
    private Object trending(int selection, int viewer) {
        String filter = selection > 0 && selection < store.trending_types.size() ? store.trending_types.get(selection) : "";
        final Map<Integer, Double> score = new HashMap<>();
        long now = System.currentTimeMillis();
        for (Store.Vote v : store.votes) add(score, v.profile_id, 1.0 / (1 + Math.max(0, now - v.time) / (double) DAY));
        for (Store.Comment c : store.comments) if (!c.deleted) add(score, c.profile_id, 1.0 / (1 + Math.max(0, now - c.time) / (double) DAY));
        List<JsonObject> featured = new ArrayList<>(), rest = new ArrayList<>();
        for (Store.Profile p : store.profiles) {
            if (p.sub_cat_id == BOARDS_SUB_CAT_ID || p.sub_cat_id == PDB_SUB_CAT_ID) continue;
            if (p.is_featured <= 0 && !score.containsKey(p.id)) continue;
            JsonObject o = profileView(p, viewer);
            if (!matchesType(o, filter)) continue;
            (p.is_featured > 0 ? featured : rest).add(o);
        }
        Collections.sort(featured, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return a.get("is_featured").getAsInt() - b.get("is_featured").getAsInt();
            }
        });
        Collections.sort(rest, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(score.get(b.get("id").getAsInt()), score.get(a.get("id").getAsInt()));
            }
        });
        featured.addAll(rest.size() > 30 ? rest.subList(0, 30) : rest);
        JsonObject o = new JsonObject();
        o.add("profiles", gson.toJsonTree(featured));
        o.add("event", store.event.title.isEmpty() ? null : gson.toJsonTree(store.event));
        return o;
    }

    private static void add(Map<Integer, Double> m, int k, double v) {
        m.put(k, m.containsKey(k) ? m.get(k) + v : v);
    }

    // ---------------------------------------------------------------- comments

    private JsonObject commentView(Store.Comment c, int viewer) {
        JsonObject o = new JsonObject();
        Store.User u = store.user(c.user_id);
        Store.Profile p = store.profile(c.profile_id);
        Store.Comment to = c.reply_comment_id > 0 ? store.comment(c.reply_comment_id) : null;
        Store.User toUser = to == null ? null : store.user(to.user_id);
        int up = 0, down = 0, replies = 0;
        Store.CommentVote mine = null;
        for (Store.CommentVote v : store.comment_votes) {
            if (v.comment_id != c.id) continue;
            if (v.vote_type == 1) up++; else down++;
            if (v.user_id == viewer) mine = v;
        }
        for (Store.Comment x : store.comments) if (x.parent_id == c.id && !x.deleted) replies++;
        Store.Vote theVote = store.vote(c.user_id, c.profile_id, false);
        o.addProperty("id", c.id);
        o.addProperty("user_id", c.user_id);
        o.addProperty("username", u == null ? "" : u.username);
        o.addProperty("pic_path", u == null ? "" : u.pic_path);
        o.addProperty("user_mbti", u == null ? "XXXX" : u.user_mbti);
        o.addProperty("comment", c.comment);
        o.addProperty("parent_id", c.parent_id);
        o.addProperty("profile_id", c.profile_id);
        o.addProperty("reply_to_username", toUser == null ? "" : toUser.username);
        o.addProperty("reply_comment", to == null ? "" : to.comment);
        o.addProperty("vote_count", up);
        o.addProperty("vote_count_down", down);
        o.addProperty("user_vote_id", mine == null ? 0 : mine.id);
        o.addProperty("vote_type", mine == null ? 1 : mine.vote_type);
        o.addProperty("theVote", theVote == null ? "" : theVote.value);
        o.addProperty("reply_count", replies);
        o.addProperty("is_pinned", c.is_pinned);
        o.addProperty("is_hidden", 0);
        o.addProperty("is_active", 1);
        o.addProperty("user_comment_status_line", c.comment_type);
        o.addProperty("mbti_profile", p == null ? "" : p.mbti_profile);
        o.addProperty("subcategory", p == null ? "" : store.subcategory(p.sub_cat_id) == null ? "" : store.subcategory(p.sub_cat_id).subcategory);
        o.addProperty("allow_voting", p == null ? 0 : p.allow_voting);
        o.addProperty("profile_image_url", p == null ? "" : p.profile_image_url);
        o.addProperty("unix_timestamp", String.valueOf(c.time));
        o.addProperty("new_id", 0);
        return o;
    }

    private int score(JsonObject c) {
        return c.get("vote_count").getAsInt() - c.get("vote_count_down").getAsInt();
    }

    private Object comments(int profileId, String sort, int viewer) {
        profileOr400(profileId);
        long window = sort.equals("TOP_HOUR") ? DAY / 24 : sort.equals("TOP_DAY") ? DAY : sort.equals("TOP_WEEK") ? 7 * DAY
                : sort.equals("TOP_MONTH") ? 30 * DAY : sort.equals("TOP_YEAR") ? 365 * DAY : 0;
        long now = System.currentTimeMillis();
        List<JsonObject> out = new ArrayList<>();
        for (Store.Comment c : store.comments) {
            if (c.deleted || c.profile_id != profileId || c.parent_id != 0) continue;
            if (Store.pair(store.ignores, viewer, c.user_id) != null) continue;
            if (window > 0 && now - c.time > window) continue;
            if (sort.equals("USER") && c.user_id != viewer) continue;
            out.add(commentView(c, viewer));
        }
        final boolean top = sort.startsWith("TOP");
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int pin = b.get("is_pinned").getAsInt() - a.get("is_pinned").getAsInt();
                if (pin != 0) return pin;
                if (top && score(a) != score(b)) return score(b) - score(a);
                return Long.compare(Long.parseLong(b.get("unix_timestamp").getAsString()), Long.parseLong(a.get("unix_timestamp").getAsString()));
            }
        });
        return out;
    }

    private Object userThreads(int userId, int viewer) {
        List<JsonObject> out = new ArrayList<>();
        for (Store.Comment c : store.comments) if (c.user_id == userId && !c.deleted) out.add(0, commentView(c, viewer));
        return out;
    }

    /** Replies newest first; the app reverses them under the parent. */
    private Object replies(Store.Comment parent, int viewer) {
        List<JsonObject> out = new ArrayList<>();
        for (Store.Comment c : store.comments) {
            if (c.parent_id == parent.id && !c.deleted && Store.pair(store.ignores, viewer, c.user_id) == null)
                out.add(0, commentView(c, viewer));
        }
        return out;
    }

    private Object addComment(Req r, Store.User me) {
        Store.Profile p = profileOr400(i(r.f, "profile_id"));
        String text = s(r.f, "comment").trim();
        if (text.isEmpty()) throw refuse("The comment is empty.");
        if (p.allow_commenting != 1 || (p.pdb_comment_access != 1 && p.user_id != me.id))
            throw refuse("Comments are closed on this profile.");
        Store.Comment c = new Store.Comment();
        c.id = newId();
        c.user_id = me.id;
        c.profile_id = p.id;
        c.comment = text;
        c.reply_comment_id = i(r.f, "reply_comment_id");
        c.parent_id = i(r.f, "parent_id");
        c.time = System.currentTimeMillis();
        Store.Comment parent = c.parent_id > 0 ? commentOr400(c.parent_id) : null;
        Store.Comment to = c.reply_comment_id > 0 ? commentOr400(c.reply_comment_id) : null;
        store.comments.add(c);
        Store.User owner = p.sub_cat_id == PDB_SUB_CAT_ID ? store.user(p.user_id) : null;
        if (to != null && to.user_id != me.id && store.user(to.user_id) != null) {
            JsonObject m = commentMessage("commentreply", me, p, c);
            m.addProperty("short_message", me.username + " replied to your comment");
            m.addProperty("reply_to_comment", to.comment);
            notify(me, store.user(to.user_id), m, p.id, c.id);
        } else if (parent == null && owner != null && owner != me) {
            JsonObject m = commentMessage("pagecomment", me, p, c);
            m.addProperty("short_message", me.username + " commented on your page");
            notify(me, owner, m, p.id, c.id);
        }
        if (parent == null) {
            JsonObject o = new JsonObject();
            o.addProperty("id", 0);
            o.addProperty("new_id", c.id);
            o.addProperty("profile_id", p.id);
            return o;
        }
        JsonObject o = commentView(parent, me.id);
        o.addProperty("new_id", c.id);
        return o;
    }

    private Object voteComment(Req r, Store.User me) {
        Store.Comment c = commentOr400(i(r.f, "comment_id"));
        int type = i(r.f, "vote_type");
        if (type != 1 && type != 2) throw refuse("Not a valid vote.");
        if (c.user_id == me.id) throw refuse("You can not vote on your own comment.");
        Store.CommentVote v = null;
        for (Store.CommentVote x : store.comment_votes) if (x.comment_id == c.id && x.user_id == me.id) v = x;
        if (v != null && v.vote_type == type) {
            store.comment_votes.remove(v);
        } else {
            if (v == null) {
                v = new Store.CommentVote();
                v.id = newId();
                v.comment_id = c.id;
                v.user_id = me.id;
                store.comment_votes.add(v);
            }
            v.vote_type = type;
            Store.User author = store.user(c.user_id);
            if (type == 1 && author != null) {
                Store.Profile p = store.profile(c.profile_id);
                JsonObject m = commentMessage("commentupvote", me, p, c);
                m.addProperty("short_message", me.username + " upvoted your comment");
                notify(me, author, m, c.profile_id, c.id);
            }
        }
        return commentView(c, me.id);
    }

    private boolean pageOwner(Store.User me, Store.Comment c) {
        Store.Profile p = store.profile(c.profile_id);
        return p != null && p.sub_cat_id == PDB_SUB_CAT_ID && p.user_id == me.id;
    }

    private Object editComment(Req r, Store.User me) {
        Store.Comment c = commentOr400(i(r.f, "id"));
        if (c.user_id != me.id) throw refuse("You can only edit your own comments.");
        if (s(r.f, "comment").trim().isEmpty()) throw refuse("The comment is empty.");
        c.comment = s(r.f, "comment").trim();
        return true;
    }

    private Object deleteComment(Req r, Store.User me) {
        Store.Comment c = commentOr400(i(r.f, "id"));
        if (c.user_id != me.id && me.is_mod != 1 && !pageOwner(me, c)) throw refuse("You can only delete your own comments.");
        c.deleted = true;
        for (Store.Comment x : store.comments) if (x.parent_id == c.id) x.deleted = true;
        return true;
    }

    private Object pinComment(Req r, Store.User me) {
        Store.Comment c = commentOr400(i(r.f, "comment_id"));
        if (me.is_mod != 1 && !(c.user_id == me.id && pageOwner(me, c))) throw refuse("You can not pin this comment.");
        int state = s(r.f, "pin_state").equals("PIN") ? 1 : 0;
        if (c.parent_id != 0 || c.is_pinned == state) return false;
        c.is_pinned = state;
        return true;
    }

    /** Moves a top-level comment and its replies to the fun, serious or trending board. */
    private Object moveComment(Req r, Store.User me) {
        Store.Comment c = commentOr400(i(r.f, "comment_id"));
        if (me.is_mod != 1) throw refuse("Only moderators can move comments.");
        String type = s(r.f, "comment_type");
        int board = type.equals("fun") ? 175349 : type.equals("serious") ? 175350 : type.equals("trending") ? 155236 : 0;
        if (board == 0) throw refuse("Unknown board " + type);
        if (c.profile_id == board || store.profile(board) == null) return false;
        c.profile_id = board;
        for (Store.Comment x : store.comments) if (x.parent_id == c.id) x.profile_id = board;
        return true;
    }

    // ---------------------------------------------------------------- notifications

    private JsonObject message(String type, Store.User from) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("profile_pic_path", from.pic_path);
        return m;
    }

    private JsonObject commentMessage(String type, Store.User from, Store.Profile p, Store.Comment c) {
        JsonObject m = message(type, from);
        m.addProperty("comment", c.comment);
        m.addProperty("profile_id", p == null ? 0 : p.id);
        m.addProperty("parent_comment_id", c.parent_id > 0 ? c.parent_id : c.id);
        m.addProperty("comment_id", c.id);
        m.addProperty("sub_cat_id", p == null ? 0 : p.sub_cat_id);
        Store.User owner = p == null ? null : store.user(p.user_id);
        m.addProperty("profile_image_pdb_subcat", owner == null ? from.pic_path : owner.pic_path);
        return m;
    }

    private Store.Notification notify(Store.User from, Store.User to, JsonObject message, int profileId, int contentId) {
        Store.Notification n = new Store.Notification();
        n.id = newId();
        n.user_id = from.id;
        n.target_user_id = to.id;
        n.profile_id = profileId;
        n.content_id = contentId;
        n.notification_message = message.toString();
        n.create_date = now();
        store.notifications.add(n);
        return n;
    }

    private int unread(int userId) {
        int n = 0;
        for (Store.Notification x : store.notifications) if (x.target_user_id == userId && !x.deleted && x.notification_status == 2) n++;
        return n;
    }

    /** The user's notifications, newest first; listing them marks them read. */
    private Object notifications(Req r, int userId) {
        Store.User me = me(r);
        if (me.id != userId) throw refuse("You can only read your own notifications.");
        List<JsonObject> list = new ArrayList<>();
        for (Store.Notification n : store.notifications) {
            if (n.target_user_id != me.id || n.deleted) continue;
            JsonObject o = gson.toJsonTree(n).getAsJsonObject();
            o.remove("deleted");
            o.remove("profile_id");
            Store.User from = store.user(n.user_id);
            o.addProperty("username", from == null ? "" : from.username);
            Store.Profile p = store.profile(n.profile_id);
            if (p != null) o.add("profile", profileView(p, me.id));
            for (Store.CommentVote v : store.comment_votes) {
                if (n.content_id > 0 && v.comment_id == n.content_id && v.user_id == me.id && v.vote_type == 1) o.addProperty("up_vote_id", v.id);
            }
            list.add(0, o);
            n.notification_status = 1;
        }
        JsonObject o = new JsonObject();
        o.add("notifications", gson.toJsonTree(list));
        o.addProperty("unread_notifications", 0);
        return o;
    }

    private Object directMessage(Req r, Store.User me) {
        Store.User to = userOr400(i(r.f, "messageto"));
        if (s(r.f, "messagebody").trim().isEmpty()) throw refuse("The message is empty.");
        if (Store.pair(store.ignores, to.id, me.id) != null) throw refuse(to.username + " is not accepting your messages.");
        JsonObject m = message("usermessage", me);
        m.addProperty("message", s(r.f, "messagebody"));
        if (s(r.f, "messagesubject").isEmpty()) m.addProperty("short_message", "Private Direct Message");
        Store.Notification n = notify(me, to, m, 0, 0);
        n.notification_subject = s(r.f, "messagesubject");
        Store.Notification replyTo = store.notification(i(r.f, "reply_id"));
        if (replyTo != null && replyTo.target_user_id == me.id) replyTo.replied = 1;
        return true;
    }

    private Object deleteNotification(Req r, Store.User me) {
        Store.Notification n = store.notification(i(r.f, "ids"));
        if (n == null || n.target_user_id != me.id || n.deleted) throw refuse("This notification no longer exists.");
        n.deleted = true;
        return true;
    }

    /** Brings back the user's deleted notification with that create_date. */
    private Object undoNotification(Req r, Store.User me) {
        for (int k = store.notifications.size() - 1; k >= 0; k--) {
            Store.Notification n = store.notifications.get(k);
            if (n.deleted && n.target_user_id == me.id && n.create_date.equals(s(r.f, "create_date"))
                    && n.notification_subject.equals(s(r.f, "messagesubject"))) {
                n.deleted = false;
                n.notification_status = i(r.f, "notification_status");
                return true;
            }
        }
        throw refuse("There is nothing to undo.");
    }
}
