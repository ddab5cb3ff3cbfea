/*
 * A LinkMovementMethod handed out as one lazily created shared instance, so clickable spans in
 * text views respond to clicks.
 */
package com.sina.weibotv.view;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * 让微博正文中的@昵称, 话题和链接可以点击
 */
public class MyMovementMethod extends LinkMovementMethod {

    private static MyMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new MyMovementMethod();
        }
        return instance;
    }
}
