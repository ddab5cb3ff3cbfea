/*
 * Tests the user's own profile page, other users' profiles with follow toggling, and the followers
 * and fans grids against a service filled by seed lines. The assertions show the shape of those
 * lines: "account|name|pw|gender|location|intro|blog|", "status|id|author|||||text" and
 * "follow|a|b", where a follows b. The helpers myProfile, open and bar are shared package-level
 * steps. A test first reaches a profile view, then clicks one of its blocks to get the fragment
 * the new screen hosts in R.id.right, and reads the system bar as four pipe-separated labels.
 */
package com.sina.weibotv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.sina.weibotv.Host;
import com.sina.weibotv.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

/** Issue 9: my profile, other profiles, follow, user grids. */
public class ProfileTest extends Host {

    @Test
    public void myProfileShowsAccountReloadsAndOpensItsBlocks() throws Exception {
        // Myprof has two statuses, follows b and c, and is followed by b. B's status is favourited
        // below, which gives the counts 2|1|2|1.
        seed("account|myprof|pw|m|北京|我的介绍|http://myprof.example|", "account|myprof_b|pw|f||||",
                "account|myprof_c|pw|f||||", "status|mp1|myprof|||||one", "status|mp2|myprof|||||two",
                "follow|myprof|myprof_b", "follow|myprof|myprof_c", "follow|myprof_b|myprof",
                "status|mp3|myprof_b|||||fav me");
        // A page of one fetches b's only status, just to get its id.
        String favourite = client("myprof_b", "pw").getUserTimeline(null, null, null, 1, 1)[0].getId();
        client("myprof", "pw").createFavorateStatus(favourite);
        ActivityMain main = login("myprof", "pw");
        main.findViewById(R.id.profile_radio).performClick();
        // Runs the tab switch now, so the profile fragment's view exists when it is looked up.
        main.getFragmentManager().executePendingTransactions();
        View profile = content(main).getView();
        ImageView avatar = (ImageView) profile.findViewById(R.id.userImage);
        // Keeps the placeholder drawable, so a loaded avatar can be recognised by a change of
        // drawable.
        Object placeholder = avatar.getDrawable();
        // Clicking a block before the profile data has arrived only shows the no-data toast.
        profile.findViewById(R.id.blog).performClick();
        assertEquals(main.getString(R.string.no_userdata), toast());

        until(() -> "myprof".equals(text(profile, R.id.userName)) && avatar.getDrawable() != placeholder);
        assertEquals("2|1|2|1", text(profile, R.id.blog_count) + "|" + text(profile, R.id.fav_count) + "|"
                + text(profile, R.id.follow_count) + "|" + text(profile, R.id.fans_count));
        assertEquals("男|北京|http://myprof.example|我的介绍", text(profile, R.id.gender_text) + "|"
                + text(profile, R.id.location_text) + "|" + text(profile, R.id.blog_text) + "|"
                + text(profile, R.id.selfintro_text));
        // The weibo link is built from the user's numeric id, which is looked up here by screen
        // name.
        assertEquals("http://weibo.com/u/" + client("myprof_b", "pw").showOneUserUsingScreenName("myprof").getId(),
                text(profile, R.id.weibo_text));

        // C starts following myprof. Red reloads the profile, and the fans count goes from 1 to 2.
        client("myprof_c", "pw").beFriendWithSomebody(null, null, "myprof");
        key(main, KeyEvent.KEYCODE_PROG_RED);
        until(() -> "2".equals(text(profile, R.id.fans_count)));

        // Each block opens a screen whose R.id.right fragment must be of the matching class and
        // show the matching text. The three arrays are indexed together.
        int[] blocks = { R.id.blog, R.id.fav, R.id.follow, R.id.fans };
        Class<?>[] opened = { FragmentOtherStatues.class, FragmentFavouriteStatues.class,
                FragmentFollowersGrid.class, FragmentFansGrid.class };
        String[] shown = { "two", "fav me", "myprof_b", "myprof_c" };
        for (int i = 0; i < blocks.length; i++) {
            profile.findViewById(blocks[i]).performClick();
            ActivityAddAnimation screen = next(main);
            Fragment fragment = screen.getFragmentManager().findFragmentById(R.id.right);
            assertEquals(opened[i], fragment.getClass());
            String name = shown[i];
            until(() -> texts(fragment.getView()).contains(name));
        }
    }

    @Test
    public void otherProfileFollowsUnfollowsAndOpensItsKeysAndBlocks() throws Exception {
        // Othprof and b follow each other. This is why b's profile offers unfollowing and a direct
        // message.
        seed("account|othprof|pw|m||||", "account|othprof_b|pw|f|上海|b的介绍||", "follow|othprof|othprof_b",
                "follow|othprof_b|othprof", "status|op1|othprof_b|||||b says");
        ActivityMain main = login("othprof", "pw");
        Fragment grid = open(main, myProfile(main), R.id.follow);
        until(() -> texts(grid.getView()).contains("othprof_b"));
        // The first cell of myprof's following grid is b, and clicking it opens b's profile.
        shadowOf((GridView) grid.getView().findViewById(R.id.grid)).performItemClick(0);
        ActivityReplaceAnimation screen = next(grid.getActivity());
        View page = screen.getFragmentManager().findFragmentById(R.id.right).getView();
        assertEquals("othprof_b|上海|b的介绍", text(page, R.id.userName) + "|" + text(page, R.id.location_text) + "|"
                + text(page, R.id.selfintro_text));
        until(() -> bar(screen).equals("刷新|取消关注|@Ta|发私信"));
        View follow = page.findViewById(R.id.attention);
        assertTrue(follow.isShown());
        // The follow button's background resource shows the follow state: the unfollow picture
        // while following.
        assertEquals(R.drawable.bk_cancle_follow, shadowOf(follow.getBackground()).getCreatedFromResId());

        // Green toggles following. After an unfollow, b has no fans on the service; the second
        // green follows again and othprof is b's fan once more.
        key(screen, KeyEvent.KEYCODE_PROG_GREEN);
        until(() -> bar(screen).equals("刷新|关注|@Ta|发私信"));
        assertEquals(screen.getString(R.string.cancel_follow_success), toast());
        assertEquals(R.drawable.bk_follow, shadowOf(follow.getBackground()).getCreatedFromResId());
        assertEquals(0, client("othprof_b", "pw").getFansOfUser(null, null, "othprof_b", -1, 20).getUsers().length);
        key(screen, KeyEvent.KEYCODE_PROG_GREEN);
        until(() -> bar(screen).equals("刷新|取消关注|@Ta|发私信"));
        assertEquals(screen.getString(R.string.follow_success), toast());
        assertEquals("othprof",
                client("othprof_b", "pw").getFansOfUser(null, null, "othprof_b", -1, 20).getUsers()[0].getName());

        // Yellow starts the status sender (@Ta), and blue starts the message sender with b's name
        // as data.
        key(screen, KeyEvent.KEYCODE_PROG_YELLOW);
        assertEquals(FragmentWeiboSender.class.getName(),
                shadowOf(screen).getNextStartedActivity().getStringExtra("fragment_classname"));
        key(screen, KeyEvent.KEYCODE_PROG_BLUE);
        Intent message = shadowOf(screen).getNextStartedActivity();
        assertEquals(FragmentMessageSender.class.getName() + "|othprof_b",
                message.getStringExtra("fragment_classname") + "|" + message.getStringExtra("data"));

        int[] blocks = { R.id.blog, R.id.follow, R.id.fans };
        Class<?>[] opened = { FragmentOtherStatues.class, FragmentOtherFollowersGrid.class,
                FragmentOtherFansGrid.class };
        // The trailing newline makes the match a whole grid line, so "othprof" cannot match inside
        // "othprof_b".
        String[] shown = { "b says", "othprof\n", "othprof\n" };
        for (int i = 0; i < blocks.length; i++) {
            Fragment fragment = open(screen, page, blocks[i]);
            assertEquals(opened[i], fragment.getClass());
            String name = shown[i];
            until(() -> texts(fragment.getView()).contains(name));
        }
    }

    @Test
    public void userGridShowsAccountsLoadsNextPageAndOpensProfile() throws Exception {
        // Index 0 is the owner, 1..21 the accounts, 22..42 the owner's follows and 43 one extra
        // follow. Only ugrid_21 is male from 杭州, and ugrid_21 gains two fans: ugrid and ugrid_1.
        String[] lines = new String[44];
        lines[0] = "account|ugrid|pw|m||||";
        for (int i = 1; i <= 21; i++) {
            lines[i] = "account|ugrid_" + i + "|pw|" + (i == 21 ? "m|杭州" : "f|") + "|||";
            lines[21 + i] = "follow|ugrid|ugrid_" + i;
        }
        lines[43] = "follow|ugrid_1|ugrid_21";
        seed(lines);
        ActivityMain main = login("ugrid", "pw");
        Fragment fragment = open(main, myProfile(main), R.id.follow);
        GridView grid = (GridView) fragment.getView().findViewById(R.id.grid);
        until(() -> grid.getChildCount() > 0);
        // The first cell is ugrid_21, the last account followed, with its two fans.
        View first = grid.getChildAt(0);
        ImageView avatar = (ImageView) first.findViewById(R.id.portrait);
        until(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.ic_user_null);
        assertEquals("ugrid_21|男| 杭州|2", text(first, R.id.username) + "|" + text(first, R.id.sex) + "|"
                + text(first, R.id.location) + "|" + text(first, R.id.fans_counts));
        // An empty location still shows a single space, like the space before " 杭州".
        assertEquals(" ", text(grid.getChildAt(1), R.id.location));
        // 21 follows but 20 cells: the first page holds 20.
        assertEquals(20, grid.getCount());

        // Selecting the last cell and dragging upward makes the grid ask for the next page, which
        // brings the 21st user.
        grid.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        drag(grid);
        until(() -> grid.getCount() == 21);

        shadowOf(grid).performItemClick(0);
        ActivityReplaceAnimation screen = next(fragment.getActivity());
        View page = screen.getFragmentManager().findFragmentById(R.id.right).getView();
        assertEquals("ugrid_21", text(page, R.id.userName));
        // The fourth label is hidden here, unlike the mutual-follow case, where it reads "发私信".
        until(() -> bar(screen).equals("刷新|取消关注|@Ta|"));

        Fragment fans = open(screen, page, R.id.fans);
        GridView fansGrid = (GridView) fans.getView().findViewById(R.id.grid);
        // Ugrid_21's fans are ugrid and ugrid_1.
        until(() -> fansGrid.getCount() == 2);
        shadowOf(fansGrid).performItemClick(0);
        // The fan click's intent is handed to the already open profile screen through onNewIntent.
        // That screen then shows ugrid_1 in place of starting another.
        Intent reuse = shadowOf(fans.getActivity()).getNextStartedActivity();
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(screen, reuse);
        until(() -> "ugrid_1".equals(text(screen.getFragmentManager().findFragmentById(R.id.right).getView(),
                R.id.userName)));
    }

    // ---- helpers ----

    /** Opens the profile tab and waits for the profile. */
    static View myProfile(ActivityMain main) {
        main.findViewById(R.id.profile_radio).performClick();
        main.getFragmentManager().executePendingTransactions();
        View profile = content(main).getView();
        until(() -> text(profile, R.id.userName).length() > 0);
        return profile;
    }

    /** Clicks a profile block and returns the fragment of the screen it opens. */
    static Fragment open(Activity from, View profile, int block) throws Exception {
        profile.findViewById(block).performClick();
        Activity screen = next(from);
        return screen.getFragmentManager().findFragmentById(R.id.right);
    }

    /** The system bar's four labels, an empty one where hidden. */
    static String bar(Activity screen) {
        // A hidden label becomes "", so the joined string always has four slots, for example
        // "刷新|取消关注|@Ta|".
        String[] labels = new String[4];
        int[] ids = { R.id.txt_a, R.id.txt_b, R.id.txt_c, R.id.txt_d };
        for (int i = 0; i < 4; i++) {
            View v = screen.findViewById(ids[i]);
            labels[i] = v.isShown() ? text(v, ids[i]) : "";
        }
        return String.join("|", labels);
    }

    /** A finger drags the grid upwards, as when scrolling on towards its end. */
    private static void drag(GridView grid) {
        // Down in the middle, a move 200 px up 50 ms later, then up at the same point, all sharing
        // one down time.
        long t = SystemClock.uptimeMillis();
        float x = grid.getWidth() / 2f, y = grid.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 200, 0));
    }
}
