/*
 * Shows the users followed by the user passed in the "usershow" argument in the grid from
 * AbstractUserShowGridFragment, 20 per request. The list handed over with setStatusList decides,
 * while empty, that onResume loads the first page. Requests carry a numeric cursor that refresh
 * and the first load reset to -1 and each load-more advances by 20.
 */
package com.sina.weibotv.view;

import android.os.Bundle;
import android.view.View;

import com.clark.log.Log;
import com.sina.openapi.entity.UserShow;
import com.sina.weibotv.WeiboUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentOtherFollowersGrid extends AbstractUserShowGridFragment {
	private static final Log LOG = Log.getLog(FragmentOtherFollowersGrid.class
			.getSimpleName());
	private List<UserShow> otherFollowsTimeline;
	private static final int REFRESH_TIMELINE_ASYNC_ID = 101;
	private static final int GETCOUNT_EACH_TIME = 20;
	/**
	 * -1 means only the first page has been asked for; load-mores then send 20, 40, 60 and so on.
	 */
	private int cursor = -1;
	private UserShow userShow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.d("FragmentOtherFollowersGrid.onCreate()");
		super.onCreate(savedInstanceState);
		otherFollowsTimeline = new ArrayList<UserShow>();
		setStatusList(otherFollowsTimeline);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		userShow = (UserShow) getArguments().getSerializable("usershow");
		LOG.e("FragmentOtherFollowersGrid onViewCreated!!" + userShow);
		// Fails here when the argument is missing, since onResume, which runs after onViewCreated,
		// dereferences userShow.
		if (userShow == null) {
			throw new NullPointerException();
		}
		LOG.i(userShow + "");
	}

	@Override
	public void onClick(int keyCode) {
	}

	@Override
	public void onResume() {
		LOG.d("FragmentOtherFollowersGrid.onResume()");
		super.onResume();
		if (otherFollowsTimeline.size() == 0) {
			// The user id goes in two positions; cursor is reset to -1 for the first page.
			weibo.myFollowsTimeline(REFRESH_TIMELINE_ASYNC_ID, userShow.getId(), 
					userShow.getId(), userShow.getScreen_name(), cursor=-1 , GETCOUNT_EACH_TIME, this);
		}
	}

	@Override
	protected void onLoadmore() {
		weibo.myFollowsTimeline(LOADMORE_TIMELINE_ASYNC_ID, userShow.getId(), 
				userShow.getId(), userShow.getScreen_name(),cursor=cursor==-1?GETCOUNT_EACH_TIME:cursor+GETCOUNT_EACH_TIME , GETCOUNT_EACH_TIME, this);
	}

	@Override
	protected void onRefresh() {
		// Resets cursor so the next load-more starts again at 20.
		weibo.myFollowsTimeline(REFRESH_TIMELINE_ASYNC_ID, userShow.getId(), 
				userShow.getId(), userShow.getScreen_name(), cursor=-1 , GETCOUNT_EACH_TIME, this);
	}

	@Override
	void openUserShowPage(UserShow userShow) {
		WeiboUtils.openUserShowPage(this, userShow);
		
	}
}
