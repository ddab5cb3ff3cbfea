/*
 * Seeds accounts and messages, signs in and opens the messages tab, then drives a conversation
 * page: listing, refreshing with the red key, deleting with yellow and writing with green. The
 * second test checks that a conversation opens on its newest 20 messages and loads older ones when
 * the list reaches the top. close ends the editor only after its input-method poller thread has
 * stopped, so no poller outlives the activity.
 */
package com.sina.weibotv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sina.openapi.entity.MessageOpen;
import com.sina.weibotv.Host;
import com.sina.weibotv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;
import java.util.stream.Collectors;

/** Issue 9: private messages. */
public class MessagesTest extends Host {

    @Test
    public void conversationShowsRefreshesDeletesAndSends() throws Exception {
        seed("account|pmsg|pw|m||||", "account|pmsg_b|pw|f||||", "account|pmsg_c|pw|f||||",
                "message|pmsg_b|pmsg|hi", "message|pmsg|pmsg_b|hello", "message|pmsg_c|pmsg|yo");
        ActivityMain main = login("pmsg", "pw");
        main.findViewById(R.id.message_radio).performClick();
        // Runs the tab's fragment transaction now, so content(main) returns the messages fragment.
        main.getFragmentManager().executePendingTransactions();
        ListView users = (ListView) content(main).getView().findViewById(android.R.id.list);
        // Users are listed newest conversation first, pmsg_c and then pmsg_b, matching the seed
        // order.
        until(() -> texts(users).startsWith("pmsg_c\npmsg_b\n"));
        shadowOf(users).performItemClick(2);
        ((FragmentMessageInteractionUser) content(main)).onSuccess(FragmentMessageInteractionUser.GET_IMAGE_ASYNC_ID, null);
        assertTrue(texts(users.getAdapter().getView(2, null, users)).contains("最后更新")); // an avatar keeps the loading row
        // Once loading ends the row reads only 更多, so its last-update text lasted only while
        // loading.
        until(() -> texts(users.getAdapter().getView(2, null, users)).equals("更多\n"));

        shadowOf(users).performItemClick(1);
        ActivityAddAnimation screen = next(main);
        View page = screen.getFragmentManager().findFragmentById(R.id.right).getView();
        ListView list = (ListView) page.findViewById(R.id.listContent);
        until(() -> list.getChildCount() == 2);
        // Two messages between pmsg and pmsg_b; the one from pmsg_c is not counted.
        assertEquals("pmsg_b|共2条私信", text(page, R.id.userName) + "|" + text(page, R.id.totalnum));
        // Received messages use the From layout and sent ones the To layout, oldest first.
        assertTrue(list.getChildAt(0) instanceof LayoutPrivateMessageFromView);
        assertTrue(list.getChildAt(1) instanceof LayoutPrivateMessageToView);
        // Each message's text is followed by one more line, matched by .* .
        assertTrue(texts(list), texts(list).matches("hi\n.*\nhello\n.*\n"));

        // A message sent from another client shows only after the red key refreshes.
        client("pmsg_b", "pw").sendNewMessageUsingScreenName("pmsg", "again");
        key(screen, KeyEvent.KEYCODE_PROG_RED);
        until(() -> list.getChildCount() == 3);
        assertTrue(texts(list), texts(list).matches("hi\n.*\nhello\n.*\nagain\n.*\n"));
        assertEquals("共3条私信", text(page, R.id.totalnum));

        list.requestFocus();
        // Position 0 is the oldest message, hi, which the yellow key deletes once the dialog is
        // confirmed.
        list.setSelection(0);
        key(screen, KeyEvent.KEYCODE_PROG_YELLOW);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> list.getChildCount() == 2);
        assertEquals(screen.getString(R.string.delete_message_success), toast());
        // The deletion reached the service: pmsg_b's side of the conversation has two messages
        // left.
        assertEquals(2, client("pmsg_b", "pw").getConversationWithSomebody(
                client("pmsg_b", "pw").showOneUserUsingScreenName("pmsg").getId(), 1, 20, null, null).length);

        key(screen, KeyEvent.KEYCODE_PROG_GREEN);
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // Pollers already running are recorded before the editor is built, so close waits only on
        // the editor's own.
        Set<Thread> pollers = pollers();
        ActivityController<ActivityAddAnimation> editor =
                Robolectric.buildActivity(ActivityAddAnimation.class, asked.intent).setup();
        EditText text = (EditText) editor.get().findViewById(R.id.editor);
        // Blank text is rejected with a toast, and nothing is sent.
        text.setText("   ");
        key(editor.get(), KeyEvent.KEYCODE_PROG_RED);
        assertEquals("私信内容不能为空", toast());
        text.setText(new String(new char[310]).replace('\0', 'x'));
        // 310 characters are cut to 300, the remaining count reads 0, and a toast names the limit.
        assertEquals(300 + "|0|私信文字不能大于300个字", text.length() + "|" + text(editor.get().getWindow()
                .getDecorView(), R.id.txt_num) + "|" + toast());
        text.setText("sent by me");
        key(editor.get(), KeyEvent.KEYCODE_PROG_RED);
        // Sending finishes the editor; its result is then passed back to the screen by hand.
        until(() -> editor.get().isFinishing());
        shadowOf(screen).receiveResult(asked.intent, shadowOf(editor.get()).getResultCode(),
                shadowOf(editor.get()).getResultIntent());
        // The editor is ended before the list is checked, so its poller does not outlive the test.
        close(editor, pollers);
        until(() -> list.getChildCount() == 3);
        assertTrue(texts(list), texts(list).matches("hello\n.*\nagain\n.*\nsent by me\n.*\n"));
        assertTrue(list.getChildAt(2) instanceof LayoutPrivateMessageToView);
    }

    @Test
    public void reachingTheTopLoadsOlderMessages() throws Exception {
        // Two account lines and then m1 to m25, so lines[1 + i] holds message m + i.
        String[] lines = new String[27];
        lines[0] = "account|pmold|pw|m||||";
        lines[1] = "account|pmold_b|pw|f||||";
        for (int i = 1; i <= 25; i++) {
            lines[1 + i] = "message|pmold_b|pmold|m" + i;
        }
        seed(lines);
        ActivityMain main = login("pmold", "pw");
        main.findViewById(R.id.message_radio).performClick();
        main.getFragmentManager().executePendingTransactions();
        ListView users = (ListView) content(main).getView().findViewById(android.R.id.list);
        // A count of 2 marks the user list as loaded.
        until(() -> users.getCount() == 2);
        shadowOf(users).performItemClick(0);
        ActivityAddAnimation screen = next(main);
        View page = screen.getFragmentManager().findFragmentById(R.id.right).getView();
        ListView list = (ListView) page.findViewById(R.id.listContent);
        // The first page holds the newest 20 of 25 messages, m6 to m25, so m6 is at position 0.
        until(() -> "共20条私信".equals(text(page, R.id.totalnum)));
        assertEquals("m6", ((MessageOpen) list.getItemAtPosition(0)).getText());
        // The list opens scrolled away from the top.
        assertTrue(list.getFirstVisiblePosition() > 0);

        // Moving to position 0 reaches the top, which loads the 5 older messages: 20 + 5 = 25.
        list.setSelection(0);
        until(() -> "共25条私信".equals(text(page, R.id.totalnum)));
        assertEquals("m1", ((MessageOpen) list.getItemAtPosition(0)).getText());
        assertEquals("m25", ((MessageOpen) list.getItemAtPosition(24)).getText());
    }

    /** The editors' input-method pollers that are running. */
    private static Set<Thread> pollers() {
        // Finds the pollers among all live threads by the name monitorInputMethod.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("monitorInputMethod") && t.isAlive()).collect(Collectors.toSet());
    }

    /** Closes the message editor as the system does, once its own input-method poller has stopped. */
    private static void close(ActivityController<?> editor, Set<Thread> before) {
        editor.pause();
        // After the pause, waits until every running poller is one that was already running before
        // the editor opened; only then do stop and destroy run.
        until(() -> before.containsAll(pollers()));
        editor.stop().destroy();
    }
}
