/*
 * Covers three home-menu entries reached by the menu key and chooseOption: the sound toggle,
 * feedback and about. The sound test records every shadow media player created, posts a status so
 * that a refresh finds something new, and checks that the long refresh sound starts. It then exits
 * through the menu, restarts the app from the splash screen, and sees that the setting has
 * survived because the toggle now asks to switch the sound off.
 */
package com.sina.weibotv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sina.weibotv.Host;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 10: the home menu's sound setting, feedback and about entries. */
public class SoundFeedbackAboutTest extends Host {

    @Test
    public void soundTurnedOnFromMenuPlaysOnRefreshAndSurvivesRestart() throws Throwable {
        // The create listener adds to this list while the waits read it, so a concurrent list is
        // used.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every data source gets empty media info, so the shadow player can prepare and start any
        // sound resource.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityMain main = login("i10sound_alice", "pw");
        key(main, KeyEvent.KEYCODE_MENU);
        // Option 5 is the sound entry. With sound off at first, it asks whether to turn sound on.
        chooseOption(main, 5);
        confirm("是否打开提示音？");

        // A new status makes the next refresh report new content, which plays the long refresh
        // sound.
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
        // Option 10 exits, and the confirm dialog ends in exit code 0.
        assertEquals("exit 0", exitOf(() -> confirm("是否退出程序？")));

        Weibo old = weibo();
        // After the restart, the splash screen must lead to a main screen that runs in a new
        // application object.
        restart();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        serveService();
        ActivityMain[] again = new ActivityMain[1];
        // The lambda cannot assign a local variable, so the main screen is carried out through a
        // one-element array.
        until(() -> (again[0] = next(splash)) != null);
        assertNotSame(old, again[0].getApplicationContext());
        key(again[0], KeyEvent.KEYCODE_MENU);
        chooseOption(again[0], 5);
        // The same toggle now asks whether to turn sound off, so the "on" setting outlived the
        // restart.
        confirm("是否关闭提示音？");
    }

    @Test
    public void feedbackOpensNewStatusEditorWithFeedbackText() throws Exception {
        // A connected wifi network whose type name is "WIFI" and whose subtype name is empty. The
        // type name ends the feedback text, followed by two spaces.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ReflectionHelpers.setField(wifi, "mSubtypeName", "");
        shadowOf(weibo().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        ActivityMain main = login("i10feedback_alice", "pw");
        key(main, KeyEvent.KEYCODE_MENU);
        // Option 6 opens the new-status editor, prefilled with the device model, the system
        // release and the network type.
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
        // Option 9 opens the about screen, which must show the app name somewhere.
        chooseOption(main, 9);
        ActivityAbout about = next(main);
        assertTrue(texts(about.getWindow().getDecorView()).contains(about.getString(R.string.app_name)));
    }
}
