/*
 * On platforms with android.os.RemoteController, puts the remote into gesture-only mode with the
 * cursor hidden while the activity is resumed, and restores default mode with the cursor shown on
 * pause. The three methods are looked up once by reflection when the class loads; the service
 * object is fetched per activity in onCreate, and each lifecycle call runs only when it is
 * non-null.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.os.Bundle;

import com.clark.log.Log;

import java.lang.reflect.Method;

/**
 * 乐视TV特殊处理
 * 
 */
public abstract class AbstractLeTVActivity extends Activity {

    private static final Log LOG = Log.getLog(AbstractLeTVActivity.class.getSimpleName());

    private static Method setRcGestureOnlyMethod;

    private static Method setDefaultModeMethod;

    private static Method displayCursorMethod;

    private Object remoteController;

    static {
        try {
            // A missing class leaves the Method fields null and is only logged; a present class
            // lacking any of the methods fails class initialization.
            Class<?> remoteControllerClass = Class.forName("android.os.RemoteController");
            setRcGestureOnlyMethod = remoteControllerClass.getDeclaredMethod("setRcGestureOnly");
            setDefaultModeMethod = remoteControllerClass.getDeclaredMethod("setDefaultMode");
            displayCursorMethod = remoteControllerClass.getDeclaredMethod("displayCursor", boolean.class);
        } catch (ClassNotFoundException e) {
            LOG.e("Not Lenovo TV System.");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSystemService returns null for an unknown service name, which turns the pause and
        // resume calls into no-ops.
        remoteController = getSystemService("remotecontroller");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (remoteController != null) {
            try {
                setDefaultModeMethod.invoke(remoteController);
                displayCursorMethod.invoke(remoteController, true);
            } catch (Exception e) {
                // Reflection failures are rethrown unchecked, ending the lifecycle call.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (remoteController != null) {
            try {
                setRcGestureOnlyMethod.invoke(remoteController);
                displayCursorMethod.invoke(remoteController, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
