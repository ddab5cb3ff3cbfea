/*
 * Callback that takes an Intent and has a single method.
 */
package com.sina.weibotv.view;

import android.content.Intent;

interface AccountCallback {
    public void callback(Intent intent);
}
