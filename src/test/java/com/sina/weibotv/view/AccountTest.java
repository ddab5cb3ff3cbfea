/*
 * Runs the account flows end to end on Host: signing in, rejected form input, restoring a stored
 * account in a new process, switching user, and leaving the app by menu or by back. Each test uses
 * its own account names. Exits are caught with exitOf, so System.exit returns "exit 0" instead of
 * ending the run, and restart builds the next process on the files the last one left.
 */
package com.sina.weibotv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ViewSwitcher;

import com.sina.openapi.RPCOpenAPI;
import com.sina.weibotv.Host;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** Issue 6: log in, auto-login, switch user, exit. */
public class AccountTest extends Host {

    @Test
    public void logInOpensMainScreenWithHomeTab() throws Exception {
        ActivityMain main = login("login_a", "secret");
        Fragment content = main.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(String.valueOf(content), content instanceof FragmentFriendTimeline);
        assertEquals("[login_a]", weibo().getAllUserNames().toString());
    }

    @Test
    public void formMistakesShowMessageAndKeepForm() throws Exception {
        // Opens the account first, so that later a wrong password, not an unknown name, is what
        // gets rejected.
        client("mistake_a", "right");
        ActivitySplash splash = form();
        // A name of one space is rejected the same way as an empty one.
        submit(splash, " ", "pw");
        assertEquals(weibo().getString(R.string.username_cannot_empty), toast());
        submit(splash, "mistake_a", "");
        assertEquals(weibo().getString(R.string.password_cannot_empty), toast());
        // Neither mistake reaches the service: no start request is pending.
        assertNull(shadowOf(weibo()).getNextStartedService());

        submit(splash, "mistake_a", "wrong");
        // A wrong password does go to the service, and that request must be served before the form
        // comes back.
        serveService();
        ViewSwitcher switcher = (ViewSwitcher) splash.findViewById(R.id.switcher);
        until(() -> switcher.getDisplayedChild() == 1);
        assertEquals("用户名或密码错误", toast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(weibo().getAllUserNames().isEmpty());
    }

    @Test
    public void autoLoginBringsBackStoredAccountAndTimeline() throws Throwable {
        RPCOpenAPI self = client("auto_a", "pw");
        self.updateStatus("before exit");
        ActivityMain main = login("auto_a", "pw");
        // Waits until the status posted before sign-in is in the timeline, so it is cached when
        // the app exits.
        until(() -> weibo().getFriendTimeline().size() == 1);
        // The shutdown broadcast ends in System.exit(0), which exitOf reports as "exit 0".
        assertEquals("exit 0", exitOf(() -> {
            main.sendBroadcast(new Intent(WeiboUtils.SHUTDOWN_LAUNCHER));
            shadowOf(Looper.getMainLooper()).idle();
        }));
        // Posted after exit, so the restarted app can show it only by refreshing, not from its
        // cache.
        self.updateStatus("after exit");

        Weibo next = restart();
        assertEquals("[auto_a]", next.getAllUserNames().toString());
        assertEquals("before exit", next.getFriendTimeline().get(0).getText());
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        serveService();
        ActivityMain[] again = new ActivityMain[1];
        until(() -> (again[0] = next(splash)) != null);
        // Child 0 means the form never showed: the stored account led straight to the main screen.
        assertEquals(0, ((ViewSwitcher) splash.findViewById(R.id.switcher)).getDisplayedChild());
        until(() -> texts(again[0].findViewById(R.id.content)).contains("before exit"));
        assertFalse(texts(again[0].findViewById(R.id.content)).contains("after exit"));
        // The red key refreshes, and only then does the status posted after exit appear.
        key(again[0], KeyEvent.KEYCODE_PROG_RED);
        until(() -> texts(again[0].findViewById(R.id.content)).contains("after exit"));
    }

    @Test
    public void switchUserLogsOutToForm() throws Throwable {
        ActivityMain main = login("switch_a", "pw");
        key(main, KeyEvent.KEYCODE_MENU);
        // Option 8 is switch user, as the dialog text checked next shows.
        chooseOption(main, 8);
        confirm("是否注销当前账户？");
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), asked.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP makes the running main screen receive the intent in
        // onNewIntent instead of a new one being built.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, asked.getFlags());

        // Delivered by hand; the main screen then finishes, forgets the account and asks for the
        // splash.
        new Instrumentation().callActivityOnNewIntent(main, asked);
        assertTrue(main.isFinishing());
        assertTrue(weibo().getAllUserNames().isEmpty());
        ActivitySplash splash = next(main);
        serveService();
        until(() -> ((ViewSwitcher) splash.findViewById(R.id.switcher)).getDisplayedChild() == 1);
        // Destroying the main screen after a user switch must not exit the process.
        assertNull(exitOf(() -> new Instrumentation().callActivityOnDestroy(main)));
    }

    @Test
    public void exitFromMenuShutsDown() throws Throwable {
        ActivityMain main = login("exit_a", "pw");
        key(main, KeyEvent.KEYCODE_MENU);
        // Option 10 is exit, confirmed by the dialog text checked next.
        chooseOption(main, 10);
        assertEquals("exit 0", exitOf(() -> confirm("是否退出程序？")));
        assertTrue(main.isFinishing());
        assertEquals(2, weibo().getCacheDir().listFiles(File::isFile).length);
        // Both cache files are overwritten with zeros; the restarted app must read no account from
        // them and fall back to the form.
        for (File cache : weibo().getCacheDir().listFiles(File::isFile)) {
            Files.write(cache.toPath(), new byte[64]); // left half-written, zeros where the stream header goes
        }
        assertTrue(restart().getAllUserNames().isEmpty());
        form();
    }

    @Test
    public void backOnMainAsksAndShutsDown() throws Throwable {
        ActivityMain main = login("back_a", "pw");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        confirm("是否退出程序？");
        assertTrue(main.isFinishing());
        // Confirming only finishes the activity; nothing is written to the cache yet.
        assertEquals(0, weibo().getCacheDir().listFiles(File::isFile).length);
        // Destroying it writes the two cache files and then exits with status 0.
        assertEquals("exit 0", exitOf(() -> new Instrumentation().callActivityOnDestroy(main)));
        assertEquals(2, weibo().getCacheDir().listFiles(File::isFile).length);
    }

    // ---------------------------------------------------------------------------------------
}
