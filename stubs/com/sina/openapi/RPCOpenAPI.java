// Stand-in for the service maker's Open API client (no registry serves it): the calls of the
// service, made as the account whose token the client holds.
package com.sina.openapi;

import com.sina.openapi.Service.Account;
import com.sina.openapi.Service.Item;
import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.CountsResults;
import com.sina.openapi.entity.MessageOpen;
import com.sina.openapi.entity.Relationship;
import com.sina.openapi.entity.Status;
import com.sina.openapi.entity.UserShow;
import com.sina.openapi.net.OAuthHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import static com.sina.openapi.Service.*;

/**
 * Timelines are newest first, with since < id <= max (an empty bound is none). User lists take
 * cursor -1 for the first page and an offset after that.
 */
public class RPCOpenAPI {

    private final OAuthHttpClient client;

    public RPCOpenAPI(OAuthHttpClient client) {
        this.client = client;
    }

    /** The signed-in account; the caller holds the Service lock. */
    private Account me() throws WeiboOpenAPIException {
        return Service.me(client.getToken(), client.getTokenSecret());
    }

    private static Status[] statuses(Account viewer, List<Item> items) throws IOException {
        Status[] r = new Status[items.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = status(items.get(i), viewer);
        }
        return r;
    }

    private static CommentOpen[] comments(Account viewer, List<Item> items) throws IOException {
        CommentOpen[] r = new CommentOpen[items.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = comment(items.get(i), viewer, true);
        }
        return r;
    }

    private static UserPage users(List<Account> accounts, int cursor, int count) throws IOException {
        List<Account> l = slice(accounts, cursor, count);
        UserShow[] r = new UserShow[l.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = user(l.get(i));
        }
        return new UserPage(r);
    }

    private static String text(String text) throws WeiboOpenAPIException {
        if (text == null || text.trim().length() == 0) {
            throw new WeiboOpenAPIException("内容不能为空");
        }
        return text;
    }

    /** The signed-in account's and followed accounts' statuses. */
    public Status[] getFriendsTimeline(String since, String max, int count, int page) throws IOException {
        synchronized (Service.class) {
            final Account me = me();
            Predicate<Item> keep = p -> p.uid.equals(me.id) || follows(me.id, p.uid);
            return statuses(me, pick(posts, since, max, count, page, keep));
        }
    }

    /** Statuses whose text holds @ and the signed-in screen name. */
    public Status[] getMentionsTimeline(String since, String max, int count, int page) throws IOException {
        synchronized (Service.class) {
            final Account me = me();
            return statuses(me, pick(posts, since, max, count, page, p -> p.text.contains("@" + me.name)));
        }
    }

    /** One account's statuses; an empty uid means the signed-in account. */
    public Status[] getUserTimeline(String uid, String since, String max, int count, int page) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            final Account a = find(me, null, uid);
            return statuses(me, pick(posts, since, max, count, page, p -> p.uid.equals(a.id)));
        }
    }

    /** Own favourites, 20 a page. */
    public Status[] getFavoriteStatuseList(int page) throws IOException {
        synchronized (Service.class) {
            final Account me = me();
            return statuses(me, pick(posts, null, null, 20, page, p -> favs.contains(me.id + ":" + p.id)));
        }
    }

    /** Counts of the known statuses among ids, in the order asked. */
    public CountsResults[] getFsCsCountsOfStatuses(String[] ids) throws IOException {
        synchronized (Service.class) {
            me();
            List<CountsResults> r = new ArrayList<>();
            for (String id : ids) {
                if (posts.containsKey(id)) {
                    r.add(new CountsResults(id, commentCount(id), reposts(id)));
                }
            }
            return r.toArray(new CountsResults[0]);
        }
    }

    /** Followers of the account of id, uid or screenName (all empty: the signed-in one). */
    public UserPage getFansOfUser(String id, String uid, String screenName, int cursor, int count)
            throws IOException {
        synchronized (Service.class) {
            return users(follow(find(me(), screenName, id, uid), true), cursor, count);
        }
    }

    /** Accounts followed by the account of id, uid or screenName (all empty: the signed-in one). */
    public UserPage getFriendsOfUser(String id, String uid, String screenName, int cursor, int count)
            throws IOException {
        synchronized (Service.class) {
            return users(follow(find(me(), screenName, id, uid), false), cursor, count);
        }
    }

    /** Accounts the signed-in one has private messages with, latest conversation first. */
    public UserPage getMessageInteractionUserList(int count, int cursor) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Set<Account> l = new LinkedHashSet<>();
            for (Item m : messages.descendingMap().values()) {
                if (m.uid.equals(me.id) || m.ref.equals(me.id)) {
                    l.add(accounts.get(m.uid.equals(me.id) ? m.ref : m.uid));
                }
            }
            return users(new ArrayList<>(l), cursor, count);
        }
    }

    public UserShow verifyAccountCredentials() throws IOException {
        synchronized (Service.class) {
            return user(me());
        }
    }

    public UserShow showOneUserUsingScreenName(String name) throws IOException {
        synchronized (Service.class) {
            me();
            return user(named(name));
        }
    }

    /** Comments on own statuses and replies to own comments. */
    public CommentOpen[] getCommentToMe(String since, String max, int count, int page) throws IOException {
        synchronized (Service.class) {
            final Account me = me();
            Predicate<Item> keep = c -> posts.get(c.ref).uid.equals(me.id)
                    || (c.reply != null && comments.containsKey(c.reply) && comments.get(c.reply).uid.equals(me.id));
            return comments(me, pick(comments, since, max, count, page, keep));
        }
    }

    public CommentOpen[] getCommentsOfTheStatus(String id, int count, int page) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            final String statusId = post(id).id;
            return comments(me, pick(comments, null, null, count, page, c -> c.ref.equals(statusId)));
        }
    }

    /** Private messages between the signed-in account and uid, newest first. */
    public MessageOpen[] getConversationWithSomebody(String uid, int page, int count, String since, String max)
            throws IOException {
        synchronized (Service.class) {
            final Account me = me();
            final Account other = find(me, null, uid);
            List<Item> l = pick(messages, since, max, count, page, m -> m.uid.equals(me.id) && m.ref.equals(other.id)
                    || m.uid.equals(other.id) && m.ref.equals(me.id));
            MessageOpen[] r = new MessageOpen[l.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = message(l.get(i));
            }
            return r;
        }
    }

    public Status updateStatus(String text) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            return status(add(posts, me, text(text)), me);
        }
    }

    /** Reposts status id; isComment other than 0 also comments it with the same text. */
    public Status repostStatus(String id, String text, int isComment) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Item target = post(id);
            Item p = add(posts, me, text == null ? "" : text);
            p.ref = target.id;
            if (isComment != 0) {
                add(comments, me, p.text).ref = target.id;
            }
            return status(p, me);
        }
    }

    /**
     * Comments status id, as a reply to comment replyId when that is given; isRepost 1 also
     * reposts the status with the same text. The two middle numbers are not used.
     */
    public CommentOpen commentStatus(String id, String text, String replyId, int unused1, int unused2, int isRepost)
            throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Item target = post(id);
            Item reply = empty(replyId) ? null : must(comments.get(replyId), "评论不存在");
            Item c = add(comments, me, text(text));
            c.ref = target.id;
            c.reply = reply == null ? null : reply.id;
            if (isRepost == 1) {
                add(posts, me, text).ref = target.id;
            }
            return comment(c, me, true);
        }
    }

    public MessageOpen sendNewMessageUsingScreenName(String name, String text) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Account to = named(name);
            Item m = add(messages, me, text(text));
            m.ref = to.id;
            return message(m);
        }
    }

    /** Deletes a message the signed-in account sent or received. */
    public MessageOpen destroyMessage(String id) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Item m = messages.get(id);
            if (m == null || !m.uid.equals(me.id) && !m.ref.equals(me.id)) {
                throw new WeiboOpenAPIException("私信不存在");
            }
            messages.remove(id);
            return message(m);
        }
    }

    /** An empty source means the signed-in account. */
    public Relationship showFriendshipBetween(String sourceId, String sourceName, String targetId,
            String targetName) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Account s = find(me, sourceName, sourceId);
            Account t = find(me, targetName, targetId);
            return new Relationship(s.id, t.id, follows(s.id, t.id), follows(t.id, s.id));
        }
    }

    /** Follows the account of id, uid or name; returns that account. */
    public UserShow beFriendWithSomebody(String id, String uid, String name) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Account t = find(me, name, id, uid);
            if (t == me) {
                throw new WeiboOpenAPIException("不能关注自己");
            }
            follows.add(me.id + ">" + t.id);
            return user(t);
        }
    }

    /** Stops following the account of id, uid or name; returns that account. */
    public UserShow cancelFriendshipWithSomebody(String id, String uid, String name) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Account t = find(me, name, id, uid);
            follows.remove(me.id + ">" + t.id);
            return user(t);
        }
    }

    public Status createFavorateStatus(String id) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Item p = post(id);
            favs.add(me.id + ":" + p.id);
            return status(p, me);
        }
    }

    public Status destroyFavoriteStatus(String id) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Item p = post(id);
            favs.remove(me.id + ":" + p.id);
            return status(p, me);
        }
    }

    /** Deletes a comment the signed-in account wrote or that is on one of its statuses. */
    public CommentOpen destroyMyCommentOfOneStatus(String id) throws IOException {
        synchronized (Service.class) {
            Account me = me();
            Item c = must(comments.get(id), "评论不存在");
            if (!c.uid.equals(me.id) && !posts.get(c.ref).uid.equals(me.id)) {
                throw new WeiboOpenAPIException("不能删除别人的评论");
            }
            CommentOpen r = comment(c, me, true);
            comments.remove(id);
            return r;
        }
    }

    /** A page of accounts. */
    public static class UserPage {

        private final UserShow[] users;

        UserPage(UserShow[] users) {
            this.users = users;
        }

        public UserShow[] getUsers() {
            return users;
        }
    }
}
