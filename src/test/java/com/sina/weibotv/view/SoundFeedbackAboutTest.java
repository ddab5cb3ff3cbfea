package com.sina.weibotv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sina.weibotv.Host;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 10: the home menu's sound setting, feedback and about entries. */
public class SoundFeedbackAboutTest extends Host {

    @Test
    public void soundTurnedOnFromMenuPlaysOnRefreshAndSurvivesRestart() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityMain main = login("i10sound_alice", "pw");
        key(main, KeyEvent.KEYCODE_MENU);
        chooseOption(main, 5);
        confirm("是否打开提示音？");

        key(main, KeyEvent.KEYCODE_PROG_GREEN);
        ActivityAddAnimation editor = next(main);
        ((EditText) editor.findViewById(R.id.editor)).setText("响一下");
        key(editor, KeyEvent.KEYCODE_PROG_RED);
        until(editor::isFinishing);
        key(main, KeyEvent.KEYCODE_PROG_RED);
        until(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(R.raw.sound_refresh_long, players.get(0).getSourceResId());

        key(main, KeyEvent.KEYCODE_MENU);
        chooseOption(main, 10);
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            confirm("是否退出程序？");
            fail("the app did not exit");
        } catch (SecurityException expected) {
            // the app saved its caches and ended its process
        } finally {
            System.setSecurityManager(before);
        }

        Weibo old = weibo();
        restart();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        serveService();
        ActivityMain[] again = new ActivityMain[1];
        until(() -> (again[0] = next(splash)) != null);
        assertNotSame(old, again[0].getApplicationContext());
        key(again[0], KeyEvent.KEYCODE_MENU);
        chooseOption(again[0], 5);
        confirm("是否关闭提示音？");
    }

    @Test
    public void feedbackOpensNewStatusEditorWithFeedbackText() throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ReflectionHelpers.setField(wifi, "mSubtypeName", "");
        shadowOf(weibo().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        ActivityMain main = login("i10feedback_alice", "pw");
        key(main, KeyEvent.KEYCODE_MENU);
        chooseOption(main, 6);
        ActivityAddAnimation editor = next(main);
        assertTrue(editor.getFragmentManager().findFragmentById(R.id.right) instanceof FragmentWeiboSender);
        assertEquals("@示例账号 #AndroidTV客户端意见反馈#版本1.0,型号" + Build.MODEL + ",系统" + Build.VERSION.RELEASE + ",WIFI  ",
                ((EditText) editor.findViewById(R.id.editor)).getText().toString());
    }

    @Test
    public void aboutOpensAboutScreen() throws Exception {
        ActivityMain main = login("i10about_alice", "pw");
        key(main, KeyEvent.KEYCODE_MENU);
        chooseOption(main, 9);
        ActivityAbout about = next(main);
        assertTrue(texts(about.getWindow().getDecorView()).contains(about.getString(R.string.app_name)));
    }

    /** Confirms the latest dialog, which must ask question. */
    private static void confirm(String question) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains(question));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system starting the app's process again: a new application on the same files. */
    private static void restart() {
        Weibo fresh = new Weibo();
        Context base = weibo().getBaseContext();
        ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach", ClassParameter.from(Context.class, base));
        ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", fresh);
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", fresh);
        RuntimeEnvironment.application = fresh;
        fresh.onCreate();
    }
}
