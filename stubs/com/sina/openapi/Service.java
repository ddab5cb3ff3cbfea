// Stand-in for the service maker's Open API client (no registry serves it): the service itself,
// kept in memory in this process and shared by every client.
package com.sina.openapi;

import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.MessageOpen;
import com.sina.openapi.entity.Status;
import com.sina.openapi.entity.UserShow;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Settings (system properties):
 *   openapi.seed    seed file (UTF-8) read at first use; none: the service starts empty
 *   openapi.images  folder the image host serves files from
 *   openapi.port    image host port on 127.0.0.1; unset or 0: any free port
 *
 * Seed file: one record a line, fields split by '|' (the last field may hold '|'); blank lines
 * and lines starting with '#' are skipped; empty fields mean none; names refer to earlier lines.
 *   account|name|password|gender m/f/n|location|description|url|avatar file
 *   follow|follower name|followed name
 *   status|key|author name|thumbnail file|bmiddle file|original file|key of reposted status|text
 *   message|sender name|recipient name|text
 * Picture and avatar files are file names inside openapi.images. Seeded records get ids in line
 * order and dates a minute apart ending at load time.
 *
 * Callers hold the class lock (synchronized (Service.class)) while they use the store.
 */
public final class Service {

    static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";
    static final String SOURCE = "电视客户端";

    static final class Account {
        String id, name, password, token, secret, gender = "n", location, description, url;
        String avatar = "avatar.png";
    }

    /** A status, comment or private message; uid is the author or sender. */
    static final class Item {
        String id, date, uid, text, source = SOURCE;
        /** Status: the reposted status; comment: the commented status; message: the recipient. */
        String ref;
        /** Comment: the comment it answers. */
        String reply;
        String thumb, bmiddle, orig;
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Account> byName = new HashMap<>();
    static final Map<String, Account> byToken = new HashMap<>();
    /** "follower>followed", oldest first. */
    static final Set<String> follows = new LinkedHashSet<>();
    /** "uid:statusId". */
    static final Set<String> favs = new HashSet<>();
    static final TreeMap<String, Item> posts = new TreeMap<>();
    static final TreeMap<String, Item> comments = new TreeMap<>();
    static final TreeMap<String, Item> messages = new TreeMap<>();

    /** Ids have 13 digits; seeded ones count up from here, later ones follow the clock. */
    private static long lastId = 1000000000000L;
    private static boolean seeding;
    private static long seedClock;

    static {
        String seed = System.getProperty("openapi.seed");
        if (seed != null && seed.length() > 0) {
            try {
                load(Files.readAllLines(Paths.get(seed), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read seed file " + seed, e);
            }
        }
    }

    private Service() {
    }

    /** Returns {token, secret}; the first sign-in of a name opens that account. */
    public static synchronized String[] login(String name, String password) throws WeiboOpenAPIException {
        if (empty(name) || empty(password)) {
            throw new WeiboOpenAPIException("用户名和密码不能为空");
        }
        Account a = byName.get(name);
        // A name the store does not know yet becomes a new account with the password given,
        // whereas the real service refuses a sign-in for a name that has no account.
        if (a == null) {
            a = open(name, password);
        } else if (!a.password.equals(password)) {
            throw new WeiboOpenAPIException("用户名或密码错误");
        }
        return new String[] { a.token, a.secret };
    }

    private static Account open(String name, String password) {
        Account a = new Account();
        a.id = newId();
        a.name = name;
        a.password = password;
        // Derived from the credentials, so a saved sign-in of a seeded account survives a restart.
        a.token = UUID.nameUUIDFromBytes(("token\n" + name + "\n" + password).getBytes(StandardCharsets.UTF_8))
                .toString();
        a.secret = UUID.nameUUIDFromBytes(("secret\n" + name + "\n" + password).getBytes(StandardCharsets.UTF_8))
                .toString();
        accounts.put(a.id, a);
        byName.put(name, a);
        byToken.put(a.token, a);
        return a;
    }

    static Account me(String token, String secret) throws WeiboOpenAPIException {
        Account a = byToken.get(token);
        if (a == null || !a.secret.equals(secret)) {
            throw new WeiboOpenAPIException("登录已失效，请重新登录");
        }
        return a;
    }

    /** The account of the first non-empty id, else of the name, else me. */
    static Account find(Account me, String name, String... ids) throws WeiboOpenAPIException {
        for (String id : ids) {
            if (!empty(id)) {
                return must(accounts.get(id), "用户不存在");
            }
        }
        return empty(name) ? me : named(name);
    }

    static Account named(String name) throws WeiboOpenAPIException {
        return must(byName.get(name), "用户不存在");
    }

    static Item post(String id) throws WeiboOpenAPIException {
        return must(posts.get(id), "微博不存在");
    }

    static <T> T must(T value, String message) throws WeiboOpenAPIException {
        if (value == null) {
            throw new WeiboOpenAPIException(message);
        }
        return value;
    }

    static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    private static String newId() {
        lastId = seeding ? lastId + 1 : Math.max(lastId + 1, System.currentTimeMillis());
        return Long.toString(lastId);
    }

    /** Stores a new item by author, dated now. */
    static Item add(TreeMap<String, Item> to, Account author, String text) {
        Item i = new Item();
        i.id = newId();
        i.uid = author.id;
        i.text = text;
        long time = seeding ? (seedClock += 60000) : System.currentTimeMillis();
        i.date = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(time));
        to.put(i.id, i);
        return i;
    }

    static boolean follows(String from, String to) {
        return follows.contains(from + ">" + to);
    }

    /** Followers (fans) or followed accounts of a, newest follow first. */
    static List<Account> follow(Account a, boolean fans) {
        List<Account> l = new ArrayList<>();
        for (String f : follows) {
            String[] p = f.split(">");
            if (p[fans ? 1 : 0].equals(a.id)) {
                l.add(0, accounts.get(p[fans ? 0 : 1]));
            }
        }
        return l;
    }

    /** Newest first, with since < id <= max (an empty bound is none), then page of count. */
    static List<Item> pick(TreeMap<String, Item> from, String since, String max, int count, int page,
            Predicate<Item> keep) {
        List<Item> l = new ArrayList<>();
        for (Item i : from.descendingMap().values()) {
            if ((empty(since) || i.id.compareTo(since) > 0) && (empty(max) || i.id.compareTo(max) <= 0)
                    && keep.test(i)) {
                l.add(i);
            }
        }
        return slice(l, (Math.max(page, 1) - 1) * (count > 0 ? count : 20), count);
    }

    static <T> List<T> slice(List<T> l, int from, int count) {
        from = Math.max(from, 0);
        int to = Math.min(l.size(), from + (count > 0 ? count : 20));
        return from >= to ? new ArrayList<T>() : new ArrayList<>(l.subList(from, to));
    }

    static int reposts(String statusId) {
        int n = 0;
        for (Item p : posts.values()) {
            n += statusId.equals(p.ref) ? 1 : 0;
        }
        return n;
    }

    static int commentCount(String statusId) {
        int n = 0;
        for (Item c : comments.values()) {
            n += statusId.equals(c.ref) ? 1 : 0;
        }
        return n;
    }

    static UserShow user(Account a) throws IOException {
        int statuses = 0, favourites = 0;
        for (Item p : posts.values()) {
            statuses += p.uid.equals(a.id) ? 1 : 0;
        }
        for (String f : favs) {
            favourites += f.startsWith(a.id + ":") ? 1 : 0;
        }
        return new UserShow(a.id, a.name, ImageHost.url(a.id + "/50/" + a.avatar), a.url, a.gender, a.location,
                a.description, statuses, favourites, follow(a, false).size(), follow(a, true).size());
    }

    static Status status(Item p, Account viewer) throws IOException {
        Item rt = p.ref == null ? null : posts.get(p.ref);
        return new Status(p.id, p.date, p.text, p.source, pic("thumbnail", p.thumb), pic("bmiddle", p.bmiddle),
                pic("large", p.orig), user(accounts.get(p.uid)), rt == null ? null : status(rt, viewer),
                favs.contains(viewer.id + ":" + p.id), reposts(p.id), commentCount(p.id));
    }

    private static String pic(String size, String file) throws IOException {
        return empty(file) ? null : ImageHost.url(size + "/" + file);
    }

    /** The answered comment is given without its own answered comment. */
    static CommentOpen comment(Item c, Account viewer, boolean withReply) throws IOException {
        Item r = withReply && c.reply != null ? comments.get(c.reply) : null;
        return new CommentOpen(c.id, c.date, c.text, c.source, user(accounts.get(c.uid)),
                status(posts.get(c.ref), viewer), r == null ? null : comment(r, viewer, false));
    }

    static MessageOpen message(Item m) throws IOException {
        return new MessageOpen(m.id, m.date, m.text, user(accounts.get(m.uid)));
    }

    private static void load(List<String> lines) {
        seeding = true;
        seedClock = System.currentTimeMillis() - 60000L * lines.size();
        Map<String, String> keys = new HashMap<>();
        int n = 0;
        for (String line : lines) {
            n++;
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String kind = line.split("\\|", 2)[0].trim();
            int size = kind.equals("follow") ? 3 : kind.equals("message") ? 4 : 8;
            String[] f = Arrays.copyOf(line.split("\\|", size), size);
            for (int i = 0; i < size; i++) {
                f[i] = f[i] == null || f[i].trim().length() == 0 ? null : f[i].trim();
            }
            try {
                if (kind.equals("account")) {
                    Account a = open(must(f[1], "no name"), must(f[2], "no password"));
                    a.gender = f[3] == null ? "n" : f[3];
                    a.location = f[4];
                    a.description = f[5];
                    a.url = f[6];
                    a.avatar = f[7] == null ? a.avatar : f[7];
                } else if (kind.equals("follow")) {
                    follows.add(named(f[1]).id + ">" + named(f[2]).id);
                } else if (kind.equals("status")) {
                    Item p = add(posts, named(f[2]), f[7] == null ? "" : f[7]);
                    p.thumb = f[3];
                    p.bmiddle = f[4];
                    p.orig = f[5];
                    p.ref = f[6] == null ? null : must(keys.get(f[6]), "unknown status key " + f[6]);
                    keys.put(must(f[1], "no key"), p.id);
                } else if (kind.equals("message")) {
                    add(messages, named(f[1]), f[3] == null ? "" : f[3]).ref = named(f[2]).id;
                } else {
                    throw new WeiboOpenAPIException("unknown record " + kind);
                }
            } catch (WeiboOpenAPIException e) {
                throw new IllegalStateException("seed line " + n + " (" + line + "): " + e.getMessage(), e);
            }
        }
        seeding = false;
    }
}
