// Stand-in for the app's backend server (which can't be had), for tests and the start example: the in-memory store and its 31 actions.
package backend;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;

/**
 * All data of the stand-in and the rules of every action the app calls. Not thread-safe: the
 * server calls it under the store's own lock. Ids are integer strings from one counter.
 */
final class Store {
    /** A failed action; the message goes to the client as {@code result.error}. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message, null, false, false);
        }
    }

    /** A file kept for download at {@code /files/<name>}. */
    record StoredFile(byte[] bytes, String type) {}

    static final String NO_USER = "Not User Data";
    static final String NO_STORY = "Not have story metadata";
    static final String NO_TOPIC = "Not have topic data";
    static final int PAGE = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Map<String, String> USER_DEFAULTS = new LinkedHashMap<>();
    private static final Set<String> INT_FIELDS = Set.of("age", "gender", "search_gender", "min_age",
            "max_age", "distance", "contact_type", "status");

    static {
        String[] defaults = {"nick_name", "", "age", "0", "gender", "0", "search_gender", "0",
                "min_age", "18", "max_age", "35", "distance", "0", "lat", "0", "lon", "0",
                "contact_type", "0", "contact", "", "status", "0", "token", ""};
        for (int i = 0; i < defaults.length; i += 2) USER_DEFAULTS.put(defaults[i], defaults[i + 1]);
    }

    private static final class Story {
        String id, owner, type, style, path, thumbnail, created;
        final List<String> files = new ArrayList<>();
        int viewcount;
    }

    private record Swipe(String action, String owner) {}

    private static final class Match {
        String id1, id2, created, likedBy, likedCid;
    }

    private static final class Topic {
        String id, userId, userName, title, body, created;
        int views, replies;
    }

    private record Comment(String id, String topicId, String userId, String userName, String text, String created) {}

    private final Map<String, Map<String, String>> users = new HashMap<>();
    private final Map<String, Story> stories = new LinkedHashMap<>();
    private final Map<String, Swipe> swipes = new HashMap<>();          // fb_id|cid
    private final Map<String, Set<String>> served = new HashMap<>();    // fb_id -> cids already dealt
    private final List<Match> matches = new ArrayList<>();
    private final Set<String> blocks = new HashSet<>();                 // blocker|blocked
    private final Map<String, String> storyReports = new HashMap<>();   // fb_id|cid -> type
    private final Map<String, String> topicReports = new HashMap<>();   // fb_id|topic_id -> type
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private Properties seed = new Properties();
    private long lastId;

    void reset(Properties seedData) {
        users.clear(); stories.clear(); swipes.clear(); served.clear(); matches.clear(); blocks.clear();
        storyReports.clear(); topicReports.clear(); topics.clear(); comments.clear(); files.clear();
        seed = seedData;
        lastId = 0;
    }

    StoredFile file(String name) {
        return files.get(name);
    }

    /**
     * Runs one action, e.g. {@code story_read/match/match_read}; returns the reply's {@code data}
     * (null: none). {@code base} is the scheme and host the request came to, for file URLs.
     */
    Object call(String action, Map<String, String> p, Map<String, Wire.Part> uploads, String base) {
        switch (action) {
            case "user_reg/user/get_user_data": return getUser(p);
            case "user_reg/user/insert_user": return insertUser(p);
            case "user_reg/user/update_user": return updateUser(p);
            case "story_read/YQS": return seen(p);
            case "story_read/read": return feed(p);
            case "story_read/like": return swipe(p, "like");
            case "story_read/dislike": return swipe(p, "dislike");
            case "story_read/story": return story(p);
            case "story_read/Thumbnail": return thumbnail(p);
            case "story_read/Refresh": return refresh(p);
            case "story_read/story_del": return deleteStory(p);
            case "story_read/report": return reportStory(p);
            case "story_read/report/user_block": return block(p);
            case "story_read/report/get_report_data": return reportReasons(p);
            case "story_read/read/read_notifications": return reminders(p);
            case "story_read/match/match_read": return matchList(p);
            case "story_read/match/match_unmatch": return unmatch(p);
            case "story_read/match/read_storys": return matchStories(p);
            case "story_write/text": return upload(p, uploads, base, "1");
            case "story_write/picture": return upload(p, uploads, base, "2");
            case "story_write/audio": return upload(p, uploads, base, "3");
            case "story_write/video": return upload(p, uploads, base, "4");
            case "topic/readtopic": return readTopics(p);
            case "topic/readmytopic": return readMyTopics(p);
            case "topic/readonetopic": return readOneTopic(p);
            case "topic/readcomment": return readComments(p);
            case "topic/writecomment": return writeComment(p);
            case "topic/createtopic": return createTopic(p);
            case "topic/updatetopic": return updateTopic(p);
            case "topic/deletetopic": return deleteTopic(p);
            case "topic/reporttopic": return reportTopic(p);
            default: throw new NoSuchElementException("Unknown action " + action);
        }
    }

    // ---- user_reg -------------------------------------------------------------------------

    private Object getUser(Map<String, String> p) {
        Map<String, String> user = user(need(p, "fb_id"));
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("fb_id", need(p, "fb_id"));
        user.forEach((k, v) -> { if (!k.equals("token")) row.put(k, v); });
        return List.of(row);
    }

    private Object insertUser(Map<String, String> p) {
        String id = need(p, "fb_id");
        Map<String, String> user = users.get(id);
        if (user == null) {               // a repeated insert (Volley retry) keeps the first row
            user = new LinkedHashMap<>(USER_DEFAULTS);
            user.put("nick_name", p.getOrDefault("nick_name", ""));
            users.put(id, user);
        }
        if (!p.getOrDefault("token", "").isEmpty()) user.put("token", p.get("token"));
        return null;
    }

    private Object updateUser(Map<String, String> p) {
        Map<String, String> user = user(need(p, "fb_id"));
        for (String field : USER_DEFAULTS.keySet()) {
            if (p.containsKey(field) && INT_FIELDS.contains(field)) intOf(p, field);
        }
        for (String field : USER_DEFAULTS.keySet()) {
            if (p.containsKey(field)) user.put(field, p.get(field).trim());
        }
        return null;
    }

    private Map<String, String> user(String id) {
        Map<String, String> user = users.get(id);
        if (user == null) throw new Failure(NO_USER);
        return user;
    }

    private boolean active(String id) {
        Map<String, String> user = users.get(id);
        return user == null || !"1".equals(user.get("status"));
    }

    // ---- story_read: feed, swipes, matches ------------------------------------------------

    /** YQS: an empty list starts a new deck (all not-swiped stories may come again), else marks the ids as dealt. */
    private Object seen(Map<String, String> p) {
        String me = need(p, "fb_id");
        String cids = p.getOrDefault("cids", "").trim();
        if (cids.isEmpty()) served.remove(me);
        else for (String cid : cids.split(",")) dealt(me).add(cid.trim());
        return null;
    }

    /**
     * read: the next 10 stories for fb_id, newest first, leaving out own, dealt, swiped, reported, blocked and deactivated;
     * when none is left, the empty card (type 5, no story behind it).
     */
    private Object feed(Map<String, String> p) {
        String me = need(p, "fb_id");
        Set<String> dealt = dealt(me);
        List<Object> page = new ArrayList<>();
        for (Story s : newestFirst(stories.values())) {
            if (page.size() == PAGE) break;
            if (s.owner.equals(me) || dealt.contains(s.id) || swipes.containsKey(me + "|" + s.id)
                    || storyReports.containsKey(me + "|" + s.id) || blocked(me, s.owner) || !active(s.owner)) continue;
            dealt.add(s.id);
            page.add(Map.of("cid", s.id, "type", s.type));
        }
        if (page.isEmpty()) page.add(Map.of("cid", "0", "type", "5"));
        return page;
    }

    private Set<String> dealt(String id) {
        return served.computeIfAbsent(id, k -> new HashSet<>());
    }

    /** like/dislike: a like on a story whose owner liked one of the liker's stories makes a match. */
    private Object swipe(Map<String, String> p, String action) {
        String me = need(p, "fb_id");
        Story s = story(need(p, "cid"));
        if (s.owner.equals(me)) throw new Failure("Cannot swipe own story");
        Swipe before = swipes.put(me + "|" + s.id, new Swipe(action, s.owner));
        if (action.equals("dislike")) return "dislike";
        Match m = match(me, s.owner);
        if (m != null) {   // the same like sent again (Volley retry) gets the same answer
            boolean repeat = before != null && before.action().equals("like") && me.equals(m.likedBy) && s.id.equals(m.likedCid);
            return repeat ? "like,match" : "like";
        }
        if (blocked(me, s.owner) || !likedAny(s.owner, me)) return "like";
        m = new Match();
        m.id1 = me;
        m.id2 = s.owner;
        m.created = now();
        m.likedBy = me;
        m.likedCid = s.id;
        matches.add(m);
        return "like,match";
    }

    private boolean likedAny(String liker, String owner) {
        for (Map.Entry<String, Swipe> e : swipes.entrySet()) {
            if (e.getKey().startsWith(liker + "|") && e.getValue().action().equals("like")
                    && e.getValue().owner().equals(owner)) return true;
        }
        return false;
    }

    private boolean blocked(String a, String b) {
        return blocks.contains(a + "|" + b) || blocks.contains(b + "|" + a);
    }

    private Match match(String a, String b) {
        for (Match m : matches) {
            if (m.id1.equals(a) && m.id2.equals(b) || m.id1.equals(b) && m.id2.equals(a)) return m;
        }
        return null;
    }

    private Object matchList(Map<String, String> p) {
        String me = need(p, "fb_id");
        List<Object> out = new ArrayList<>();
        for (int i = matches.size() - 1; i >= 0; i--) {
            Match m = matches.get(i);
            if (m.id1.equals(me) || m.id2.equals(me)) out.add(Map.of("id1", m.id1, "id2", m.id2, "created", m.created));
        }
        return out;
    }

    private Object unmatch(Map<String, String> p) {
        Match m = match(need(p, "fb_id1"), need(p, "fb_id2"));
        if (m != null) matches.remove(m);   // already gone (a retry) still succeeds
        return null;
    }

    private Object matchStories(Map<String, String> p) {
        need(p, "fb_id1");
        String other = need(p, "fb_id2");
        List<Object> out = new ArrayList<>();
        for (Story s : newestFirst(stories.values())) {
            if (s.owner.equals(other)) out.add(Map.of("id", s.id, "type", s.type));
        }
        return Map.of("stories", out);
    }

    // ---- story_read: single stories, own lists, reports -----------------------------------

    private Story story(String cid) {
        Story s = stories.get(cid);
        if (s == null) throw new Failure(NO_STORY);
        return s;
    }

    /** story: details of one story; a fetch by anyone but the owner counts as a view. */
    private Object story(Map<String, String> p) {
        String viewer = need(p, "fb_id");
        Story s = story(need(p, "cid"));
        if (!viewer.equals(s.owner)) s.viewcount++;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", s.id);
        d.put("fb_id", s.owner);
        d.put("type", s.type);
        d.put("style", s.style);
        d.put("path", s.path);
        d.put("thumbnail", s.thumbnail);
        d.put("viewcount", String.valueOf(s.viewcount));
        d.put("created", s.created);
        return d;
    }

    /** Thumbnail: the image of a photo or video story (for other types the story file itself). */
    private Object thumbnail(Map<String, String> p) {
        need(p, "fb_id");
        Story s = story(need(p, "cid"));
        return Map.of("path", s.thumbnail.isEmpty() ? s.path : s.thumbnail, "viewcount", String.valueOf(s.viewcount));
    }

    private Object refresh(Map<String, String> p) {
        String me = need(p, "fb_id");
        String type = String.valueOf(intOf(p, "refresh_type"));
        List<Object> out = new ArrayList<>();
        for (Story s : newestFirst(stories.values())) {
            if (s.owner.equals(me) && s.type.equals(type)) {
                out.add(Map.of("id", s.id, "type", s.type, "viewcount", String.valueOf(s.viewcount), "created", s.created));
            }
        }
        return Map.of("storys", out);
    }

    private Object deleteStory(Map<String, String> p) {
        String me = need(p, "fb_id");
        Story s = stories.get(need(p, "cid"));
        if (s == null || !s.owner.equals(me)) throw new Failure(NO_STORY);
        stories.remove(s.id);
        s.files.forEach(files::remove);
        return null;
    }

    private Object reportStory(Map<String, String> p) {
        String me = need(p, "fb_id");
        Story s = story(need(p, "cid"));
        int type = intOf(p, "type");
        if (type < 1 || type > 3) throw new Failure("Bad value for type");
        storyReports.put(me + "|" + s.id, String.valueOf(type));
        return null;
    }

    /** user_block: the owner of cid is blocked for fb_id (both ways: feeds and a match between them). */
    private Object block(Map<String, String> p) {
        String me = need(p, "fb_id");
        Story s = story(need(p, "cid"));
        if (s.owner.equals(me)) throw new Failure("Cannot block yourself");
        blocks.add(me + "|" + s.owner);
        Match m = match(me, s.owner);
        if (m != null) matches.remove(m);
        return null;
    }

    private Object reportReasons(Map<String, String> p) {
        need(p, "fb_id");
        Map<String, Object> reasons = new LinkedHashMap<>();
        for (String key : List.of("report_1", "report_2", "report_3")) reasons.put(key, seed.getProperty(key, ""));
        return List.of(reasons);
    }

    private Object reminders(Map<String, String> p) {
        need(p, "fb_id");
        List<Object> out = new ArrayList<>();
        for (int i = 1; seed.getProperty("notification." + i + ".title") != null; i++) {
            String key = "notification." + i + ".";
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("title", seed.getProperty(key + "title"));
            n.put("body", seed.getProperty(key + "body", ""));
            n.put("timeminuts", Long.parseLong(seed.getProperty(key + "timeminuts", "60").trim()));
            n.put("repeat", Integer.parseInt(seed.getProperty(key + "repeat", "1").trim()));
            out.add(n);
        }
        return Map.of("notfications", out);
    }

    // ---- story_write ----------------------------------------------------------------------

    private static final Map<String, String> DEFAULT_EXT = Map.of("1", "json", "2", "jpg", "3", "3gp", "4", "mp4");
    private static final Map<String, String> MIME = Map.of("json", "application/json; charset=utf-8",
            "txt", "text/plain; charset=utf-8", "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
            "webp", "image/webp", "3gp", "audio/3gpp", "3gpp", "audio/3gpp", "mp4", "video/mp4");

    /** Keeps uploaded_file, makes a story of the type and answers its id. */
    private Object upload(Map<String, String> p, Map<String, Wire.Part> uploads, String base, String type) {
        String me = need(p, "fb_id");
        Wire.Part part = uploads.get("uploaded_file");
        if (part == null || part.bytes().length == 0) throw new Failure("Missing uploaded_file");
        Story s = new Story();
        s.id = nextId();
        s.owner = me;
        s.type = type;
        s.style = p.containsKey("cstyle") ? String.valueOf(intOf(p, "cstyle")) : "0";
        String ext = part.fileName().replaceAll("^.*\\.", "").toLowerCase();
        if (!MIME.containsKey(ext)) ext = DEFAULT_EXT.get(type);
        s.path = keep(s, base, s.id + "." + ext, part.bytes(), MIME.get(ext));
        s.thumbnail = switch (type) {
            case "2" -> s.path;
            case "4" -> keep(s, base, s.id + "-thumb.png", Wire.placeholderPng(), "image/png");
            default -> "";
        };
        s.created = now();
        stories.put(s.id, s);
        return s.id;
    }

    private String keep(Story s, String base, String name, byte[] bytes, String type) {
        files.put(name, new StoredFile(bytes, type));
        s.files.add(name);
        return base + "/files/" + name;
    }

    // ---- topic ----------------------------------------------------------------------------

    private static Map<String, Object> row(Topic t) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("topic_id", t.id);
        d.put("user_id", t.userId);
        d.put("user_name", t.userName);
        d.put("topic_title", t.title);
        d.put("topic_body", t.body);
        d.put("view_count", String.valueOf(t.views));
        d.put("replay_count", String.valueOf(t.replies));
        d.put("created_at", t.created);
        return d;
    }

    /** readtopic: everyone's topics by sort_type (new, mostview, mostcomment); an empty page after the first fails. */
    private Object readTopics(Map<String, String> p) {
        need(p, "fb_id");
        int page = p.containsKey("page_num") ? intOf(p, "page_num") : 0;
        Comparator<Topic> order = switch (p.getOrDefault("sort_type", "new")) {
            case "mostview" -> Comparator.comparingInt((Topic t) -> t.views);
            case "mostcomment" -> Comparator.comparingInt((Topic t) -> t.replies);
            default -> Comparator.comparingLong((Topic t) -> Long.parseLong(t.id));
        };
        order = order.thenComparingLong(t -> Long.parseLong(t.id)).reversed();
        List<Map<String, Object>> rows = page(topics.values().stream().sorted(order).map(Store::row).toList(), page);
        if (rows.isEmpty() && page > 0) throw new Failure("No more topics");
        return rows;
    }

    private Object readMyTopics(Map<String, String> p) {
        String me = need(p, "fb_id");
        int page = p.containsKey("page_num") ? intOf(p, "page_num") : 0;
        return page(newestFirst(topics.values()).stream().filter(t -> t.userId.equals(me)).map(Store::row).toList(), page);
    }

    private Topic topic(String id) {
        Topic t = topics.get(id);
        if (t == null) throw new Failure(NO_TOPIC);
        return t;
    }

    private Topic ownTopic(Map<String, String> p) {
        Topic t = topic(need(p, "topic_id"));
        if (!t.userId.equals(need(p, "fb_id"))) throw new Failure("Not your topic");
        return t;
    }

    /** readonetopic: the topic as a one-element array; each read counts as a view. */
    private Object readOneTopic(Map<String, String> p) {
        need(p, "fb_id");
        Topic t = topic(need(p, "topic_id"));
        t.views++;
        return List.of(row(t));
    }

    private Object readComments(Map<String, String> p) {
        need(p, "fb_id");
        String topicId = topic(need(p, "topic_id")).id;
        int page = p.containsKey("page_num") ? intOf(p, "page_num") : 0;
        List<Object> rows = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment c = comments.get(i);
            if (!c.topicId().equals(topicId)) continue;
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", c.id());
            d.put("topic_id", c.topicId());
            d.put("user_id", c.userId());
            d.put("user_name", c.userName());
            d.put("comment", c.text());
            d.put("created_at", c.created());
            rows.add(d);
        }
        return page(rows, page);
    }

    private Object writeComment(Map<String, String> p) {
        String me = need(p, "fb_id");
        Topic t = topic(need(p, "topic_id"));
        Comment c = new Comment(nextId(), t.id, p.getOrDefault("user_id", me), p.getOrDefault("user_name", ""),
                need(p, "comment"), now());
        comments.add(c);
        t.replies++;
        return c.id();
    }

    private Object createTopic(Map<String, String> p) {
        Topic t = new Topic();
        t.userId = need(p, "fb_id");
        t.title = need(p, "topic_title");
        t.body = need(p, "topic_body");
        t.userName = p.getOrDefault("user_name", "");
        t.id = nextId();
        t.created = now();
        topics.put(t.id, t);
        return t.id;
    }

    private Object updateTopic(Map<String, String> p) {
        Topic t = ownTopic(p);
        if (p.containsKey("topic_title")) t.title = need(p, "topic_title");
        if (p.containsKey("topic_body")) t.body = need(p, "topic_body");
        if (p.containsKey("user_name")) t.userName = p.get("user_name");
        return null;
    }

    private Object deleteTopic(Map<String, String> p) {
        Topic t = ownTopic(p);
        topics.remove(t.id);
        comments.removeIf(c -> c.topicId().equals(t.id));
        topicReports.keySet().removeIf(k -> k.endsWith("|" + t.id));
        return null;
    }

    private Object reportTopic(Map<String, String> p) {
        String me = need(p, "fb_id");
        Topic t = topic(need(p, "topic_id"));
        int type = intOf(p, "report_type");
        if (type < 1 || type > 4) throw new Failure("Bad value for report_type");
        topicReports.put(me + "|" + t.id, String.valueOf(type));
        return null;
    }

    // ---- helpers --------------------------------------------------------------------------

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new Failure("Missing parameter " + name);
        return v.trim();
    }

    private static int intOf(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(need(p, name));
        } catch (NumberFormatException e) {
            throw new Failure("Bad value for " + name);
        }
    }

    private static <T> List<T> page(List<T> all, int page) {
        int from = Math.max(0, page) * PAGE;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + PAGE));
    }

    /** Ids grow with time, so the highest id is the newest. */
    private static <T> List<T> newestFirst(Iterable<T> items) {
        List<T> list = new ArrayList<>();
        items.forEach(list::add);
        Collections.reverse(list);
        return list;
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }
}
