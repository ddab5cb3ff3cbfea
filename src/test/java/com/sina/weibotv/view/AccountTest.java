package com.sina.weibotv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sina.openapi.RPCOpenAPI;
import com.sina.openapi.net.OAuthHttpClient;
import com.sina.weibotv.Host;
import com.sina.weibotv.R;
import com.sina.weibotv.ServiceAccount;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** Issue 6: log in, auto-login, switch user, exit. */
public class AccountTest extends Host {

    private final List<Service> running = new ArrayList<>();

    @Test
    public void logInOpensMainScreenWithHomeTab() throws Exception {
        ActivityMain main = signIn("login_a", "secret");
        Fragment content = main.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(String.valueOf(content), content instanceof FragmentFriendTimeline);
        assertEquals("[login_a]", weibo().getAllUserNames().toString());
    }

    @Test
    public void formMistakesShowMessageAndKeepForm() throws Exception {
        client("mistake_a", "right");
        ActivitySplash splash = form();
        submit(splash, " ", "pw");
        assertEquals(weibo().getString(R.string.username_cannot_empty), toast());
        submit(splash, "mistake_a", "");
        assertEquals(weibo().getString(R.string.password_cannot_empty), toast());
        assertNull(shadowOf(weibo()).getNextStartedService());

        submit(splash, "mistake_a", "wrong");
        serve();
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
        ActivityMain main = signIn("auto_a", "pw");
        until(() -> weibo().getFriendTimeline().size() == 1);
        assertEquals("exit 0", exitOf(() -> {
            main.sendBroadcast(new Intent(WeiboUtils.SHUTDOWN_LAUNCHER));
            shadowOf(Looper.getMainLooper()).idle();
        }));
        self.updateStatus("after exit");

        Weibo next = restart();
        assertEquals("[auto_a]", next.getAllUserNames().toString());
        assertEquals("before exit", next.getFriendTimeline().get(0).getText());
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        serveService();
        ActivityMain[] again = new ActivityMain[1];
        until(() -> (again[0] = next(splash)) != null);
        assertEquals(0, ((ViewSwitcher) splash.findViewById(R.id.switcher)).getDisplayedChild());
        until(() -> texts(again[0].findViewById(R.id.content)).contains("before exit"));
        assertFalse(texts(again[0].findViewById(R.id.content)).contains("after exit"));
        key(again[0], KeyEvent.KEYCODE_PROG_RED);
        until(() -> texts(again[0].findViewById(R.id.content)).contains("after exit"));
    }

    @Test
    public void switchUserLogsOutToForm() throws Throwable {
        ActivityMain main = signIn("switch_a", "pw");
        key(main, KeyEvent.KEYCODE_MENU);
        chooseOption(main, 8);
        confirm("是否注销当前账户？");
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), asked.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, asked.getFlags());

        new Instrumentation().callActivityOnNewIntent(main, asked);
        assertTrue(main.isFinishing());
        assertTrue(weibo().getAllUserNames().isEmpty());
        ActivitySplash splash = next(main);
        serveService();
        until(() -> ((ViewSwitcher) splash.findViewById(R.id.switcher)).getDisplayedChild() == 1);
        assertNull(exitOf(() -> new Instrumentation().callActivityOnDestroy(main)));
    }

    @Test
    public void exitFromMenuShutsDown() throws Throwable {
        ActivityMain main = signIn("exit_a", "pw");
        key(main, KeyEvent.KEYCODE_MENU);
        chooseOption(main, 10);
        assertEquals("exit 0", exitOf(() -> confirm("是否退出程序？")));
        assertTrue(main.isFinishing());
        assertEquals(2, weibo().getCacheDir().listFiles(File::isFile).length);
    }

    @Test
    public void backOnMainAsksAndShutsDown() throws Throwable {
        ActivityMain main = signIn("back_a", "pw");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        confirm("是否退出程序？");
        assertTrue(main.isFinishing());
        assertEquals(0, weibo().getCacheDir().listFiles(File::isFile).length);
        assertEquals("exit 0", exitOf(() -> new Instrumentation().callActivityOnDestroy(main)));
        assertEquals(2, weibo().getCacheDir().listFiles(File::isFile).length);
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Host.serveService as the system does it: the service is held until the test ends (the app
     * hands the login result to it through a weak reference, so an unheld service can be
     * collected before its answer comes).
     */
    private void serve() {
        Intent[] asked = new Intent[1];
        until(() -> (asked[0] = shadowOf(weibo()).getNextStartedService()) != null);
        running.add(Robolectric.buildService(ServiceAccount.class, asked[0]).create().startCommand(0, 1).get());
    }

    /** Host.login with the service held: starts the app, signs in and returns the main screen. */
    private ActivityMain signIn(String name, String password) throws Exception {
        ActivitySplash splash = form();
        submit(splash, name, password);
        serve();
        ActivityMain[] main = new ActivityMain[1];
        until(() -> (main[0] = next(splash)) != null);
        return main[0];
    }

    /** Another client of the service signed in as name, opening the account on first use. */
    private static RPCOpenAPI client(String name, String password) throws Exception {
        String[] t = new String[2];
        OAuthHttpClient.login(name, password, t);
        return new RPCOpenAPI(new OAuthHttpClient(t[0], t[1]));
    }

    /** Starts the app with no stored account and returns the splash once it shows the form. */
    private static ActivitySplash form() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        serveService();
        ViewSwitcher switcher = (ViewSwitcher) splash.findViewById(R.id.switcher);
        until(() -> switcher.getDisplayedChild() == 1);
        return splash;
    }

    private static void submit(ActivitySplash splash, String name, String password) {
        ((EditText) splash.findViewById(R.id.user_name)).setText(name);
        ((EditText) splash.findViewById(R.id.password)).setText(password);
        splash.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.content)).getText().toString();
    }

    /** Checks the latest dialog asks message and presses its confirming (ok) button. */
    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(message));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs action with System.exit kept from ending the JVM; returns the exit it reached, or null. */
    private static String exitOf(ThrowingRunnable action) throws Throwable {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            return null;
        } catch (SecurityException e) {
            return e.getMessage();
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * The next process: a new Weibo on the same files, the application of what starts from here
     * on, as the system would make it.
     */
    private static Weibo restart() {
        Context base = weibo().getBaseContext();
        Weibo next = new Weibo();
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ClassParameter.from(Context.class, base));
        ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", next);
        RuntimeEnvironment.application = next;
        next.onCreate();
        return next;
    }
}
