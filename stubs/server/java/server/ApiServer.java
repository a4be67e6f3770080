/*
 * Stand-in for the app's web API (the api.php backend the app posts its forms to) and its image
 * host. No real backend is served here: this answers every action from server-data.json (a test
 * resource) and keeps what requests change (users, favourites, ratings, views, downloads, reports)
 * in memory for as long as it runs. Tests and the start run it in-process on 127.0.0.1.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class ApiServer implements AutoCloseable {

    /**
     * Size of every page from pageOf and the cap on the home screen's latest and popular lists.
     */
    private static final int PAGE_SIZE = 10;

    private final HttpServer server;
    private final ExecutorService executor;

    private final JSONObject app;
    /**
     * These lists hold the parsed data-file objects themselves, so views, downloads and ratings
     * written into an item, and users added by registration, last as long as this server does.
     */
    private final List<JSONObject> categories;
    private final List<JSONObject> colors;
    private final List<JSONObject> wallpapers;
    private final List<JSONObject> gifs;
    private final List<JSONObject> users;
    /** "userId|gif" or "userId|wallpaper" -> favourite ids, oldest first. */
    private final Map<String, Set<String>> favourites = new HashMap<>();
    /**
     * Public, so code holding the server can read what user_report stored; each entry has post_id,
     * post_type, user_id and report.
     */
    public final List<JSONObject> reports = new ArrayList<>();
    /**
     * Image name to bytes; a missing image is cached as null so later requests skip the classpath
     * lookup.
     */
    private final Map<String, byte[]> images = new HashMap<>();

    /** Binds 127.0.0.1:port (0 = a free port) and starts serving. */
    public ApiServer(int port) throws IOException {
        JSONObject data;
        try {
            // resource throws IOException when the file is absent; JSON errors are turned into
            // IOException below, so the constructor fails with one exception type.
            data = new JSONObject(new String(resource("/server-data.json"), StandardCharsets.UTF_8));
            app = data.getJSONObject("app");
            categories = list(data.getJSONArray("categories"));
            colors = list(data.getJSONArray("colors"));
            wallpapers = list(data.getJSONArray("wallpapers"));
            gifs = list(data.getJSONArray("gifs"));
            users = list(data.getJSONArray("users"));
        } catch (JSONException e) {
            throw new IOException("server-data.json: " + e.getMessage(), e);
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // Daemon threads keep a server that is never closed from holding the JVM open.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // HttpServer matches contexts by path prefix, so any /images/<name> request reaches
        // handleImage.
        server.createContext("/api.php", this::handleApi);
        server.createContext("/images/", this::handleImage);
        server.start();
    }

    /**
     * The port is read from the bound address, so a server created with port 0 reports the port
     * the system chose.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php";
    }

    public String imageBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges, then interrupts pool threads.
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- HTTP

    private void handleApi(HttpExchange ex) throws IOException {
        // Only the request body is read; a query string is ignored, so a request with no body has
        // an empty method_name and gets "Unknown action".
        Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        int code = 200;
        String out;
        try {
            // Every action reads and changes the shared lists and maps without other locking, so
            // all API requests are handled one at a time.
            synchronized (this) {
                out = new JSONObject().put("HD_WALLPAPER", answer(form)).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            // Any exception becomes a 500 reply in the usual envelope with success "0" and the
            // exception text, quoted so it stays valid JSON.
            out = "{\"HD_WALLPAPER\":[{\"success\":\"0\",\"MSG\":" + JSONObject.quote(String.valueOf(e)) + "}]}";
        }
        send(ex, code, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
    }

    private void handleImage(HttpExchange ex) throws IOException {
        // Everything after /images/ is the file name looked up in the images resource folder.
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        // Empty names and names with a slash or ".." get a 404 without a lookup, so only files
        // directly in that folder are served.
        byte[] bytes = name.isEmpty() || name.contains("/") || name.contains("..") ? null : image(name);
        if (bytes == null) {
            send(ex, 404, "text/plain", ("no image " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Content type follows the extension; anything not .gif or .png is sent as JPEG.
        String type = name.endsWith(".gif") ? "image/gif" : name.endsWith(".png") ? "image/png" : "image/jpeg";
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        // Pairs split on "&" and each splits at its first "=", both sides URL-decoded ("+" becomes
        // a space); a key with no "=" maps to "" and a repeated key keeps its last value, e.g.
        // "a=1&b&a=2" gives a=2, b="".
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    // ---- actions

    private Object answer(Map<String, String> p) throws JSONException, IOException {
        // Absent parameters count as "". The id parameter means different things per action:
        // colour ids for the list actions, recent ids for get_home and get_recent_post, the item
        // for favorite_post and the device for the rating actions.
        String userId = p.getOrDefault("user_id", "");
        String type = p.getOrDefault("type", "");
        String ids = p.getOrDefault("id", "");
        int page = page(p.getOrDefault("page", ""));
        switch (p.getOrDefault("method_name", "")) {
            case "get_app_details":
                // A copy parsed from app's text, so the reply object is separate from the stored
                // one.
                return array(new JSONObject(app.toString()));
            case "user_register":
                // Only the email is trimmed; the password is stored exactly as sent.
                return register(p.getOrDefault("name", ""), p.getOrDefault("email", "").trim(),
                        p.getOrDefault("password", ""), p.getOrDefault("phone", ""));
            case "user_login":
                return login(p.getOrDefault("email", "").trim(), p.getOrDefault("password", ""));
            case "user_profile":
                return profile(userId);
            case "forgot_pass":
                // Only checks the email is known; nothing is sent anywhere.
                return findUserByEmail(p.getOrDefault("email", "").trim()) != null
                        ? array(status("1", "Password sent to your email"))
                        : array(status("0", "Email not found"));
            case "get_home":
                return home(type, ids, userId);
            case "get_category": {
                JSONArray out = new JSONArray();
                // Category totals follow the requested wall type, see categoryRecord.
                for (JSONObject c : categories) out.put(categoryRecord(c, type));
                return out;
            }
            case "get_latest":
                // Each ranked list filters by type and colour ids, orders a copy and returns the
                // requested page.
                return pageOf(sorted(filterWalls(type, ids), this::newestFirst), page, w -> wallRecord(w, userId));
            case "get_wallpaper_most_viewed":
                return pageOf(sorted(filterWalls(type, ids), this::mostViewed), page, w -> wallRecord(w, userId));
            case "get_wallpaper_most_rated":
                return pageOf(sorted(filterWalls(type, ids), this::mostRated), page, w -> wallRecord(w, userId));
            case "get_wallpaper_by_cat": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject w : filterWalls(type, ids)) {
                    // The category id arrives in extra.
                    if (w.getString("cid").equals(p.getOrDefault("extra", ""))) list.add(w);
                }
                return pageOf(sorted(list, this::newestFirst), page, w -> wallRecord(w, userId));
            }
            case "get_recent_post":
                // Colour filtering is off here because id carries the recent ids; byIds keeps
                // their order.
                return pageOf(byIds(filterWalls(type, ""), ids), page, w -> wallRecord(w, userId));
            case "search_wallpaper": {
                String q = searchText(p);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject w : filterWalls(type, ids)) {
                    // Case-insensitive substring match on tags or category name; an empty search
                    // text matches every wallpaper, since contains("") is true.
                    if (w.getString("tags").toLowerCase(Locale.ROOT).contains(q)
                            || categoryName(w.getString("cid")).toLowerCase(Locale.ROOT).contains(q)) {
                        list.add(w);
                    }
                }
                return pageOf(sorted(list, this::newestFirst), page, w -> wallRecord(w, userId));
            }
            case "get_latest_gif":
                // GIF lists ignore type and colour ids.
                return pageOf(sorted(gifs, this::newestFirst), page, g -> gifRecord(g, userId));
            case "get_gif_wallpaper_most_viewed":
                return pageOf(sorted(gifs, this::mostViewed), page, g -> gifRecord(g, userId));
            case "get_gif_wallpaper_most_rated":
                return pageOf(sorted(gifs, this::mostRated), page, g -> gifRecord(g, userId));
            case "search_gif": {
                String q = searchText(p);
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject g : gifs) {
                    if (g.getString("tags").toLowerCase(Locale.ROOT).contains(q)) list.add(g);
                }
                return pageOf(sorted(list, this::newestFirst), page, g -> gifRecord(g, userId));
            }
            case "get_favorite_post": {
                boolean gif = isGif(p);
                // Favourites are kept oldest first, so reversing gives newest first; byIds then
                // keeps that order and drops ids that match no item.
                List<String> favIds = new ArrayList<>(favouriteIds(userId, gif));
                Collections.reverse(favIds);
                List<JSONObject> list = byIds(gif ? gifs : wallpapers, String.join(",", favIds));
                return pageOf(list, page, gif ? g -> gifRecord(g, userId) : w -> wallRecord(w, userId));
            }
            case "favorite_post":
                // Toggles: a second call with the same id removes the favourite.
                return toggleFavourite(userId, ids, isGif(p));
            case "get_single_gif":
                // get_single_* counts a view and download_* counts a download; both reply with the
                // same details record.
                return details(find(gifs, p.getOrDefault("post_id", "")), "views");
            case "get_single_wallpaper":
                return details(find(wallpapers, p.getOrDefault("post_id", "")), "views");
            case "download_gif":
                return details(find(gifs, p.getOrDefault("post_id", "")), "downloads");
            case "download_wallpaper":
                return details(find(wallpapers, p.getOrDefault("post_id", "")), "downloads");
            case "get_gif_rate":
                // Ratings are keyed by the device id sent in id.
                return deviceRate(find(gifs, p.getOrDefault("post_id", "")), ids);
            case "get_wallpaper_rate":
                return deviceRate(find(wallpapers, p.getOrDefault("post_id", "")), ids);
            case "gif_rate":
                return rate(find(gifs, p.getOrDefault("post_id", "")), ids, p.getOrDefault("rate", ""));
            case "wallpaper_rate":
                return rate(find(wallpapers, p.getOrDefault("post_id", "")), ids, p.getOrDefault("rate", ""));
            case "user_report": {
                JSONObject report = new JSONObject();
                report.put("post_id", p.getOrDefault("post_id", ""));
                report.put("post_type", p.getOrDefault("post_type", ""));
                report.put("user_id", userId);
                // The report text travels in search_text.
                report.put("report", p.getOrDefault("search_text", ""));
                reports.add(report);
                return array(status("1", "Report submitted"));
            }
            default:
                return array(status("0", "Unknown action"));
        }
    }

    private JSONArray register(String name, String email, String password, String phone) throws JSONException {
        // Checks run in order: an email without "@" is refused before the duplicate check, which
        // ignores case.
        if (!email.contains("@")) return array(status("0", "Invalid email format"));
        if (findUserByEmail(email) != null) return array(status("0", "Email address already used"));
        // New id is the highest numeric id plus one, e.g. existing ids 1, 2 and 5 give 6; a
        // non-numeric id makes parseInt throw and the request returns 500.
        int max = 0;
        for (JSONObject u : users) max = Math.max(max, Integer.parseInt(u.getString("id")));
        JSONObject user = new JSONObject();
        user.put("id", String.valueOf(max + 1));
        user.put("name", name);
        user.put("email", email);
        user.put("password", password);
        user.put("phone", phone);
        users.add(user);
        JSONObject r = status("1", "Registration successful");
        r.put("user_id", user.getString("id"));
        r.put("name", name);
        r.put("email", email);
        // auth_id is always empty here.
        r.put("auth_id", "");
        return array(r);
    }

    private JSONArray login(String email, String password) throws JSONException {
        JSONObject user = findUserByEmail(email);
        // Email matches ignoring case, password must match exactly; a failed login still replies
        // with empty user_id and name.
        boolean ok = user != null && user.getString("password").equals(password);
        JSONObject r = status(ok ? "1" : "0", ok ? "Login successful" : "Email or password is incorrect");
        r.put("user_id", ok ? user.getString("id") : "");
        r.put("name", ok ? user.getString("name") : "");
        return array(r);
    }

    private JSONArray profile(String userId) throws JSONException {
        JSONObject user = find(users, userId);
        if (user == null) return array(status("0", "User not found"));
        JSONObject r = status("1", "User profile");
        r.put("user_id", user.getString("id"));
        r.put("name", user.getString("name"));
        r.put("email", user.getString("email"));
        r.put("phone", user.getString("phone"));
        return array(r);
    }

    private JSONObject home(String type, String recentIds, String userId) throws JSONException {
        // Home ignores colour ids because id carries the recent ids.
        List<JSONObject> walls = filterWalls(type, "");
        JSONArray featured = new JSONArray();
        // Every featured wallpaper is listed, newest first, with no ten-item cap.
        for (JSONObject w : sorted(walls, this::newestFirst)) {
            if (w.optBoolean("featured")) featured.put(wallRecord(w, userId));
        }
        JSONObject home = new JSONObject();
        home.put("featured_wallpaper", featured);
        // Latest and popular are capped at PAGE_SIZE by first.
        home.put("latest_wallpaper", records(first(sorted(walls, this::newestFirst)), w -> wallRecord(w, userId)));
        home.put("popular_wallpaper", records(first(sorted(walls, this::mostViewed)), w -> wallRecord(w, userId)));
        home.put("recent_wallpapers", records(byIds(walls, recentIds), w -> wallRecord(w, userId)));
        JSONArray cats = new JSONArray();
        for (JSONObject c : categories) cats.put(categoryRecord(c, type));
        home.put("wallpaper_category", cats);
        JSONArray cols = new JSONArray();
        for (JSONObject c : colors) {
            JSONObject k = new JSONObject();
            k.put("color_id", c.getString("id"));
            k.put("color_name", c.getString("name"));
            k.put("color_code", c.getString("code"));
            cols.put(k);
        }
        home.put("wallpaper_colors", cols);
        return home;
    }

    private JSONArray toggleFavourite(String userId, String id, boolean gif) throws JSONException {
        // An unknown id is refused before any set is created for the user.
        if (find(gif ? gifs : wallpapers, id) == null) return array(status("0", "Item not found"));
        Set<String> favs = favouriteIds(userId, gif);
        // Removal answers success "0" and addition "1", so the caller can tell which happened.
        if (favs.remove(id)) return array(status("0", "Removed from favourite"));
        favs.add(id);
        return array(status("1", "Added to favourite"));
    }

    /** Counts a view or a download ("views" / "downloads") and replies the item's details. */
    private JSONArray details(JSONObject item, String counter) throws JSONException, IOException {
        if (item == null) return array(status("0", "Item not found"));
        // The counter is raised before the reply is built, so the reply includes this request:
        // views 4 replies total_views "5".
        item.put(counter, item.getInt(counter) + 1);
        String name = item.getString("image");
        // With no such image file, resolution is "" and size "0 B".
        byte[] bytes = image(name);
        JSONObject r = new JSONObject();
        r.put("total_download", String.valueOf(item.getInt("downloads")));
        r.put("resolution", resolution(bytes));
        r.put("size", size(bytes == null ? 0 : bytes.length));
        r.put("total_views", String.valueOf(item.getInt("views")));
        return array(r);
    }

    private JSONArray deviceRate(JSONObject item, String deviceId) throws JSONException {
        if (item == null) return array(status("0", "Item not found"));
        JSONObject ratings = ratings(item);
        JSONObject r = new JSONObject();
        // The device's own rating, formatted as a float, so a stored 4 reads "4.0"; "0" when the
        // device has not rated.
        r.put("total_rate", ratings.has(deviceId) ? String.valueOf((float) ratings.getDouble(deviceId)) : "0");
        return array(r);
    }

    private JSONArray rate(JSONObject item, String deviceId, String rate) throws JSONException {
        if (item == null) return array(status("0", "Item not found"));
        JSONObject ratings = ratings(item);
        JSONObject r;
        // A device's first rating stands; a repeat is not stored but still answers success "1"
        // with the current average.
        if (ratings.has(deviceId)) {
            r = status("1", "You have already rated");
        } else {
            // A missing or non-numeric rate makes parseFloat throw, which becomes a 500 reply.
            ratings.put(deviceId, Float.parseFloat(rate));
            r = status("1", "Thanks for rating");
        }
        r.put("rate_avg", rateAvg(item));
        return array(r);
    }

    // ---- records

    private JSONObject wallRecord(JSONObject w, String userId) throws JSONException {
        JSONObject r = new JSONObject();
        // Image and thumbnail carry the same full URL built from imageBaseUrl.
        r.put("id", w.getString("id"));
        r.put("cid", w.getString("cid"));
        r.put("category_name", categoryName(w.getString("cid")));
        r.put("wallpaper_image", imageBaseUrl() + w.getString("image"));
        r.put("wallpaper_image_thumb", imageBaseUrl() + w.getString("image"));
        r.put("total_views", String.valueOf(w.getInt("views")));
        // total_rate is the number of ratings, not their sum.
        r.put("total_rate", String.valueOf(ratings(w).length()));
        r.put("rate_avg", rateAvg(w));
        r.put("wall_tags", w.getString("tags"));
        r.put("wallpaper_type", w.getString("type"));
        r.put("wall_colors", w.getString("colors"));
        // is_favorite reflects the requesting user's wallpaper favourites; calling this creates an
        // empty set for that user if none exists.
        r.put("is_favorite", favouriteIds(userId, false).contains(w.getString("id")));
        return r;
    }

    private JSONObject gifRecord(JSONObject g, String userId) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("id", g.getString("id"));
        r.put("gif_image", imageBaseUrl() + g.getString("image"));
        r.put("total_views", String.valueOf(g.getInt("views")));
        r.put("total_rate", String.valueOf(ratings(g).length()));
        r.put("rate_avg", rateAvg(g));
        r.put("gif_tags", g.getString("tags"));
        r.put("is_favorite", favouriteIds(userId, true).contains(g.getString("id")));
        return r;
    }

    /** category_total_wall counts the category's wallpapers of the wall type ("" = every type). */
    private JSONObject categoryRecord(JSONObject c, String type) throws JSONException {
        int total = 0;
        // Recounts by scanning the filtered wallpapers for each category on every request.
        for (JSONObject w : filterWalls(type, "")) {
            if (w.getString("cid").equals(c.getString("cid"))) total++;
        }
        JSONObject r = new JSONObject();
        r.put("cid", c.getString("cid"));
        r.put("category_name", c.getString("name"));
        r.put("category_image", imageBaseUrl() + c.getString("image"));
        r.put("category_image_thumb", imageBaseUrl() + c.getString("image"));
        r.put("category_total_wall", String.valueOf(total));
        return r;
    }

    private static JSONObject status(String success, String message) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("success", success);
        r.put("MSG", message);
        return r;
    }

    private static JSONArray array(JSONObject record) {
        return new JSONArray().put(record);
    }

    // ---- lists

    private interface Record {
        /**
         * Record exists because the standard function interfaces cannot throw the checked
         * JSONException.
         */
        JSONObject of(JSONObject item) throws JSONException;
    }

    /** One page (1-based) of PAGE_SIZE records, each carrying num = the total count. */
    private static JSONArray pageOf(List<JSONObject> items, int page, Record record) throws JSONException {
        JSONArray out = new JSONArray();
        // Page 3 of 25 items starts at index 20 and yields five records, each with num "25"; a
        // page past the end yields an empty array.
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(items.size(), from + PAGE_SIZE); i++) {
            // num is added to the freshly built record, not to the stored item.
            out.put(record.of(items.get(i)).put("num", String.valueOf(items.size())));
        }
        return out;
    }

    private static JSONArray records(List<JSONObject> items, Record record) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject item : items) out.put(record.of(item));
        return out;
    }

    private static List<JSONObject> first(List<JSONObject> items) {
        // Returns a view of the list, not a copy; callers pass lists made by sorted, so no shared
        // list is exposed.
        return items.subList(0, Math.min(items.size(), PAGE_SIZE));
    }

    /** Wallpapers of the wall type ("" = any) having any of the comma colour ids ("" = any). */
    private List<JSONObject> filterWalls(String type, String colorIds) throws JSONException {
        Set<String> wanted = split(colorIds);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject w : wallpapers) {
            // Type matches ignoring case.
            if (!type.isEmpty() && !w.getString("type").equalsIgnoreCase(type)) continue;
            // An item is kept when it shares at least one colour id: requested "2,5" and colours
            // "5,7" match.
            if (!wanted.isEmpty() && Collections.disjoint(wanted, split(w.getString("colors")))) continue;
            out.add(w);
        }
        return out;
    }

    /** The items whose ids are in the comma list, in the list's order. */
    private static List<JSONObject> byIds(List<JSONObject> items, String ids) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        // split drops duplicates and blanks; ids with no matching item are skipped.
        for (String id : split(ids)) {
            JSONObject item = find(items, id);
            if (item != null) out.add(item);
        }
        return out;
    }

    private static List<JSONObject> sorted(List<JSONObject> items, Comparator<JSONObject> order) {
        // Sorting a copy leaves the loaded lists in data-file order.
        List<JSONObject> out = new ArrayList<>(items);
        out.sort(order);
        return out;
    }

    private int newestFirst(JSONObject a, JSONObject b) {
        // Higher numeric id counts as newer; ids that are not integers make parseInt throw.
        return Integer.compare(num(b, "id"), num(a, "id"));
    }

    private int mostViewed(JSONObject a, JSONObject b) {
        int c = Integer.compare(num(b, "views"), num(a, "views"));
        // Equal view counts fall back to newest first.
        return c != 0 ? c : newestFirst(a, b);
    }

    private int mostRated(JSONObject a, JSONObject b) {
        int c = Double.compare(average(b), average(a));
        // Equal averages rank the item with more ratings first: 4.0 from three ratings beats 4.0
        // from one; then newest first.
        if (c == 0) c = Integer.compare(ratings(b).length(), ratings(a).length());
        return c != 0 ? c : newestFirst(a, b);
    }

    // ---- helpers

    private static int num(JSONObject item, String key) {
        // A missing key reads as 0.
        return Integer.parseInt(item.optString(key, "0"));
    }

    /** The item's ratings, device id -> rate (seeded from the data file). */
    private static JSONObject ratings(JSONObject item) {
        JSONObject ratings = item.optJSONObject("ratings");
        // The empty object is stored on the item, so a later rate call writes into it; even a read
        // attaches it.
        if (ratings == null) {
            ratings = new JSONObject();
            try {
                item.put("ratings", ratings);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return ratings;
    }

    private static double average(JSONObject item) {
        JSONObject ratings = ratings(item);
        // No ratings averages 0, avoiding a division by zero.
        if (ratings.length() == 0) return 0;
        double sum = 0;
        Iterator<String> keys = ratings.keys();
        while (keys.hasNext()) sum += ratings.optDouble(keys.next(), 0);
        // Non-numeric values add 0 but still count in the divisor; {a:4, b:5} gives 4.5.
        return sum / ratings.length();
    }

    private static String rateAvg(JSONObject item) {
        // Locale.US keeps a dot as the decimal separator, e.g. "4.5".
        return String.format(Locale.US, "%.1f", average(item));
    }

    private Set<String> favouriteIds(String userId, boolean gif) {
        // One set per user and kind; an empty user id shares one set among all requests without
        // user_id.
        return favourites.computeIfAbsent(userId + "|" + (gif ? "gif" : "wallpaper"), k -> new LinkedHashSet<>());
    }

    private static boolean isGif(Map<String, String> p) {
        // Only the exact value "gif" selects GIFs; anything else means wallpapers.
        return "gif".equals(p.getOrDefault("post_type", ""));
    }

    /** The search text as the app sends it (spaces as %20), lower-cased. */
    private static String searchText(Map<String, String> p) {
        return p.getOrDefault("search_text", "").replace("%20", " ").trim().toLowerCase(Locale.ROOT);
    }

    private String categoryName(String cid) throws JSONException {
        // An unknown category id gives "", so wallRecord still works and search by name matches
        // nothing but an empty query.
        JSONObject c = find(categories, cid, "cid");
        return c == null ? "" : c.getString("name");
    }

    private JSONObject findUserByEmail(String email) throws JSONException {
        for (JSONObject u : users) {
            // First user whose email equals the given one ignoring case.
            if (u.getString("email").equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private static JSONObject find(List<JSONObject> items, String id) throws JSONException {
        return find(items, id, "id");
    }

    private static JSONObject find(List<JSONObject> items, String id, String key) throws JSONException {
        for (JSONObject item : items) {
            // First match wins; an item lacking the key makes getString throw.
            if (item.getString(key).equals(id)) return item;
        }
        return null;
    }

    private static Set<String> split(String commaList) {
        Set<String> out = new LinkedHashSet<>();
        // Parts are trimmed, blanks dropped and duplicates removed in first-seen order: " 3, ,3,1"
        // gives 3, 1.
        for (String s : commaList.split(",")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    private static int page(String page) {
        try {
            // Empty or non-numeric text gives page 1, and zero or negative numbers are raised to
            // 1.
            return Math.max(1, Integer.parseInt(page.trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    /** The image's bytes from the test resources, or null when there is no such image. */
    private byte[] image(String name) throws IOException {
        synchronized (images) {
            // Locked on the map itself because image requests run on pool threads outside the API
            // lock.
            if (!images.containsKey(name)) {
                // getResource is checked first so a missing image becomes null instead of
                // resource's IOException.
                images.put(name, ApiServer.class.getResource("/images/" + name) == null ? null : resource("/images/" + name));
            }
            return images.get(name);
        }
    }

    /** "WIDTHXHEIGHT" of the image, or "" when it can't be read. */
    private static String resolution(byte[] bytes) throws IOException {
        // ImageIO.read returns null for a format it cannot decode, which also gives "".
        BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        return img == null ? "" : img.getWidth() + "X" + img.getHeight();
    }

    /** A byte count as "812 B", "1.2 KB" or "3.4 MB". */
    private static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // 1536 bytes gives "1.5 KB"; 1048576 gives "1.0 MB".
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private static byte[] resource(String path) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(path)) {
            // A missing resource is an IOException, which in the constructor stops the server from
            // starting.
            if (in == null) throw new IOException("missing resource " + path);
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Reads until read reports end of stream and returns every byte in order.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toByteArray();
    }
}
