/*
 * Lays out an activity whose screen is a content frame plus a bottom system bar, and routes
 * subclass content into that frame by overriding every setContentView variant. Colour and menu key
 * releases are debounced through a Handler and passed to the current SystembarClickListener. Bar
 * updates from validateSystembar or clearSystenbar wait on the same Handler until the window is
 * attached. Subclasses must let onCreate here run first, since the frame, the bar and the Handler
 * only exist after it.
 */
package com.sina.weibotv.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.clark.log.Log;
import com.sina.weibotv.R;

import java.lang.reflect.Field;

/**
 * <p>
 * The follow functions were design for {@link Activity}
 * <ol>
 * <li>{@link #validateSystembar(SystembarClickListener, String...)}</li>
 * <li>{@link #clearSystenbar()}</li>
 * <li>{@link #onKeyUp(int, KeyEvent)}</li>
 * <li>{@link #onBackPressed()}</li>
 * <li>{@link #holdBackAction(SystemBackListener)}</li>
 * <li>{@link #releaseBackAction()}</li>
 * </ol>
 * </p>
 * 
 */
public abstract class AbstractSystembarActivity extends AbstractLeTVActivity {

    private static final Log LOG = Log.getLog(AbstractSystembarActivity.class.getSimpleName());
    /**
     * Four null entries: clearSystenbar passes this so every bar button gets no text.
     */
    private static final String[] BLANK_SYSTEM_BAR_TEXT = new String[4];
    /**
     * Filled by reflection on KeyEvent; a missing constant gets a distinct negative value, so no
     * real key code can match it in onKeyUp.
     */
    protected static final int KEY_RED, KEY_YELLOW, KEY_GREEN, KEY_BLUE, KEY_MENU;
    static {
        Field fieldBlue = null;
        Field fieldGreen = null;
        Field fieldRed = null;
        Field fieldYellow = null;
        Field fieldMenu = null;
        Class<KeyEvent> clazz = KeyEvent.class;
        try {
            // The menu key first, so it is found where the colour keys are missing.
            fieldMenu = clazz.getField("KEYCODE_MENU");
            fieldBlue = clazz.getField("KEYCODE_PROG_BLUE");
            fieldGreen = clazz.getField("KEYCODE_PROG_GREEN");
            fieldRed = clazz.getField("KEYCODE_PROG_RED");
            fieldYellow = clazz.getField("KEYCODE_PROG_YELLOW");
        } catch (Exception e) {
            LOG.w("", e);
        }
        // The fields read here are public static ints, so getInt(null) is expected to succeed; any
        // failure stops the class from loading rather than leaving a key unset.
        try {
            KEY_RED = (fieldRed == null ? -1 : fieldRed.getInt(null));
            KEY_YELLOW = (fieldYellow == null ? -2 : fieldYellow.getInt(null));
            KEY_GREEN = (fieldGreen == null ? -3 : fieldGreen.getInt(null));
            KEY_BLUE = (fieldBlue == null ? -4 : fieldBlue.getInt(null));
            KEY_MENU = (fieldMenu == null ? -5 : fieldMenu.getInt(null));
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    private FrameLayout contentView;
    private LayoutSystembar systembar;
    private boolean isDisplay;
    private Handler discontinuousHandler;
    private SystembarClickListener systembarClickListener;
    private SystemBackListener systemBackListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes straight to the platform version, because this class's own setContentView overrides
        // add into contentView, which is not bound until the next lines.
        super.setContentView(R.layout.activity_systembar);
        discontinuousHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // What 1 is a debounced key press whose key code is in arg1; it reaches whichever
                // listener is installed when the message fires.
                if (msg.what == 1) {
                    if (systembarClickListener != null) {
                        systembarClickListener.onClick(msg.arg1);
                    }
                } else if (msg.what == 2) {
                    // What 2 carries a bar update; until the window is attached it is re-posted
                    // every 500 ms rather than applied.
                    if (isDisplay) {
                        Runnable runnable = (Runnable) msg.obj;
                        runnable.run();
                    } else {
                        sendMessageDelayed(obtainMessage(2, msg.obj), 500);
                    }
                }
                super.handleMessage(msg);
            }

        };
        contentView = (FrameLayout) findViewById(R.id.__content__);
        systembar = (LayoutSystembar) findViewById(R.id.__system_bar__);
    }

    @Override
    protected void onDestroy() {
        // Clearing both queues keeps a delayed key press or bar update from running on a destroyed
        // activity.
        discontinuousHandler.removeMessages(1);
        discontinuousHandler.removeMessages(2);
        discontinuousHandler = null;
        systembarClickListener = null;
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isDisplay = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isDisplay = false;
    }

    @Override
    public void onBackPressed() {
        // Only one listener can hold the back button; a later holdBackAction replaces an earlier
        // one.
        if (systemBackListener != null) {
            systemBackListener.onBackbuttonPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * <p>
     * Temporarily replaces the BACK button with another control method
     * </p>
     * 
     * @param systemBackListener action when press the button of back
     */
    public void holdBackAction(SystemBackListener systemBackListener) {
        this.systemBackListener = systemBackListener;
    }

    /**
     * <p>
     * resume the action of BACK button
     * </p>
     * 
     * @see #holdBackAction(SystemBackListener)
     */
    public void releaseBackAction() {
        this.systemBackListener = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        LOG.d("keyCode: " + keyCode + "\t" + KeyEvent.keyCodeToString(keyCode));
        // Colour and menu keys are always consumed here and never reach super.onKeyUp.
        if (keyCode == KEY_RED ||
                keyCode == KEY_YELLOW ||
                keyCode == KEY_GREEN ||
                keyCode == KEY_BLUE ||
                keyCode == KEY_MENU) {
            // Dropping the pending press means only the last key in a burst is delivered; red at 0
            // ms and then blue at 300 ms gives one onClick(blue) at 800 ms.
            discontinuousHandler.removeMessages(1);
            discontinuousHandler.sendMessageDelayed(discontinuousHandler.obtainMessage(1, keyCode, -1), 500);
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Layouts are inflated into the content frame, so the system bar stays below whatever the
        // subclass shows.
        getLayoutInflater().inflate(layoutResID, contentView);
    }

    @Override
    public void setContentView(View view) {
        contentView.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentView.addView(view, params);
    }

    /**
     * The listener and the texts are installed together only when the runnable runs, so the
     * listener never pairs with the old texts.
     */
    protected void validateSystembar(final SystembarClickListener listener, final String... texts) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                systembarClickListener = listener;
                systembar.setSystemBarButtonTexts(texts);
            }
        };
        // An update still waiting for the window is dropped, as this newer one replaces it.
        discontinuousHandler.removeMessages(2);
        Message msg = discontinuousHandler.obtainMessage(2, runnable);
        discontinuousHandler.sendMessage(msg);
    }

    protected void clearSystenbar() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                systembarClickListener = null;
                systembar.setSystemBarButtonTexts(BLANK_SYSTEM_BAR_TEXT);
            }
        };
        discontinuousHandler.removeMessages(2);
        Message msg = discontinuousHandler.obtainMessage(2, runnable);
        discontinuousHandler.sendMessage(msg);
    }

    /**
     * The show and hide methods below change the bar at once and do not wait for the window as
     * text updates do.
     */
    public void showSuggestion() {
        systembar.showSuggestion();
    }

    /** 显示语音输入的图标 **/
    public void showVoiceIcon() {
        systembar.showVoiceIcon();
    }

    /** 显示返回图标 **/
    public void showBackIcon() {
        systembar.showBackIcon();
    }

    /** 显示菜单提示图标 **/
    public void showMenuIcon() {
        systembar.showMenuIcon();
    }

    public void hideSuggestion() {
        systembar.hideSuggestion();
    }

    /** 隐藏语音输入的图标 **/
    public void hideVoiceIcon() {
        systembar.hideVoiceIcon();
    }

    /** 隐藏返回图标 **/
    public void hideBackIcon() {
        systembar.hideBackIcon();
    }

    /** 隐藏菜单提示图标 **/
    public void hideMenuIcon() {
        systembar.hideMenuIcon();
    }

}
