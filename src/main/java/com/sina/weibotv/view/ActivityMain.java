/*
 * Main screen that keeps a tab fragment in the left pane and swaps one of five content fragments
 * into the right pane when the tab fragment calls the MainTabCallback methods. ensureFragments
 * creates all six fragments once and they are reused, and no swap happens while the activity is
 * paused. Two flags record why the activity is finishing: a restart after saved state, or a user
 * switch through onNewIntent. onDestroy shuts the application object down only when neither flag
 * is set, and Back asks for confirmation before leaving.
 */
package com.sina.weibotv.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.clark.log.Log;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

public class ActivityMain extends AbstractSystembarActivity implements MainTabCallback{
	private static final Log LOG=Log.getLog(ActivityMain.class.getSimpleName());
	
	/**
	 * The tab fragment is added to R.id.left once in onCreate; the other five only ever go into
	 * R.id.content.
	 */
	private Fragment maintabFragment;
	private Fragment friendTimelineFragment;
	private Fragment atTimelineFragment;
	private Fragment commentTimelineFragment;
	private Fragment messageTimelineFragment;
	private Fragment myselfInfomationFragment;
	private Weibo weibo;
	//暂停标志
	private boolean isPausing = false;
	//用来判断重启的flag
	private boolean isSwitchUser = false;
	/**
	 * Set when onCreate receives saved state and relaunches the app, so onDestroy skips the
	 * shutdown; onDestroy clears it again.
	 */
	private boolean isRestart = false;
	
	private FragmentManager fragmentManager;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		weibo = (Weibo)getApplicationContext();
		setContentView(R.layout.activity_main);
		fragmentManager = getFragmentManager();
		ensureFragments();
		// Saved state is not restored: the app is relaunched through WeiboUtils.restart, and this
		// instance finishes without adding any fragment.
		if(null != savedInstanceState){
			LOG.w("内存不够，重新启动!");
			WeiboUtils.restart(this);
			isRestart = true;
			finish();
		}
		else{
			// A launch that carries restart=true logs in again automatically before the tab
			// fragment is added.
			if(null != getIntent() && getIntent().getBooleanExtra("restart", false)){
				weibo.autoLogin();
			}
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.left, maintabFragment);
			fragmentTransaction.commit();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Set before finish so that onDestroy keeps the application object running for the splash
		// screen started after logout.
		isSwitchUser = true;
		finish();
		weibo.logout();
		Intent splashintent = new Intent(getApplicationContext(),ActivitySplash.class);
		startActivity(splashintent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		isPausing = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isPausing = true;
	}
	
	@Override
	protected void onDestroy() {
		// Shutdown happens only on a real exit; after a user switch or a restart, the matching
		// flag is reset instead and the application object is left running.
		if (!isSwitchUser && !isRestart) {
			fragmentManager = null;
			weibo.shutdown();
			weibo = null;
		} else if (isSwitchUser) {
			isSwitchUser = false;
		} else if (isRestart) {
			isRestart = false;
		}
		// Dropping the fragment references lets them be collected, and a new instance rebuilds
		// them through ensureFragments.
		maintabFragment = null;
		friendTimelineFragment = null;
		atTimelineFragment = null;
		commentTimelineFragment = null;
		messageTimelineFragment = null;
		myselfInfomationFragment = null;
		super.onDestroy();
	}
	
	/**
	 * ensureFragments	确保所有的Fragment有实例
	 */
	private void ensureFragments(){
		if(null == maintabFragment){
			maintabFragment = Fragment.instantiate(getApplicationContext(),
		    		FragmentMainTab.class.getCanonicalName());
		}
		if(null == friendTimelineFragment){
			friendTimelineFragment = Fragment.instantiate(getApplicationContext(),
					FragmentFriendTimeline.class.getCanonicalName());
		}
		if(null == atTimelineFragment){
			atTimelineFragment = Fragment.instantiate(getApplicationContext(),
					FragmentAtMeTimeline.class.getCanonicalName());
		}
		if(null == commentTimelineFragment){
			commentTimelineFragment = Fragment.instantiate(getApplicationContext(),
					FragmentMyCommentTimeline.class.getCanonicalName());
		}
		if(null == messageTimelineFragment){
			messageTimelineFragment = Fragment.instantiate(getApplicationContext(),
					FragmentMessageInteractionUser.class.getCanonicalName());
		}
		if(null == myselfInfomationFragment){
			myselfInfomationFragment = Fragment.instantiate(getApplicationContext(),
					FragmentMySelfInformation.class.getCanonicalName());
		}
	}

	/**
	 * onFriendTimelineCallback	回调函数，用于用户触发的切换FriendTimelineFragment
	 */
	@Override
	public void onFriendTimelineCallback() {
		// Skipped while paused, because committing a transaction after the state is saved is not
		// allowed; the request is dropped, not queued.
		if(false == isPausing){
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// replace removes whatever content fragment is showing, so only one occupies
			// R.id.content at a time; the other callbacks below work the same way.
			fragmentTransaction.replace(R.id.content,friendTimelineFragment);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * onAtTimelineCallback	回调函数，用于用户触发的切换AtTimelineFragment
	 */
	@Override
	public void onAtmeTimelineCallback() {
		if(false == isPausing){
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content,atTimelineFragment);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * onCommentTimelineCallback	回调函数，用于用户触发的切换CommentTimelineFragment
	 */
	@Override
	public void onCommentTimelineCallback() {
		if(false == isPausing){
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content,commentTimelineFragment);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * onMessageTimelineCallback	回调函数，用于用户触发的切换
	 */
	@Override
	public void onMessageTimelineCallback(){
		if(false == isPausing){
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content,messageTimelineFragment);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * onMyInfomationCallBack	回调函数，用于触发的切换
	 */
	@Override
	public void onMyInfomationCallback() {
		if(false == isPausing){
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.content,myselfInfomationFragment);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * onBackPressed	 重写退出方法，当用户在ActivityMain中点击返回时提供一个提示，提示用户是否真的退出
	 */
	@Override
	public void onBackPressed(){		
		// The default Back handling, which closes the activity, runs only from the dialog
		// listener, that is, only when WeiboUtils.setDialogText invokes it.
		WeiboUtils.setDialogText(this, "是否退出程序？", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityMain.super.onBackPressed();				
			}
		});
	}
}
