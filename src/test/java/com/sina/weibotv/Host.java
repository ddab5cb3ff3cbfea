/*
 * Drives the app under Robolectric the way a device would. Tests build ActivitySplash, call
 * serveService to start ServiceAccount for each request the app makes, and call until to pump the
 * main looper while worker threads post results back. next, chooseOption and confirm play the
 * user's part by building the requested activities, returning option results and pressing dialog
 * buttons. client and seed reach the openapi side directly. RUNNING is the only shared state, and
 * it is cleared after every test along with the application reference.
 */
package com.sina.weibotv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sina.openapi.RPCOpenAPI;
import com.sina.openapi.net.OAuthHttpClient;
import com.sina.weibotv.view.ActivityMain;
import com.sina.weibotv.view.ActivityOption;
import com.sina.weibotv.view.ActivitySplash;

import org.junit.After;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the tests and the start. Plays the system's part: runs the main looper while the app's
 * worker threads post back to it, starts the service and the activities the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    /** The services started for the app, held as the system holds them until the test ends. */
    private static final List<Service> RUNNING = new ArrayList<>();

    /**
     * A device never calls Application.onTerminate, but Robolectric does after each test, and
     * Weibo's ends the JVM: leave it out, as the device does.
     */
    @After
    public void noTerminate() {
        RuntimeEnvironment.application = null;
        // Each test starts its own services, so the list starts empty for the next one.
        RUNNING.clear();
    }

    public static Weibo weibo() {
        return (Weibo) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, 600 ms of its clock a turn, until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) {
        // The limit is wall time, not looper time, so a condition that never holds fails after
        // about ten seconds however far the looper clock has moved.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // Each turn moves the looper clock 600 ms, which is past the 500 ms key delay, and
                // then sleeps 20 ms so worker threads get a chance to post back.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // One more turn after the condition holds runs whatever the step that made it true posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits for the app to ask for a service, starts it and returns the intent it was asked with. */
    public static Intent serveService() {
        Intent[] asked = new Intent[1];
        // The one-element array lets the lambda hand the intent out, and getNextStartedService
        // removes it from the queue, so each request is served once.
        until(() -> (asked[0] = shadowOf(weibo()).getNextStartedService()) != null);
        // create and then startCommand(0, 1) run the service as a start request with flags 0 and
        // start id 1; keeping it in RUNNING holds it until the test ends.
        RUNNING.add(Robolectric.buildService(ServiceAccount.class, asked[0]).create().startCommand(0, 1).get());
        return asked[0];
    }

    /** Creates and shows the activity that from asked for last, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the request, so a second call for the same start returns
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        // The class comes from the intent's component name, so the caller's T must match it, or
        // the cast fails where the result is used.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the activity is returned
        // shown.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the app with no stored account and returns the splash once it shows the form. */
    public static ActivitySplash form() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Building the splash makes it ask for the service, and the splash goes on only after that
        // request is served.
        serveService();
        ViewSwitcher switcher = (ViewSwitcher) splash.findViewById(R.id.switcher);
        // Child 1 of the switcher holds the login form, which the splash shows once no stored
        // account is found.
        until(() -> switcher.getDisplayedChild() == 1);
        return splash;
    }

    /** Types name and password on the form and presses 登录. */
    public static void submit(ActivitySplash splash, String name, String password) {
        ((EditText) splash.findViewById(R.id.user_name)).setText(name);
        ((EditText) splash.findViewById(R.id.password)).setText(password);
        splash.findViewById(R.id.login).performClick();
        // idle runs only messages already due and does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, signs in on its form and returns the main screen it opens. */
    public static ActivityMain login(String name, String password) throws Exception {
        ActivitySplash splash = form();
        submit(splash, name, password);
        // Submitting asks for the service a second time, and that request must be served before
        // the main screen can start.
        serveService();
        ActivityMain[] main = new ActivityMain[1];
        // Polls until the splash has asked for the main screen, then builds and shows it.
        until(() -> (main[0] = next(splash)) != null);
        return main[0];
    }

    /** Presses and lets go of a remote key on screen; colour and menu keys act after 500 ms. */
    public static void key(Activity screen, int keyCode) {
        // Calls onKeyUp directly, with no key-down first; advancing 600 ms instead of idling lets
        // delayed key actions run before this returns.
        screen.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Chooses position in the option list that screen asked for and hands the choice back. */
    public static void chooseOption(Activity screen, int position) {
        // If the screen asked for no activity, asked is null and the next line fails with a
        // NullPointerException.
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        ActivityOption option = Robolectric.buildActivity(ActivityOption.class, asked.intent).setup().get();
        // Clicking the item lets ActivityOption set its result; receiveResult then matches
        // asked.intent to its request code and delivers the code and intent to the screen's
        // onActivityResult.
        shadowOf((ListView) option.findViewById(R.id.list)).performItemClick(position);
        shadowOf(screen).receiveResult(asked.intent, shadowOf(option).getResultCode(),
                shadowOf(option).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Another client of the service, signed in as name (an account opened on first use). */
    public static RPCOpenAPI client(String name, String password) throws Exception {
        String[] token = new String[2];
        // login writes two strings into token, and they go in that order to the OAuthHttpClient
        // constructor.
        OAuthHttpClient.login(name, password, token);
        return new RPCOpenAPI(new OAuthHttpClient(token[0], token[1]));
    }

    /** Adds lines in the seed file's format (see the stand-in's Service) to the service. */
    public static void seed(String... lines) throws Exception {
        // load is reached by reflection and invoked statically with a null receiver.
        Method load = com.sina.openapi.Service.class.getDeclaredMethod("load", List.class);
        load.setAccessible(true);
        // Holding the Service class lock keeps the load from interleaving with code that
        // synchronizes on that class.
        synchronized (com.sina.openapi.Service.class) {
            load.invoke(null, Arrays.asList(lines));
        }
    }

    /** The main screen's content fragment, or an animation screen's. */
    public static Fragment content(Activity screen) {
        return screen.getFragmentManager().findFragmentById(R.id.content);
    }

    public static String text(View root, int id) {
        // The cast is unchecked, so id must name a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the latest toast, or "" when none showed. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The toast's own view is read, so only toasts whose layout has a TextView with id content
        // can be read here.
        return toast == null ? "" : text(toast.getView(), R.id.content);
    }

    /** Checks the latest dialog asks question and presses its confirming (ok) button. */
    public static void confirm(String question) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's visible texts serve as the assertion message, so a failure shows what the
        // dialog did say.
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains(question));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs the messages the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs action with System.exit kept from ending the JVM; returns the exit it reached, or null. */
    public static String exitOf(ThrowingRunnable action) throws Throwable {
        SecurityManager previous = System.getSecurityManager();
        // checkExit throws instead of letting System.exit end the JVM, and its message, such as
        // "exit 0", becomes the return value.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Allowing every other permission lets the action run normally and lets the finally
            // block put the previous manager back.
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
            // Also restored when the action throws something else, which then propagates.
            System.setSecurityManager(previous);
        }
    }

    /** The next process: a new Weibo on the same files, made the application as the system would. */
    public static Weibo restart() {
        // The current base context is reused, so the new Weibo reads the same files as the old
        // one.
        Context base = weibo().getBaseContext();
        Weibo next = new Weibo();
        // attach is called the way the framework calls it; the package info's and the activity
        // thread's application fields are then pointed at the new instance, so code that asks
        // either of them gets it.
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ClassParameter.from(Context.class, base));
        ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", next);
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", next);
        RuntimeEnvironment.application = next;
        // onCreate runs last, once the new instance is registered everywhere.
        next.onCreate();
        return next;
    }

    /** The texts (or else hints) of the shown text views under view, one a line. */
    public static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        // Hidden or gone views give nothing, and their children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty form field still shows its prompt.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                builder.append(shown).append('\n');
            }
        }
        // Children are visited depth-first in layout order, so the lines follow the screen's
        // order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                builder.append(texts(group.getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
