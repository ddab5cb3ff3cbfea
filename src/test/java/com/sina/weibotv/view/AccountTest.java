package com.sina.weibotv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.sina.weibotv.Host;
import com.sina.weibotv.R;

import org.junit.Test;

/** Issue 6: log in, auto-login, switch user, exit. */
public class AccountTest extends Host {

    @Test
    public void logInOpensMainScreenWithHomeTab() throws Exception {
        ActivityMain main = login("alice", "secret");
        Fragment content = main.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(String.valueOf(content), content instanceof FragmentFriendTimeline);
        assertEquals("alice", weibo().getAllUserNames().get(0));
    }
}
