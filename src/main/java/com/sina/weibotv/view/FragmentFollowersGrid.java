/*
 * Shows the accounts the user follows in a grid, using the same cursor paging as the fans grid but
 * calling myFollowsTimeline. The list is rebuilt empty in onCreate and refetched from cursor -1 on
 * every resume and refresh. Each load-more adds 20 before sending, giving 20, 40, 60 in turn. Keys
 * do nothing, and selecting a user opens that user's page.
 */
package com.sina.weibotv.view;

import android.os.Bundle;

import com.clark.log.Log;
import com.sina.openapi.entity.UserShow;
import com.sina.weibotv.WeiboUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentFollowersGrid extends AbstractUserShowGridFragment {

	private static final int REFRESH_TIMELINE_ASYNC_ID = 101;
	private static final int GETCOUNT_EACH_TIME = 20;
	private static final Log LOG = Log.getLog(FragmentFollowersGrid.class.getSimpleName());
	private List<UserShow> myFollowsTimeline;
	private int cursor = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.d("FragmentUserInforFollow.onCreate()");
		super.onCreate(savedInstanceState);
		myFollowsTimeline = new ArrayList<UserShow>();
		setStatusList(myFollowsTimeline);
		setLayer(1);
	}

	@Override
	public void onResume() {
		LOG.d("FragmentUserInforFollow.onResume()");
		super.onResume();
		cursor = -1;
		weibo.myFollowsTimeline(REFRESH_TIMELINE_ASYNC_ID, "", "", "", -1, GETCOUNT_EACH_TIME,
				FragmentFollowersGrid.this);
	}

	@Override
	protected void onLoadmore() {
		// The cursor is advanced before the request is sent, so two quick load-more calls send 20
		// and then 40 rather than repeating a page.
		weibo.myFollowsTimeline(LOADMORE_TIMELINE_ASYNC_ID, "", "", "",
				cursor = (cursor == -1 ? GETCOUNT_EACH_TIME : cursor + GETCOUNT_EACH_TIME), GETCOUNT_EACH_TIME,
				FragmentFollowersGrid.this);
	}

	@Override
	protected void onRefresh() {
		cursor = -1;
		weibo.myFollowsTimeline(REFRESH_TIMELINE_ASYNC_ID, "", "", "", -1, GETCOUNT_EACH_TIME,
				FragmentFollowersGrid.this);
	}

	@Override
	public void onClick(int keyCode) {		
	}

	@Override
	void openUserShowPage(UserShow user) {
		WeiboUtils.openUserShowPage(this, user);
	}

}
