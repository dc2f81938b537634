// Replacement server (stand-in for the app's backend): the app API of notes/api.md §2 (users, videos, comments, matches,
// clubs, competitions, places, sports, contact, news feed) and the Remote Config values, the same on both base URLs.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import server.ReplacementServer.Fail;
import server.ReplacementServer.Req;
import server.ReplacementServer.Res;
import server.Store.Comment;
import server.Store.Match;
import server.Store.User;
import server.Store.Video;

final class Api {

    /** Reports a user may send in 24 hours before the report route answers 429. */
    static final int REPORTS_PER_DAY = 3;
    static final int COMMENTS_PER_PAGE = 25;
    static final int DEFAULT_PAGE_SIZE = 25;

    private final Store store;
    private final Accounts accounts;

    Api(Store store, Accounts accounts) {
        this.store = store;
        this.accounts = accounts;
    }

    /** The user of the request's id token (Authorization, no "Bearer "); 401 without a valid one. */
    private User me(Req r) {
        Accounts.Account a = accounts.verify(r.header("Authorization"));
        User u = a == null ? null : store.byCognito(a.username);
        if (u == null) throw new Fail(401, "NotAuthorizedException", "Missing or invalid token");
        return u;
    }

    private static <T> T found(T item, String what) {
        if (item == null) throw new Fail(404, "NotFoundException", what + " not found");
        return item;
    }

    private Video video(String id) {
        Video v = store.videos.get(id);
        return found(v == null || v.status.equals("deleted") ? null : v, "Video");
    }

    private static int num(Map<String, String> q, String key, int fallback) {
        return q.get(key) == null || q.get(key).isEmpty() ? fallback : (int) Double.parseDouble(q.get(key));
    }

    Res handle(Req r) throws Exception {
        Map<String, String> q = r.query;
        // users
        if (r.is("GET", "/users/*/details")) return Res.ok(store.details(found(store.user(r.arg(0)), "User")));
        if (r.is("POST", "/users/complete-signup")) return completeSignup(r);
        if (r.is("POST", "/users/token")) {
            me(r).pushTokens.add(r.json().getString("token"));
            return Res.ok();
        }
        if (r.is("POST", "/users/checkusername")) {
            String name = r.json().getString("username");
            return Res.ok(Store.obj("isAvailable", store.user(name) == null && accounts.find(name) == null));
        }
        if (r.is("POST", "/users/checkemail")) {
            JSONObject b = r.json();
            String mail = b.optString("email", b.optString("mail"));
            boolean used = store.users.values().stream().anyMatch(u -> mail.equalsIgnoreCase(u.email));
            return Res.ok(Store.obj("isAvailable", !used));
        }
        if (r.is("PATCH", "/users/*")) {
            User u = me(r);
            if (!u.id.equals(r.arg(0))) throw new Fail(403, "ForbiddenException", "Not your account");
            JSONObject b = r.json();
            if (b.has("emailOptIn")) u.emailOptIn = b.getBoolean("emailOptIn");
            return Res.ok(store.details(u));
        }
        if (r.is("POST", "/users/*/follow") || r.is("DELETE", "/users/*/follow")) {
            User u = me(r), target = found(store.users.get(r.arg(0)), "User");
            if (u == target) throw new Fail(400, "InvalidParameterException", "Cannot follow oneself");
            if (r.method.equals("POST")) u.follows.add(target.id);
            else u.follows.remove(target.id);
            return Res.ok(Store.obj("nbFollowers", store.followers(target.id)));
        }
        if (r.is("POST", "/contact")) {
            JSONObject b = r.json();
            b.put("date", Store.now());
            store.contacts.add(b);
            System.out.println("[server] contact mail from " + b.optString("name") + " to " + b.optString("email") + ": " + b.optString("body"));
            return Res.ok();
        }
        // videos
        if (r.is("GET", "/videos")) {
            List<Video> list = store.searchVideos(q);
            return Res.ok(Store.page(list, num(q, "page", 0), num(q, "pageSize", DEFAULT_PAGE_SIZE), store::videoItem));
        }
        if (r.is("POST", "/videos/status")) return Res.ok(status(r.jsonArray()));
        if (r.is("GET", "/videos/*")) return Res.ok(store.videoItem(found(ready(r.arg(0)), "Video")));
        if (r.is("DELETE", "/videos/*")) {
            User u = me(r);
            Video v = video(r.arg(0));
            if (!u.id.equals(v.author)) throw new Fail(403, "ForbiddenException", "Not your video");
            v.status = "deleted";
            if (v.match != null && !v.type.equals("summary")) store.refreshSummary(v.match, v.author);
            for (User o : store.users.values()) {
                o.likes.remove(v.id);
                o.favorites.remove(v.id);
            }
            return Res.ok(Store.obj("id", v.id, "status", v.status));
        }
        if (r.is("POST", "/videos/*/like")) {
            User u = me(r);
            Video v = video(r.arg(0));
            u.likes.add(v.id);
            return Res.ok(Store.obj("likeCounter", store.likes(v)));
        }
        if (r.is("POST", "/videos/*/favorite") || r.is("DELETE", "/videos/*/favorite")) {
            User u = me(r);
            Video v = video(r.arg(0));
            if (r.method.equals("POST")) u.favorites.add(v.id);
            else u.favorites.remove(v.id);
            return Res.ok();
        }
        if (r.is("POST", "/videos/*/hit")) {
            Video v = video(r.arg(0));
            v.hits++;
            return Res.ok(Store.obj("hitCounter", v.hits));
        }
        if (r.is("POST", "/videos/*/police")) {
            User u = me(r);
            Video v = video(r.arg(0));
            long now = System.currentTimeMillis();
            u.reports.removeIf(t -> t < now - 24 * 3600 * 1000L);
            if (u.reports.size() >= REPORTS_PER_DAY) throw new Fail(429, "TooManyRequestsException", "Report limit reached");
            u.reports.add(now);
            v.reports.add(Store.obj("userID", u.id, "reason", r.json().optString("reason"), "date", Store.now()));
            return Res.ok();
        }
        if (r.is("POST", "/videos/*/comments/search")) {
            Video v = video(r.arg(0));
            JSONObject b = r.json();
            JSONArray sort = b.optJSONArray("sortBy");
            List<Comment> list = new ArrayList<>(v.comments);
            Comparator<Comment> byDate = Comparator.comparing(c -> c.date);
            // Dates are to the second: among equal ones the order of posting decides
            list.sort(byDate);
            if (sort == null || !sort.optString(0).equals("date:asc")) Collections.reverse(list);
            return Res.ok(Store.page(list, b.optInt("page", 0), COMMENTS_PER_PAGE, store::commentItem));
        }
        if (r.is("POST", "/videos/*/comments")) {
            User u = me(r);
            Video v = video(r.arg(0));
            String content = r.json().getString("content").trim();
            if (content.isEmpty()) throw new Fail(400, "InvalidParameterException", "Empty comment");
            Comment c = new Comment();
            c.user = u.id;
            c.content = content;
            c.date = Store.now();
            v.comments.add(c);
            return Res.ok(store.commentItem(c));
        }
        // matches
        if (r.is("GET", "/matches")) {
            List<Match> list = store.searchMatches(q);
            return Res.ok(Store.page(list, num(q, "page", 0), num(q, "pageSize", DEFAULT_PAGE_SIZE), store::matchItem));
        }
        if (r.is("GET", "/matches/extern")) {
            me(r);
            String fede = found(r.q("fedeId"), "Match");
            Match m = store.matches.values().stream().filter(x -> fede.equals(x.fedeId)).findFirst().orElse(null);
            return Res.ok(store.matchItem(found(m, "Match")));
        }
        if (r.is("GET", "/matches/*")) return Res.ok(store.matchItem(found(store.matches.get(r.arg(0)), "Match")));
        if (r.is("POST", "/matches")) return createMatch(me(r), r.json());
        // clubs, competitions, places, sports
        if (r.is("GET", "/clubs")) {
            List<JSONObject> list = store.searchClubs(r.q("name"), r.q("sportID"));
            return Res.ok(Store.page(list, num(q, "page", 0), num(q, "pageSize", DEFAULT_PAGE_SIZE), store::clubItem));
        }
        if (r.is("GET", "/clubs/*")) return Res.ok(store.clubItem(found(store.clubs.get(r.arg(0)), "Club")));
        if (r.is("POST", "/clubs/*/follow") || r.is("DELETE", "/clubs/*/follow")) {
            User u = me(r);
            String id = found(store.clubs.get(r.arg(0)), "Club").getString("id");
            if (r.method.equals("POST")) u.clubs.add(id);
            else u.clubs.remove(id);
            return Res.ok(Store.obj("nbFollowers", store.clubFollowers(id)));
        }
        if (r.is("POST", "/competitions/search")) return competitions(r.json());
        if (r.is("POST", "/places/search")) return places(r.json());
        if (r.is("GET", "/sports")) {
            JSONArray list = new JSONArray();
            for (JSONObject s : store.sports.values()) list.put(store.sportItem(s));
            return Res.ok(list);
        }
        // the news feed (fixed host) and Remote Config
        if (r.is("GET", "/tops/topActions.json")) return Res.ok(store.news());
        if (r.is("GET", "/remoteconfig")) return Res.ok(new JSONObject(store.remoteConfig));
        if (r.is("PUT", "/remoteconfig")) {
            JSONObject b = r.json();
            for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                String k = it.next();
                store.remoteConfig.put(k, b.getString(k));
            }
            return Res.ok(new JSONObject(store.remoteConfig));
        }
        return Res.error(404, "NotFound", "No route " + r.method + " /" + r.rest(0));
    }

    private Video ready(String id) {
        Video v = store.videos.get(id);
        return v != null && v.ready() ? v : null;
    }

    /** After a social sign-in: the temporary tmp_ user takes the provider username as userID and its chosen pseudo. */
    private Res completeSignup(Req r) throws Exception {
        User u = me(r);
        JSONObject b = r.json();
        String pseudo = b.getString("preferredUsername");
        if (!u.id.startsWith("tmp_")) throw new Fail(400, "InvalidParameterException", "Sign-up already complete");
        if (!b.optString("providerId", u.cognito).equals(u.cognito)) throw new Fail(400, "InvalidParameterException", "Wrong providerId");
        User other = store.user(pseudo);
        if ((other != null && other != u) || accounts.find(pseudo) != null) throw new Fail(409, "UsernameExistsException", "Pseudo taken");
        u.pseudo = pseudo;
        accounts.find(u.cognito).pseudo = pseudo;
        store.rename(u, u.cognito);
        return Res.ok(store.details(u));
    }

    /** POST /matches: the sport comes from the clubs; a date that is not a server date becomes now. */
    private Res createMatch(User u, JSONObject b) throws Exception {
        Match m = new Match();
        JSONObject club1 = found(store.clubs.get(b.getString("club1ID")), "Club");
        m.club1 = club1.getString("id");
        m.club2 = found(store.clubs.get(b.getString("club2ID")), "Club").getString("id");
        m.sport = club1.getString("sportID");
        m.competition = b.optString("competitionID", null);
        m.place = b.optString("placeID", null);
        if (m.competition != null) found(store.competitions.get(m.competition), "Competition");
        if (m.place != null) found(store.places.get(m.place), "Place");
        m.date = Store.instant(b.optString("date")) != null ? b.getString("date") : Store.now();
        m.fedeId = b.optString("fedeId", null);
        m.createdBy = u.id;
        m.id = store.newId("m");
        store.matches.put(m.id, m);
        return Res.ok(store.matchItem(m));
    }

    /** Every given field but paging must equal the competition's. */
    private Res competitions(JSONObject b) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : store.competitions.values()) {
            boolean keep = true;
            for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("page") && !k.equals("pageSize") && !b.getString(k).equals(c.optString(k))) keep = false;
            }
            if (keep) list.add(c);
        }
        int size = b.optInt("pageSize", DEFAULT_PAGE_SIZE);
        return Res.ok(Store.page(list, b.optInt("page", 0), size, c -> Store.obj("id", c.optString("id"), "name", c.optString("name"),
                "sportID", c.optString("sportID"), "federationID", c.optString("federationID"), "regionID", c.optString("regionID"),
                "categoryID", c.optString("categoryID"), "sex", c.optString("sex"), "isTournament", c.optBoolean("isTournament"))));
    }

    /** Places within maxDistanceKm of the point, nearest first, with their distance in km. */
    private Res places(JSONObject b) throws Exception {
        double lat = b.getDouble("latitude"), lon = b.getDouble("longitude"), max = b.optDouble("maxDistanceKm", 1);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : store.places.values()) {
            double d = Store.km(lat, lon, p.getDouble("latitude"), p.getDouble("longitude"));
            if (d <= max) list.add(Store.obj("id", p.getString("id"), "name", p.getString("name"), "latitude", p.getDouble("latitude"),
                    "longitude", p.getDouble("longitude"), "distance", Math.round(d * 1000) / 1000.0));
        }
        list.sort(Comparator.comparingDouble(p -> p.optDouble("distance")));
        return Res.ok(Store.page(list, b.optInt("page", 0), b.optInt("pageSize", DEFAULT_PAGE_SIZE), p -> p));
    }

    /** POST /videos/status: one row per upload URL, same order; null when the file is unknown. */
    private JSONArray status(JSONArray urls) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.getString(i);
            String name = Req.decode(url.substring(url.lastIndexOf('/') + 1).replace("%7E", "~").replace("%7e", "~"));
            Video v = store.byFileName(name);
            rows.put(v == null ? JSONObject.NULL : store.statusRow(v));
        }
        return rows;
    }
}
