/*
 * Checks image loading end to end: each test seeds accounts, a follow and statuses, signs in, and
 * polls the timeline rows until their image views hold bitmaps. Pictures come from the directory
 * named by the openapi.images property, which pictures sets and restoreImages resets after each
 * test. The offline test instead points ImageHost's base at a closed port. The helpers read
 * bitmaps out of ImageViews, tell a loaded avatar from the placeholder by its 165-pixel width, and
 * name cache files by MD5.
 */
package com.sina.weibotv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sina.openapi.entity.Status;
import com.sina.weibotv.Host;
import com.sina.weibotv.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

/** Issue 10: avatars, status pictures and the big image, the image cache, an unreachable image host. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ImagesTest extends Host {

    /**
     * Read when the test instance is made, before any test changes the property, so restoreImages
     * can put it back.
     */
    private final String images = System.getProperty("openapi.images");

    @After
    public void restoreImages() {
        // A property that was unset before is cleared, because setProperty rejects a null value.
        if (images == null) {
            System.clearProperty("openapi.images");
        } else {
            System.setProperty("openapi.images", images);
        }
    }

    @Test
    public void avatarIsFetchedOnceRoundedKeptAndShownInEachRow() throws Exception {
        seed("account|i10av_bob|pw|m||||", "account|i10av_alice|pw|f||||", "follow|i10av_alice|i10av_bob",
                "status|a|i10av_bob||||| 一", "status|b|i10av_bob||||| 二");
        ListView list = timeline(login("i10av_alice", "pw"));
        until(() -> list.getChildCount() == 3 && avatar(list, 0) != null && avatar(list, 1) != null);

        Bitmap avatar = avatar(list, 0);
        // assertSame shows both rows hold the very same Bitmap object, so the avatar was decoded
        // once and shared.
        assertSame(avatar, avatar(list, 1));
        // In the 165-pixel avatar, a transparent corner and an opaque centre at 82,82 show that
        // the corners were rounded off.
        assertEquals(0, Color.alpha(avatar.getPixel(0, 0)));
        assertEquals(255, Color.alpha(avatar.getPixel(82, 82)));
        String url = ((Status) list.getItemAtPosition(0)).getUser().getProfile_image_url();
        // Exactly one cache file, named by the MD5 of the avatar URL with /50/ changed to /180/
        // plus .png, so the larger size is what gets fetched and stored.
        assertEquals(Arrays.asList(md5(url.replace("/50/", "/180/")) + ".png"), Arrays.asList(imageDir().list()));
    }

    @Test
    public void pictureShowsAsSquareThumbnailOnDetailPageAndBigImage() throws Exception {
        // Must run before sign-in so that pic.png and wide.png exist in the directory
        // openapi.images names.
        pictures();
        seed("account|i10pic_bob|pw|m||||", "account|i10pic_alice|pw|f||||", "follow|i10pic_alice|i10pic_bob",
                "status|w|i10pic_bob|wide.png|wide.png|wide.png||宽图", "status|a|i10pic_bob|pic.png|pic.png|pic.png||看图");
        ActivityMain main = login("i10pic_alice", "pw");
        ListView list = timeline(main);
        until(() -> list.getChildCount() == 3 && bitmap(list.getChildAt(0).findViewById(R.id.pic1)) != null);
        Bitmap thumbnail = bitmap(list.getChildAt(0).findViewById(R.id.pic1));
        assertEquals(200, thumbnail.getWidth());
        assertEquals(200, thumbnail.getHeight());
        // The 400×300 picture is cut to its centred 300×300 square, x 50 to 350, which lies inside
        // the red band from 40 to 360, and is scaled to 200×200, so both corners are red.
        assertEquals(Color.RED, thumbnail.getPixel(0, 0));
        assertEquals(Color.RED, thumbnail.getPixel(199, 199));

        shadowOf(list).performItemClick(0);
        ActivityAddAnimation detail = next(main);
        ImageView picture = detail.findViewById(R.id.original_part_img);
        until(() -> bitmap(picture) != null);
        // The detail page shows the picture at its full 400-pixel width.
        assertEquals(400, bitmap(picture).getWidth());

        detail.findViewById(R.id.original_part_img_outer).performClick();
        ActivityBigImage big = next(detail);
        until(() -> big.findViewById(R.id.partNotall).getVisibility() == View.VISIBLE);
        Bitmap shown = bitmap(big.findViewById(R.id.imageNotall));
        // 620×465 is 400×300 scaled by 1.55 both ways, so the aspect ratio is kept.
        assertEquals(620, shown.getWidth());
        assertEquals(465, shown.getHeight());
        // Clicking the blank area closes the big image.
        big.findViewById(R.id.blank).performClick();
        assertTrue(big.isFinishing());

        shadowOf(list).performItemClick(1); // a picture exactly 1920 wide shows in the wide frame
        ActivityAddAnimation wide = next(main);
        until(() -> bitmap(wide.findViewById(R.id.original_part_img)) != null);
        wide.findViewById(R.id.original_part_img_outer).performClick();
        ActivityBigImage whole = next(wide);
        until(() -> whole.findViewById(R.id.partH).getVisibility() == View.VISIBLE);
        // The 1920-wide picture shows unscaled in the partH frame.
        assertEquals(1920, bitmap(whole.findViewById(R.id.imageH)).getWidth());
    }

    @Test
    public void clearImageCacheFromHomeMenuDeletesTheFiles() throws Exception {
        seed("account|i10cc_bob|pw|m||||", "account|i10cc_alice|pw|f||||", "follow|i10cc_alice|i10cc_bob",
                "status|a|i10cc_bob||||| 一");
        ActivityMain main = login("i10cc_alice", "pw");
        // The one cached avatar file appearing marks the cache as filled before it is cleared.
        until(() -> imageDir().list().length == 1);

        key(main, KeyEvent.KEYCODE_MENU);
        // Option 7 is clear image cache; its dialog is answered with the negative button.
        chooseOption(main, 7);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        until(() -> imageDir().list().length == 0);
    }

    @Test
    public void unreachableImageHostToastsAndKeepsThePlaceholder() throws Exception {
        seed("account|i10off_bob|pw|m||||", "account|i10off_alice|pw|f||||", "follow|i10off_alice|i10off_bob",
                "status|a|i10off_bob|pic.png|pic.png|pic.png||看图");
        // ImageHost.base is a static field, set by reflection; a ServerSocket on port 0 gets a
        // free port and is closed at once, so connections to it are refused.
        Field base = Class.forName("com.sina.openapi.ImageHost").getDeclaredField("base");
        base.setAccessible(true);
        Object before = base.get(null);
        try (ServerSocket closed = new ServerSocket(0)) {
            base.set(null, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        try {
            ActivityMain main = login("i10off_alice", "pw");
            ListView list = timeline(main);
            String offline = main.getString(R.string.not_connect_internet);
            // Waits for the app's no-connection text as the latest toast.
            until(() -> ShadowToast.getLatestToast() != null && toast().equals(offline));
            View row = list.getChildAt(0);
            // Comparing constant states tells whether the row still shows the ic_user_null
            // placeholder.
            assertEquals(main.getDrawable(R.drawable.ic_user_null).getConstantState(),
                    ((ImageView) row.findViewById(R.id.portrait)).getDrawable().getConstantState());
            // No picture bitmap, and the screen stays open: a failed fetch does not end the
            // activity.
            assertNull(bitmap(row.findViewById(R.id.pic1)));
            assertFalse(main.isFinishing());
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests pointed at the
            // closed port.
            base.set(null, before);
        }
    }

    private static ListView timeline(ActivityMain main) {
        // The content fragment after sign-in is the friend timeline; the cast fails otherwise.
        return ((FragmentFriendTimeline) main.getFragmentManager().findFragmentById(R.id.content)).getListView();
    }

    /** The avatar shown in row position, or null while it shows the placeholder. */
    private static Bitmap avatar(ListView list, int position) {
        Bitmap bitmap = bitmap(list.getChildAt(position).findViewById(R.id.portrait));
        // 165 pixels is the loaded avatar's width; any other bitmap counts as the placeholder.
        return bitmap != null && bitmap.getWidth() == 165 ? bitmap : null;
    }

    private static Bitmap bitmap(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // No drawable, or one that is not a BitmapDrawable, gives null.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static File imageDir() {
        return new File(weibo().getCacheDir(), "image");
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads leading zeros, so
        // the name always has 32 hex digits, as MD5.hexdigest gives.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** A 400×300 picture for the image host, pic.png: red in its centred square and a bit more, green in its outer 40-pixel columns. */
    private static void pictures() throws Exception {
        File dir = Files.createTempDirectory("pictures").toFile();
        // deleteOnExit runs in reverse order of registration, so the directory, registered first,
        // is deleted after the files inside it.
        dir.deleteOnExit();
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Red covers x 40 to 360 in all 300 rows; the outer 40-pixel strips stay green.
        new Canvas(bitmap).drawRect(40, 0, 360, 300, red);
        File file = new File(dir, "pic.png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file = new File(dir, "wide.png"); // and a 1920×500 one
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The wide picture keeps a new bitmap's transparent pixels; only its size is checked.
            Bitmap.createBitmap(1920, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set last, once both files exist.
        System.setProperty("openapi.images", dir.getPath());
    }
}
