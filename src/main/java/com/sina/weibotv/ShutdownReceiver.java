/*
 * Any broadcast received calls shutdown on the application object, cast to Weibo; the intent's
 * contents are ignored.
 */
package com.sina.weibotv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 微博退出时，应当调用的方法，所有的清理工作都应当在此执行
 * 
 */
public class ShutdownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Weibo weibo = ((Weibo)context.getApplicationContext());
		weibo.shutdown();
	}

}
