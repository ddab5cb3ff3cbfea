/*
 * Tests the main screen: its tabs, the home, @-me and comment timelines, the status detail with
 * its links and comment pages, deleting comments, and the option menu and colour keys. Statuses
 * are posted through per-user API clients, and a row's text is read by building the adapter's view
 * for that position. Lists load 20 items a page plus one trailing row that loads the next page
 * when clicked. That is why counts such as 21 (one full page) and 22 (after one more item) recur.
 * Editors opened by a key are driven by send, and toasts are read with toastAfter, counting from
 * the number of toasts already shown.
 */
package com.sina.weibotv.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.openapi.RPCOpenAPI;
import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.Status;
import com.sina.openapi.entity.UserShow;
import com.sina.weibotv.Host;
import com.sina.weibotv.R;
import com.sina.weibotv.WeiboUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Comparator;

/** Issue 7: main screen tabs, timelines, status detail, comments, option menu and colour keys. */
public class TimelineTest extends Host {

    private static final int RED = KeyEvent.KEYCODE_PROG_RED, GREEN = KeyEvent.KEYCODE_PROG_GREEN,
            YELLOW = KeyEvent.KEYCODE_PROG_YELLOW, BLUE = KeyEvent.KEYCODE_PROG_BLUE, MENU = KeyEvent.KEYCODE_MENU;

    @Test
    public void tabsSwitchTheContentAreaStartingOnHome() throws Exception {
        ActivityMain main = login("t1alice", "pw");
        assertTrue(content(main) instanceof FragmentFriendTimeline);
        int[] radios = { R.id.at_radio, R.id.comment_radio, R.id.message_radio, R.id.profile_radio, R.id.index_radio };
        Class<?>[] shown = { FragmentAtMeTimeline.class, FragmentMyCommentTimeline.class,
                FragmentMessageInteractionUser.class, FragmentMySelfInformation.class, FragmentFriendTimeline.class };
        for (int i = 0; i < radios.length; i++) {
            main.findViewById(radios[i]).performClick();
            Class<?> expected = shown[i];
            // Each tab must both put its fragment class in the content area and have it resumed.
            until(() -> expected.isInstance(content(main)) && content(main).isResumed());
        }
    }

    @Test
    public void homeShowsOwnAndFollowedStatusesNewestFirstRefreshesAndLoadsMore() throws Exception {
        RPCOpenAPI bob = client("t2bob", "pw"), carol = client("t2carol", "pw");
        client("t2alice", "pw").beFriendWithSomebody(null, null, "t2bob"); // as a seed line: t2alice follows t2bob
        // Bob's 20 old statuses and the repost make 21, one more than a page. The first load
        // therefore shows 20 rows plus the "更多" row.
        for (int i = 1; i <= 20; i++) {
            bob.updateStatus("old " + i);
        }
        Status rt = bob.repostStatus(carol.updateStatus("carol says #t#").getId(), "look @t2carol http://example.com/a", 0);
        // Carol comments once on the repost and reposts it once, which gives the "1\n1\n" counts
        // of row 0.
        carol.commentStatus(rt.getId(), "nice", null, 0, 0, 0);
        carol.repostStatus(rt.getId(), "again", 0);
        ActivityMain main = login("t2alice", "pw");
        ListView list = list(main, R.id.content);
        until(() -> list.getAdapter().getCount() == 21);
        View row = row(list, 0);
        assertEquals("t2bob   look @t2carol http://example.com/a\n@t2carol: carol says #t#\n"
                + WeiboUtils.formatDate(main, rt.getCreated_at()) + " 来自电视客户端\n1\n1\n", texts(row));
        // Content1 colours the name, the mention and the link. Content2, the reposted text,
        // colours the mention and the topic.
        assertEquals("t2bob|@t2carol|http://example.com/a|", coloured(row, R.id.content1));
        assertEquals("@t2carol|#t#|", coloured(row, R.id.content2));
        // Newest first: the repost, then old 20 down to old 2 fill rows 0..19, and old 1 waits for
        // the next page.
        assertTrue(texts(row(list, 19)).startsWith("t2bob   old 2\n"));
        assertEquals("更多\n", texts(row(list, 20)));
        carol.commentStatus(rt.getId(), "more", null, 0, 0, 0);
        shadowOf(list).performItemClick(0); // two counts answers pending at once, each for its own status
        shadowOf(list).performItemClick(1);
        // After Carol's second comment, opening the details refreshes the counts, and row 0's last
        // count reads 2.
        until(() -> texts(row(list, 0)).endsWith("\n1\n2\n"));
        // The detail screens those clicks started are cleared, so they stay out of the next
        // started-activity checks.
        shadowOf(main).clearNextStartedActivities();

        shadowOf(list).performItemClick(20);
        ((AbstractStatusListFragment) content(main)).onSuccess(AbstractStatusListFragment.GET_IMAGE_ASYNC_ID, null);
        assertTrue(texts(row(list, 20)).contains("最后更新")); // an avatar arriving keeps the loading row
        until(() -> list.getAdapter().getCount() == 22);
        // Old 1 then takes row 20, and the more row moves to 21.
        assertTrue(texts(row(list, 20)).startsWith("t2bob   old 1\n"));

        int shown = ShadowToast.shownToastCount();
        key(main, RED);
        // A refresh with nothing new shows the "no new statuses" toast.
        assertEquals("没有新微博", toastAfter(shown));
        key(main, GREEN);
        send(main, "mine");
        shown = ShadowToast.shownToastCount();
        key(main, RED);
        assertEquals("有1条新微博", toastAfter(shown));
        // The one new status is added at the top: 22 + 1 = 23.
        assertEquals(23, list.getAdapter().getCount());
        assertTrue(texts(row(list, 0)).startsWith("t2alice   mine\n"));
        assertTrue(texts(row(list, 1)).startsWith("t2bob   look"));
    }

    @Test
    public void atMeShowsMentionsWithRefreshAndMore() throws Exception {
        RPCOpenAPI bob = client("t3bob", "pw");
        // 21 mentions plus one status without a mention. Only the mentions count, so a page of 20
        // plus the more row makes 21.
        for (int i = 1; i <= 21; i++) {
            bob.updateStatus("@t3alice n" + i);
        }
        bob.updateStatus("no mention");
        ActivityMain main = login("t3alice", "pw");
        ListView list = tab(main, R.id.at_radio);
        until(() -> list.getAdapter().getCount() == 21);
        assertTrue(texts(row(list, 0)).startsWith("t3bob   @t3alice n21\n"));
        assertEquals("t3bob|@t3alice|", coloured(row(list, 0), R.id.content1));
        shadowOf(list).performItemClick(20);
        until(() -> list.getAdapter().getCount() == 22);
        assertTrue(texts(row(list, 20)).startsWith("t3bob   @t3alice n1\n"));
        bob.updateStatus("@t3alice newest");
        key(main, RED);
        until(() -> list.getAdapter().getCount() == 23);
        assertTrue(texts(row(list, 0)).startsWith("t3bob   @t3alice newest\n"));
    }

    @Test
    public void commentsTimelineOpensStatusRepliesShowsProfileAndDeletes() throws Exception {
        RPCOpenAPI carol = client("t4carol", "pw");
        ActivityMain main = login("t4alice", "pw");
        key(main, GREEN);
        // Alice posts the mention from her own editor, and Carol picks it from her mentions
        // timeline to comment on.
        send(main, "hi @t4carol");
        Status mine = carol.getMentionsTimeline(null, null, 0, 1)[0];
        CommentOpen nice = carol.commentStatus(mine.getId(), "nice", null, 0, 0, 0);
        ListView list = tab(main, R.id.comment_radio);
        until(() -> list.getAdapter().getCount() == 2);
        // A comment row shows the commenter, the text and what it answers, here Alice's status.
        assertEquals("t4carol   nice\n回复@t4alice的微博：hi @t4carol\n"
                + WeiboUtils.formatDate(main, nice.getCreated_at()) + " 来自电视客户端\n", texts(row(list, 0)));

        // Yellow replies to the selected row, Carol's "nice". The service records Alice's "thanks"
        // as a reply to that comment.
        key(main, YELLOW);
        send(main, "thanks");
        CommentOpen thanks = carol.getCommentsOfTheStatus(mine.getId(), 20, 1)[0];
        assertEquals(nice, thanks.getReply_comment());
        carol.commentStatus(mine.getId(), "welcome", thanks.getId(), 0, 0, 0);
        key(main, RED);
        // Four rows: welcome, thanks, nice and the more row.
        until(() -> list.getAdapter().getCount() == 4);
        assertTrue(texts(row(list, 0)).startsWith("t4carol   welcome\n回复@t4alice的评论：thanks\n"));
        assertTrue(texts(row(list, 2)).startsWith("t4carol   nice\n"));

        key(main, GREEN);
        // Green opens the original status of the selected comment.
        assertTrue(texts(next(main).findViewById(R.id.right)).startsWith("t4alice\nhi @t4carol\n"));
        key(main, MENU);
        // Option 4 opens the commenter's profile.
        chooseOption(main, 4);
        Activity profile = next(main);
        assertTrue(profile.getFragmentManager().findFragmentById(R.id.right) instanceof FragmentOthersInformation);
        assertTrue(texts(profile.findViewById(R.id.right)).startsWith("t4carol\n"));

        int shown = ShadowToast.shownToastCount();
        // Blue deletes the selected comment, leaving three rows here and two comments on the
        // service.
        key(main, BLUE);
        assertEquals("评论已删除", toastAfter(shown));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(2, carol.getCommentsOfTheStatus(mine.getId(), 20, 1).length);
    }

    @Test
    public void deleteWaitsForTheAnswerThroughACollectionAndKeepsARefusedComment() throws Exception {
        RPCOpenAPI carol = client("t7carol", "pw");
        ActivityMain main = login("t7alice", "pw");
        key(main, GREEN);
        send(main, "hi @t7carol");
        CommentOpen gone = carol.commentStatus(carol.getMentionsTimeline(null, null, 0, 1)[0].getId(), "oops", null, 0, 0, 0);
        ListView list = tab(main, R.id.comment_radio);
        until(() -> list.getAdapter().getCount() == 2);
        // The comment is gone on the service before the delete key is pressed, so the service
        // refuses the delete.
        carol.destroyMyCommentOfOneStatus(gone.getId());
        int shown = ShadowToast.shownToastCount();
        key(main, BLUE);
        until(() -> { // a collection while the delete is pending must not lose its answer
            System.gc();
            return ShadowToast.shownToastCount() > shown;
        });
        assertEquals("评论不存在", toastAfter(shown));
        // The refused comment stays, and both rows remain.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land") // a TV screen, wide enough for the detail's text
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so a touch finds its character
    public void detailLinksCountsProfileCommentPagesAndRepost() throws Exception {
        RPCOpenAPI bob = client("t5bob", "pw"), carol = client("t5carol", "pw");
        // Bob's repost mentions t5alice and t5carol and has a link, so the detail text holds three
        // clickable spans. The 21 comments and one repost give the counts "21条" and "1条".
        Status st = bob.repostStatus(carol.updateStatus("orig").getId(), "hi @t5alice and @t5carol http://example.com/a", 0);
        for (int i = 1; i <= 21; i++) {
            carol.commentStatus(st.getId(), "c" + i, null, 0, 0, 0);
        }
        carol.repostStatus(st.getId(), "rt", 0);
        ActivityMain main = login("t5alice", "pw");
        ListView list = tab(main, R.id.at_radio);
        until(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(0);
        Activity detail = next(main);
        TextView comments = (TextView) detail.findViewById(R.id.cmt_num);
        // The counts arrive after the page opens, so the test waits for the comment count.
        until(() -> comments.getText().length() > 0);
        assertEquals("t5bob\nhi @t5alice and @t5carol http://example.com/a\n@t5carol: orig\n"
                + WeiboUtils.formatDate(main, st.getCreated_at()) + " 来自电视客户端\n评论\n21条\n转发\n1条\n",
                texts(detail.findViewById(R.id.right)));

        TextView text = (TextView) detail.findViewById(R.id.original_part_txt);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(3, spans.length);
        // The second span is expected to be the @t5carol mention, whose tap opens that user's
        // profile.
        tap(text, spanned.getSpanStart(spans[1]));
        until(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals("t5carol", ((UserShow) shadowOf(detail).getNextStartedActivity().getSerializableExtra("data")).getName());
        // The third span is the link, which opens an ACTION_VIEW intent for the URL.
        tap(text, spanned.getSpanStart(spans[2]));
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/a", view.getDataString());
        // The header opens the author's profile, and the right button opens the reposter with this
        // status as data.
        detail.findViewById(R.id.detail_top).performClick();
        assertEquals("t5bob", ((UserShow) shadowOf(detail).getNextStartedActivity().getSerializableExtra("data")).getName());
        detail.findViewById(R.id.right_button).performClick();
        Intent repost = shadowOf(detail).getNextStartedActivity();
        assertEquals(FragmentWeiboReposter.class.getName(), repost.getStringExtra("fragment_classname"));
        assertEquals(st, repost.getSerializableExtra("data"));

        // The left button opens the comment pages: 20 comments plus the more row.
        detail.findViewById(R.id.left_button).performClick();
        Activity page = next(detail);
        assertTrue(page.getFragmentManager().findFragmentById(R.id.right) instanceof FragmentStatusCommentList);
        ListView pages = list(page, R.id.right);
        until(() -> pages.getAdapter().getCount() == 21);
        assertTrue(texts(row(pages, 0)).startsWith("t5carol   c21\n"));
        shadowOf(pages).performItemClick(20);
        ((AbstractCommentListFragment) page.getFragmentManager().findFragmentById(R.id.right))
                .onSuccess(AbstractCommentListFragment.GET_IMAGE_ASYNC_ID, null);
        assertTrue(texts(row(pages, 20)).contains("最后更新"));
        until(() -> pages.getAdapter().getCount() == 22);
        assertTrue(texts(row(pages, 20)).startsWith("t5carol   c1\n"));
        carol.commentStatus(st.getId(), "c22", null, 0, 0, 0);
        key(page, RED);
        // A refresh goes back to a single first page, so the count falls from 22 to 21 with c22 on
        // top.
        until(() -> pages.getAdapter().getCount() == 21);
        assertTrue(texts(row(pages, 0)).startsWith("t5carol   c22\n"));
    }

    @Test
    public void menuAndColourKeysReachTheShownScreenWhoseLabelsTheBarShows() throws Exception {
        ActivityMain main = login("t6alice", "pw");
        View bar = main.findViewById(R.id.__system_bar__);
        until(() -> texts(bar).equals("刷新\n发微博\n评论\n转发\n返回\n菜单\n"));
        key(main, MENU);
        // The menu is started for a result, with the option labels passed as the "data" extra.
        assertArrayEquals(new String[] { "刷新", "发微博", "评论", "转发", "收藏", "提示音", "意见反馈", "清除图片缓存", "注销用户",
                "关于", "退出" }, shadowOf(main).peekNextStartedActivityForResult().intent.getCharSequenceArrayExtra("data"));
        int shown = ShadowToast.shownToastCount();
        // Option 0 refreshes like the red key.
        chooseOption(main, 0);
        assertEquals("没有新微博", toastAfter(shown));

        tab(main, R.id.comment_radio);
        // The comments tab shows its own labels, and red there reports "no new data" rather than
        // "no new statuses".
        until(() -> texts(bar).equals("刷新\n查看原微博\n回复评论\n删除评论\n返回\n菜单\n"));
        shown = ShadowToast.shownToastCount();
        key(main, RED);
        assertEquals("没有新数据", toastAfter(shown));
    }

    private static ListView list(Activity screen, int id) {
        // The fragment's view holds the standard android.R.id.list.
        return (ListView) screen.getFragmentManager().findFragmentById(id).getView().findViewById(android.R.id.list);
    }

    /** Clicks a main tab and returns the list it shows. */
    private static ListView tab(ActivityMain main, int radio) {
        Fragment before = content(main);
        main.findViewById(radio).performClick();
        // Waits until the clicked tab has replaced the previous fragment and resumed it, so the
        // list returned is the new one.
        until(() -> content(main) != before && content(main).isResumed());
        return list(main, R.id.content);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so rows beyond the screen can be
        // read too.
        return list.getAdapter().getView(position, null, list);
    }

    /** The coloured parts of a row's text, in order. */
    private static String coloured(View row, int id) {
        Spanned text = (Spanned) ((TextView) row.findViewById(id)).getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // The spans are sorted by start, so the parts read left to right whatever order getSpans
        // returns them in.
        Arrays.sort(spans, Comparator.comparingInt(text::getSpanStart));
        StringBuilder parts = new StringBuilder();
        for (ForegroundColorSpan span : spans) {
            parts.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append('|');
        }
        return parts.toString();
    }

    /** The text of the first toast after the shown ones, once it shows. */
    private static String toastAfter(int shown) {
        until(() -> ShadowToast.shownToastCount() > shown);
        // The toast uses a custom view whose text sits in R.id.content.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.content)).getText().toString();
    }

    /**
     * Opens the editor the screen asked for, types text, sends it with the red key and, once it
     * finishes, closes it as the system would.
     */
    private static void send(Activity screen, String text) {
        // The editor was started plainly, so it is built from the started intent to be driven
        // here.
        Intent asked = shadowOf(screen).getNextStartedActivity();
        ActivityController<ActivityAddAnimation> editor = Robolectric.buildActivity(ActivityAddAnimation.class, asked)
                .setup();
        ((EditText) editor.get().findViewById(R.id.editor)).setText(text);
        key(editor.get(), RED);
        until(editor.get()::isFinishing);
        editor.pause().stop();
    }

    /** Touches the text view on the character at offset, as a finger would (through its movement method). */
    private static void tap(TextView text, int offset) {
        Layout layout = text.getLayout();
        // getPrimaryHorizontal(offset + 1) is the right edge of the character, and 1 px less lands
        // inside it. Adding the padding turns layout coordinates into view coordinates.
        float x = layout.getPrimaryHorizontal(offset + 1) + text.getTotalPaddingLeft() - 1;
        // 1 px above the baseline of the character's line, inside its glyph.
        float y = layout.getLineBaseline(layout.getLineForOffset(offset)) + text.getTotalPaddingTop() - 1;
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
