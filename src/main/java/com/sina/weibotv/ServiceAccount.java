/*
 * Handles account login requests that arrive as ACTION_ACCOUNT intents and reports each outcome by
 * broadcasting an ActivitySplash.ACTION_RECEIVER intent with a "result" extra. Auto-login runs
 * synchronously inside run() and stops the service at once. Login with the intent's name and
 * password runs through weibo.login, and the service finishes it in the NetworkCallback methods,
 * which match the LOGIN_ASYNC_ID tag, broadcast and then stop the service. The weibo field is set
 * lazily by ensureWeibo, which must run before any method uses it.
 */
package com.sina.weibotv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.weibotv.view.ActivitySplash;

public class ServiceAccount extends Service implements NetworkCallback {

	private static final Log LOG = Log.getLog(ServiceAccount.class
			.getSimpleName());

	public static final String ACTION_ACCOUNT = "com.sina.weibotv.ACCOUNT";

	/**
	 * weibo.login receives this tag, and onSuccess and onException switch on it to recognise this
	 * login among other callback ids.
	 */
	private static final int LOGIN_ASYNC_ID = 100;

	public static final int SERVICE_ACTION_LOGIN = 1;
	public static final int SERVICE_ACTION_AUTOLOGIN = 2;
	public static final int SERVICE_ACTION_LOGOUT = 3;

	private Weibo weibo;

	@Override
	public IBinder onBind(Intent intent) {
		ensureWeibo();
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LOG.d("ServiceAccount.onStartCommand()");
		// With a null intent, the service stops itself and returns without touching weibo.
		if (intent == null) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
		// ensureWeibo must come before run(), which dereferences weibo; any other action throws
		// IllegalArgumentException.
		if (ACTION_ACCOUNT.equals(action)) {
			ensureWeibo();
			run(intent);
			return super.onStartCommand(intent, flags, startId);
		} else {
			throw new IllegalArgumentException();
		}
	}

	private void run(Intent intent) {
		LOG.d("ServiceAccount.run()");
		// A missing extra gives -1. Every value except AUTOLOGIN and LOGIN, including -1 and
		// SERVICE_ACTION_LOGOUT, reaches the default branch and throws.
		int action = intent.getIntExtra("action", -1);
		switch (action) {
		case SERVICE_ACTION_AUTOLOGIN:
		{
			// The login is only tried when a current user exists; otherwise res stays false and
			// RESULT_ERROR is broadcast.
			boolean res = false;
			if(weibo.hasCurrentUser()) {
				res = weibo.autoLogin();
			}
			Intent receiverIntent = new Intent(ActivitySplash.ACTION_RECEIVER);
			if(res) {
				LOG.i("登录成功");
				receiverIntent.putExtra("result", ActivitySplash.RESULT_OK);
			} else {
				receiverIntent.putExtra("result", ActivitySplash.RESULT_ERROR);
			}
			sendBroadcast(receiverIntent);
			stopSelf();
			break;
		}
		case SERVICE_ACTION_LOGIN:
		{
			String username = intent.getStringExtra("name");
			String password = intent.getStringExtra("password");
			// This returns before the login completes, so the service stays alive until onSuccess
			// or onException calls stopSelf.
			weibo.login(LOGIN_ASYNC_ID, username, password, this);
			break;
		}
		default:
			throw new IllegalStateException("No action id found!");
		}
	}
	
	/**
	 * The application object must be a Weibo, or this cast throws ClassCastException.
	 */
	private void ensureWeibo() {
		if(weibo == null) {
			weibo = ((Weibo)getApplicationContext());
		}
	}

	@Override
	public void onSuccess(int id, Object obj) {
		LOG.d("ServiceAccount.onSuccess()");
		switch(id) {
		case LOGIN_ASYNC_ID:
		{
			Intent intent = new Intent(ActivitySplash.ACTION_RECEIVER);
			// The cast and unboxing need obj to be a non-null Boolean.
			if((Boolean)obj) {
				LOG.i("登录成功");
				intent.putExtra("result", ActivitySplash.RESULT_OK);
			} else {
				LOG.w("账户系统添加账户失败");
				intent.putExtra("result", ActivitySplash.RESULT_ERROR);
			}
			sendBroadcast(intent);
			break;
		}
		}
		// This runs for every id, so any success callback ends the service.
		stopSelf();
	}

	@Override
	public void onException(int id, Throwable throwable) {
		// An API exception also shows its message as a toast; any other throwable is only logged
		// here.
		if(throwable instanceof WeiboOpenAPIException) {
			weibo.showToast(throwable.getMessage());
		} else {
			LOG.d("ServiceAccount.onException()");
		}
		switch(id) {
		case LOGIN_ASYNC_ID:
		{
			LOG.w("登录失败", throwable);
			Intent intent = new Intent(ActivitySplash.ACTION_RECEIVER);
			intent.putExtra("result", ActivitySplash.RESULT_EXCEPTION);
			intent.putExtra("exception", throwable);
			// If showNetConnectError returns true, only RESULT_NET_EXCEPTION is broadcast, with no
			// exception extra. Otherwise RESULT_EXCEPTION is sent with the throwable attached.
			if (WeiboUtils.showNetConnectError(throwable, getApplication())) {
				Intent intentError = new Intent(
						ActivitySplash.ACTION_RECEIVER);
				intentError.putExtra("result", ActivitySplash.RESULT_NET_EXCEPTION);
				sendBroadcast(intentError);
			} else {
				sendBroadcast(intent);
			}
			break;
		}
		default:
			LOG.e("未知错误", throwable);
			break;
		}
		stopSelf();
	}

}
