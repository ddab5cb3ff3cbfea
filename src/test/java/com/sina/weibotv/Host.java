package com.sina.weibotv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sina.weibotv.view.ActivityMain;
import com.sina.weibotv.view.ActivityOption;
import com.sina.weibotv.view.ActivitySplash;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Base of the tests and the start. Plays the system's part: runs the main looper while the app's
 * worker threads post back to it, starts the service and the activities the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    /**
     * A device never calls Application.onTerminate, but Robolectric does after each test, and
     * Weibo's ends the JVM: leave it out, as the device does.
     */
    @After
    public void noTerminate() {
        RuntimeEnvironment.application = null;
    }

    public static Weibo weibo() {
        return (Weibo) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, 600 ms of its clock a turn, until the condition holds (10 s at most). */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Waits for the app to ask for a service, starts it and returns the intent it was asked with. */
    public static Intent serveService() {
        Intent[] asked = new Intent[1];
        until(() -> (asked[0] = shadowOf(weibo()).getNextStartedService()) != null);
        Robolectric.buildService(ServiceAccount.class, asked[0]).create().startCommand(0, 1);
        return asked[0];
    }

    /** Creates and shows the activity that from asked for last, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the app, signs in on its form and returns the main screen it opens. */
    public static ActivityMain login(String name, String password) throws Exception {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        serveService();
        ViewSwitcher switcher = (ViewSwitcher) splash.findViewById(R.id.switcher);
        until(() -> switcher.getDisplayedChild() == 1);
        ((EditText) splash.findViewById(R.id.user_name)).setText(name);
        ((EditText) splash.findViewById(R.id.password)).setText(password);
        splash.findViewById(R.id.login).performClick();
        serveService();
        ActivityMain[] main = new ActivityMain[1];
        until(() -> (main[0] = next(splash)) != null);
        return main[0];
    }

    /** Presses and lets go of a remote key on screen; colour and menu keys act after 500 ms. */
    public static void key(Activity screen, int keyCode) {
        screen.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Chooses position in the option list that screen asked for and hands the choice back. */
    public static void chooseOption(Activity screen, int position) {
        IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        ActivityOption option = Robolectric.buildActivity(ActivityOption.class, asked.intent).setup().get();
        shadowOf((ListView) option.findViewById(R.id.list)).performItemClick(position);
        shadowOf(screen).receiveResult(asked.intent, shadowOf(option).getResultCode(),
                shadowOf(option).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The texts (or else hints) of the shown text views under view, one a line. */
    public static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                builder.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                builder.append(texts(group.getChildAt(i)));
            }
        }
        return builder.toString();
    }
}
