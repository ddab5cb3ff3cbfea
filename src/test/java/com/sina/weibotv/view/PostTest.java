/*
 * Drives the post, comment, reply, repost, favourite, delete-comment and @Ta flows end to end
 * through Robolectric by pressing the TV colour keys on real screens, then checks both the screens
 * and the service as seen through a separate API client. Each test uses accounts with their own
 * name prefix, so each test has its own set of users and statuses. Screens started plainly are
 * taken with next. Screens started for a result are built by hand from the asked intent, and their
 * result code and intent are handed back with receiveResult. The onRow, openRow and list helpers
 * share one pattern: switch a main tab, idle the main looper, then wait until the list holds more
 * than its single trailing row.
 */
package com.sina.weibotv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.openapi.RPCOpenAPI;
import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.Status;
import com.sina.weibotv.Host;
import com.sina.weibotv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 8: post, comment and reply, repost, favourites, delete a comment, @Ta. */
public class PostTest extends Host {

    @Test
    public void newStatusFromHomeIsSentAndShownOnHome() throws Exception {
        ActivityMain main = login("post_alice", "pw");
        // On the home screen the green key opens the new-status sender.
        key(main, KeyEvent.KEYCODE_PROG_GREEN);
        Activity sender = next(main);
        TextView nick = (TextView) sender.findViewById(R.id.nick_name);
        ImageView portrait = (ImageView) sender.findViewById(R.id.portrait);
        // The portrait counts as loaded once its drawable no longer shares the placeholder's
        // constant state. Comparing drawable objects would not work, since each getDrawable call
        // on resources returns a fresh instance.
        Drawable.ConstantState placeholder = sender.getDrawable(R.drawable.ic_user_null).getConstantState();
        // Nick and portrait both fill in later, so the test waits for both before it types.
        until(() -> "post_alice:".contentEquals(nick.getText())
                && portrait.getDrawable().getConstantState() != placeholder);
        EditText editor = (EditText) sender.findViewById(R.id.editor);

        // Red on an empty editor sends nothing and only shows the empty-content toast.
        key(sender, KeyEvent.KEYCODE_PROG_RED);
        assertEquals("微博内容不能为空", toast());

        editor.setText("ab");
        // The caret sits between 'a' and 'b' (offset 1). Green inserts "@要选择的人 " there and selects
        // the five-character name, giving "a" + "@要选择的人 " + "b".
        editor.setSelection(1);
        key(sender, KeyEvent.KEYCODE_PROG_GREEN);
        assertEquals("a@要选择的人 b", editor.getText().toString());
        assertEquals("要选择的人", editor.getText().subSequence(editor.getSelectionStart(), editor.getSelectionEnd()).toString());
        // With the caret at offset 0, blue puts the topic placeholder in front of everything.
        editor.setSelection(0);
        key(sender, KeyEvent.KEYCODE_PROG_BLUE);
        assertEquals("#要插入的话题#a@要选择的人 b", editor.getText().toString());

        key(sender, KeyEvent.KEYCODE_PROG_YELLOW);
        // Yellow starts the emotion picker for a result. The picker is built from that same
        // intent, item 1 is clicked, and the picker's result is delivered back to the sender,
        // which adds "[围观]" at the end.
        IntentForResult asked = shadowOf(sender).getNextStartedActivityForResult();
        ActivityEmotion emotion = Robolectric.buildActivity(ActivityEmotion.class, asked.intent).setup().get();
        shadowOf((GridView) emotion.findViewById(R.id.emotions)).performItemClick(1);
        shadowOf(sender).receiveResult(asked.intent, shadowOf(emotion).getResultCode(),
                shadowOf(emotion).getResultIntent());
        String text = "#要插入的话题#a@要选择的人 b[围观]";
        assertEquals(text, editor.getText().toString());
        // The counter shows what is left of 140. "#要插入的话题#" is 8 chars, "a" 1, "@要选择的人 " 7, "b" 1
        // and "[围观]" 4, so 21 are used and it shows 119.
        assertEquals("" + (140 - text.length()), text(sender, R.id.txt_num));

        key(sender, KeyEvent.KEYCODE_PROG_RED);
        // A successful send finishes the sender.
        until(sender::isFinishing);
        assertEquals("发送成功", toast());
        // The service lists the user's timeline newest first, so index 0 is the status just sent.
        assertEquals(text, client("post_alice", "pw").getUserTimeline("", "", "", 20, 1)[0].getText());
        // Red on home refreshes it, and the application's friend timeline fills with the new
        // status.
        key(main, KeyEvent.KEYCODE_PROG_RED);
        until(() -> !weibo().getFriendTimeline().isEmpty());
        assertEquals(text, weibo().getFriendTimeline().get(0).getText());
    }

    @Test
    public void editorRefusesAtAndTopicPast133AndAsksBeforeLeavingText() throws Exception {
        ActivityMain main = login("rule_alice", "pw");
        key(main, KeyEvent.KEYCODE_PROG_GREEN);
        Activity sender = next(main);
        EditText editor = (EditText) sender.findViewById(R.id.editor);
        // new char[134] is all '\0', so the replace yields 134 'x'. Adding "@要选择的人 " (7 chars)
        // would make 141 and adding the topic (8 chars) would make 142, so both are refused with a
        // toast.
        String full = new String(new char[134]).replace('\0', 'x');
        editor.setText(full);
        key(sender, KeyEvent.KEYCODE_PROG_GREEN);
        assertEquals("无法@Ta,否则超过140字", toast());
        key(sender, KeyEvent.KEYCODE_PROG_BLUE);
        assertEquals("无法插入话题,否则超过140字", toast());
        // A refused insertion leaves the text as it was.
        assertEquals(full, editor.getText().toString());
        // With 133 chars and the caret at the end, 133 + 7 = 140 is exactly the limit, so the
        // mention goes in and the counter drops to 0.
        editor.setText(full.substring(1));
        editor.setSelection(133);
        key(sender, KeyEvent.KEYCODE_PROG_GREEN);
        assertEquals(full.substring(1) + "@要选择的人 ", editor.getText().toString());
        assertEquals("0", text(sender, R.id.txt_num));

        // Back with text in the editor does not finish; it opens a confirm dialog instead.
        sender.onBackPressed();
        assertFalse(sender.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the main-thread work queued by the click run before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sender.isFinishing());
    }

    @Test
    public void commentWithRepostThenReplyToComment() throws Exception {
        // Bob's status mentions cr_alice, so it shows in her @ tab.
        RPCOpenAPI bob = client("cr_bob", "pw");
        Status status = bob.updateStatus("hello @cr_alice");
        ActivityMain main = login("cr_alice", "pw");
        // Yellow on the first @ row opens the comment screen. Its header shows the author and the
        // text separated by three spaces.
        Activity comment = onRow(main, R.id.at_radio, KeyEvent.KEYCODE_PROG_YELLOW);
        assertEquals("cr_bob   hello @cr_alice", text(comment, R.id.weibo_content));
        ((EditText) comment.findViewById(R.id.editor)).setText("nice");
        ((CheckBox) comment.findViewById(R.id.check_box)).setChecked(true);
        key(comment, KeyEvent.KEYCODE_PROG_RED);
        until(comment::isFinishing);
        assertEquals("发送成功", toast());
        CommentOpen mine = bob.getCommentsOfTheStatus(status.getId(), 20, 1)[0];
        assertEquals("nice", mine.getText());
        // Alice's newest own status is the repost, found through the commenter's user id.
        Status repost = bob.getUserTimeline(mine.getUser().getId(), "", "", 20, 1)[0];
        assertEquals(status, repost.getRetweeted_status());

        // Bob answers Alice's comment by passing her comment id as the reply target, so the answer
        // reaches Alice's comments tab.
        CommentOpen answer = bob.commentStatus(status.getId(), "thanks", mine.getId(), 0, 0, 0);
        Activity reply = onRow(main, R.id.comment_radio, KeyEvent.KEYCODE_PROG_YELLOW);
        assertEquals("cr_bob   thanks", text(reply, R.id.weibo_content));
        ((EditText) reply.findViewById(R.id.editor)).setText("welcome");
        key(reply, KeyEvent.KEYCODE_PROG_RED);
        until(reply::isFinishing);
        CommentOpen last = bob.getCommentsOfTheStatus(status.getId(), 20, 1)[0];
        assertEquals("welcome", last.getText());
        // The sent comment's reply_comment is Bob's answer, so the reply was aimed at that comment
        // and not only at the status.
        assertEquals(answer, last.getReply_comment());
    }

    @Test
    public void repostOfRepostTargetsOriginalAndAlsoComments() throws Exception {
        Status original = client("rp_carol", "pw").updateStatus("original");
        // Bob reposts Carol's status and mentions rp_alice, so Alice sees a repost of a repost.
        client("rp_bob", "pw").repostStatus(original.getId(), "look @rp_alice", 0);
        ActivityMain main = login("rp_alice", "pw");
        Activity reposter = onRow(main, R.id.at_radio, KeyEvent.KEYCODE_PROG_BLUE);
        EditText editor = (EditText) reposter.findViewById(R.id.editor);
        // The editor is prefilled with the chain " //@author:text" of the repost it answers, while
        // the header shows Carol's original, the status that is actually reposted.
        assertEquals(" //@rp_bob:look @rp_alice", editor.getText().toString());
        assertEquals("rp_carol   original", text(reposter, R.id.weibo_content));
        // With the editor emptied, the service stores the default repost text. The ticked box also
        // posts that text as a comment on the original.
        editor.setText("");
        ((CheckBox) reposter.findViewById(R.id.check_box)).setChecked(true);
        key(reposter, KeyEvent.KEYCODE_PROG_RED);
        until(reposter::isFinishing);
        assertEquals("发送成功", toast());
        RPCOpenAPI alice = client("rp_alice", "pw");
        Status mine = alice.getUserTimeline("", "", "", 20, 1)[0];
        assertEquals("转发微博", mine.getText());
        assertEquals(original.getId(), mine.getRetweeted_status().getId());
        // The comment lands on the original's id, not on Bob's repost.
        CommentOpen comment = alice.getCommentsOfTheStatus(original.getId(), 20, 1)[0];
        assertEquals("转发微博", comment.getText());
        assertEquals("rp_alice", comment.getUser().getName());
    }

    @Test
    public void favouriteFromDetailThenUnfavouriteFromFavouritesList() throws Exception {
        Status status = client("fv_bob", "pw").updateStatus("keep @fv_alice");
        ActivityMain main = login("fv_alice", "pw");
        Activity detail = openRow(main, R.id.at_radio);
        // openRow clicks the first @ row to open its detail page; green there toggles the
        // favourite.
        key(detail, KeyEvent.KEYCODE_PROG_GREEN);
        until(() -> "收藏成功".equals(toast()));
        RPCOpenAPI alice = client("fv_alice", "pw");
        assertEquals(status, alice.getFavoriteStatuseList(1)[0]);

        main.findViewById(R.id.profile_radio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView favCount = (TextView) main.findViewById(R.id.fav_count);
        // The profile page's favourite counter reads 1 once it has loaded.
        until(() -> "1".contentEquals(favCount.getText()));
        main.findViewById(R.id.fav).performClick();
        // The favourites screen is started plainly, so it is built by hand from the started intent
        // to keep a controller for pause and resume.
        ActivityController<ActivityAddAnimation> favourites = Robolectric.buildActivity(
                ActivityAddAnimation.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView list = (ListView) favourites.get().findViewById(android.R.id.list);
        // The list holds the one favourite plus one extra trailing row, so the count is 2.
        until(() -> list.getCount() == 2);
        assertEquals(status, list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        IntentForResult asked = shadowOf(favourites.get()).getNextStartedActivityForResult();
        favourites.pause();
        detail = Robolectric.buildActivity(ActivityAddAnimation.class, asked.intent).setup().get();
        key(detail, KeyEvent.KEYCODE_PROG_GREEN);
        until(() -> "已取消收藏".equals(toast()));
        assertEquals(0, alice.getFavoriteStatuseList(1).length);
        // Back on the detail screen sets its result. That result is delivered to the favourites
        // screen before it resumes.
        detail.onBackPressed();
        shadowOf(favourites.get()).receiveResult(asked.intent, shadowOf(detail).getResultCode(),
                shadowOf(detail).getResultIntent());
        favourites.resume();
        // After the unfavourite, only the trailing row remains.
        until(() -> list.getCount() == 1);
    }

    @Test
    public void menuDeleteCommentRemovesItFromServiceAndList() throws Exception {
        Status status = client("dc_alice", "pw").updateStatus("mine");
        // Bob comments on Alice's status, so the comment shows in her comments tab.
        client("dc_bob", "pw").commentStatus(status.getId(), "rude", null, 0, 0, 0);
        ActivityMain main = login("dc_alice", "pw");
        // The menu key on the first comment row opens the option list, and option 3 is expected to
        // delete that comment.
        onRow(main, R.id.comment_radio, KeyEvent.KEYCODE_MENU);
        chooseOption(main, 3);
        // A count of 1 means only the trailing row is left.
        until(() -> list(main).getCount() == 1);
        assertEquals("评论已删除", toast());
        assertEquals(0, client("dc_alice", "pw").getCommentsOfTheStatus(status.getId(), 20, 1).length);
    }

    @Test
    public void refusedReplyShowsTheServiceMessageAndKeepsTheEditor() throws Exception {
        RPCOpenAPI bob = client("er_bob", "pw");
        Status status = bob.updateStatus("post");
        // Alice comments and Bob answers her, so Bob's answer is the row she replies to.
        CommentOpen mine = client("er_alice", "pw").commentStatus(status.getId(), "hi", null, 0, 0, 0);
        CommentOpen answer = bob.commentStatus(status.getId(), "yo", mine.getId(), 0, 0, 0);
        ActivityMain main = login("er_alice", "pw");
        Activity reply = onRow(main, R.id.comment_radio, KeyEvent.KEYCODE_PROG_YELLOW);
        // The answer is deleted after the reply screen opened, so the send is refused by the
        // service.
        bob.destroyMyCommentOfOneStatus(answer.getId());
        ((EditText) reply.findViewById(R.id.editor)).setText("late");
        key(reply, KeyEvent.KEYCODE_PROG_RED);
        until(() -> "评论不存在".equals(toast()));
        // On failure the service's message is shown and the reply screen stays open with its text.
        assertFalse(reply.isFinishing());
    }

    @Test
    public void atTaFromProfileOpensPrefilledSender() throws Exception {
        client("at_bob", "pw").updateStatus("ping @at_alice");
        ActivityMain main = login("at_alice", "pw");
        Activity detail = openRow(main, R.id.at_radio);
        // Clicking the detail header opens the author's profile. The follow button only shows once
        // that profile has loaded.
        detail.findViewById(R.id.detail_top).performClick();
        Activity profile = next(detail);
        View follow = profile.findViewById(R.id.attention);
        until(() -> follow.getVisibility() == View.VISIBLE);
        // Yellow on a profile opens the sender prefilled with an address to that user.
        key(profile, KeyEvent.KEYCODE_PROG_YELLOW);
        Activity sender = next(profile);
        assertEquals("对@at_bob 说：", text(sender, R.id.editor));
        key(sender, KeyEvent.KEYCODE_PROG_RED);
        until(sender::isFinishing);
        // The prefilled text is sent unchanged.
        assertEquals("对@at_bob 说：", client("at_alice", "pw").getUserTimeline("", "", "", 20, 1)[0].getText());
    }

    /** Shows the tab, waits for its first row, selects it and presses key; returns the screen opened. */
    private static Activity onRow(ActivityMain main, int tab, int keyCode) throws Exception {
        main.findViewById(tab).performClick();
        ListView list = list(main);
        // More than one row means at least one status beyond the trailing row.
        until(() -> list.getCount() > 1);
        // The list needs focus and a selection so that the key pressed on the main screen acts on
        // row 0.
        list.requestFocus();
        list.setSelection(0);
        key(main, keyCode);
        return next(main);
    }

    /** Shows the tab, waits for its first row and clicks it; returns the detail page opened. */
    private static Activity openRow(ActivityMain main, int tab) throws Exception {
        main.findViewById(tab).performClick();
        ListView list = list(main);
        until(() -> list.getCount() > 1);
        shadowOf(list).performItemClick(0);
        return next(main);
    }

    private static ListView list(ActivityMain main) {
        // Idling first lets the tab's fragment transaction commit, so R.id.content holds the new
        // list fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListFragment) main.getFragmentManager().findFragmentById(R.id.content)).getListView();
    }
}
