/*
 * Starts the app on a 1280×720 landscape screen with native graphics, serves the auto-login
 * request the splash makes, and waits for the login form to show. It then prints every visible
 * text in the window and draws the window into target/start.png, leaving both a text and a picture
 * of the start screen.
 */
package com.sina.weibotv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ViewSwitcher;

import com.sina.weibotv.Host;
import com.sina.weibotv.R;
import com.sina.weibotv.ServiceAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, also the README's start command: ActivitySplash under the Weibo application,
 * with no stored account, ends on the login form; prints its texts and saves target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class AppStartTest extends Host {

    @Test
    public void startWithoutStoredAccountEndsOnLoginForm() throws Exception {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent asked = Host.serveService();
        // The default of -1 makes a missing action extra fail the comparison.
        assertEquals(ServiceAccount.SERVICE_ACTION_AUTOLOGIN, asked.getIntExtra("action", -1));
        ViewSwitcher switcher = (ViewSwitcher) splash.findViewById(R.id.switcher);
        Host.until(() -> switcher.getDisplayedChild() == 1);
        assertTrue(splash.findViewById(R.id.user_name).isShown());
        assertTrue(splash.findViewById(R.id.password).isShown());
        assertTrue(splash.findViewById(R.id.login).isShown());

        View root = splash.getWindow().getDecorView();
        System.out.println(Host.texts(root));
        // The decor view has been laid out by now, so its width and height size the bitmap; native
        // graphics mode is what makes draw paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so a target directory must exist in the working directory or the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
