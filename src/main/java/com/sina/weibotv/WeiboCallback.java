/*
 * Start and shutdown hooks that Weibo invokes on every registered module.
 */
package com.sina.weibotv;

interface WeiboCallback {

    /**
     * 回调:微博开启
     */
    public void onWeiboStart();

    /**
     * 回调:微博退出
     */
    public void onWeiboShutdown();
}
