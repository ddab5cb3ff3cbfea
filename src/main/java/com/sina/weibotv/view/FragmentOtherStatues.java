/*
 * Shows the status timeline of the user passed in the fragment arguments under "usershow",
 * requesting twenty entries at a time through weibo.mystatueTimeline with this fragment as the
 * callback. The list made in onCreate is the one handed to the base class. Refresh and load-more
 * read its first or last status id to decide the request arguments. The user is read in
 * onViewCreated, which runs before onResume, where the first request is sent only while the list
 * is empty.
 */
package com.sina.weibotv.view;

import android.os.Bundle;
import android.view.View;

import com.clark.log.Log;
import com.sina.openapi.entity.Status;
import com.sina.openapi.entity.UserShow;

import java.util.ArrayList;
import java.util.List;

public class FragmentOtherStatues extends AbstractStatusListFragment{

	private static final Log LOG = Log.getLog(FragmentOtherStatues.class.getSimpleName());
	private List<Status> otherStatueTimeline;
	private static final int REFRESH_TIMELINE_ASYNC_ID = 101;
	private static final int GETCOUNT_EACH_TIME = 20;
	private UserShow userShow;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.d("FragmentOtherStatues.onCreate()");
		otherStatueTimeline = new ArrayList<Status>();
		// The same list instance is kept here and given to the base class, so the size and id
		// checks below read that instance.
		setStatusList(otherStatueTimeline);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		userShow = (UserShow) getArguments().getSerializable("usershow");
		
		// A missing argument fails here, at view creation, rather than later inside a request.
		if(userShow == null) {
			throw new NullPointerException();
		}
		LOG.d("FragmentOtherStatues.userShow is not Null, userShow = " + userShow);
	}
	
	@Override
	public void onResume() {
		LOG.d("FragmentOtherStatues.onResume()");
		super.onResume();
		/* 屏蔽MoreView */
		hideMenuIcon();
		// Only an empty list triggers a load, so coming back to a filled fragment sends no
		// request.
		if(otherStatueTimeline.size() == 0) {
			weibo.mystatueTimeline(REFRESH_TIMELINE_ASYNC_ID, userShow.getId(), "", "", GETCOUNT_EACH_TIME,
					this);
		}
	}
	@Override
	protected void onLoadmore() {
		weibo.mystatueTimeline(LOADMORE_TIMELINE_ASYNC_ID
						, userShow.getId()
						, "", otherStatueTimeline.size() == 0?""  : otherStatueTimeline.get(otherStatueTimeline.size() - 1).getId()
						, GETCOUNT_EACH_TIME
						, this);
		
	}
	@Override
	protected void onRefresh() {
		weibo.mystatueTimeline(REFRESH_TIMELINE_ASYNC_ID
				, userShow.getId()
				, otherStatueTimeline.size() == 0?""  : otherStatueTimeline.get(0).getId()
				, ""
				, GETCOUNT_EACH_TIME
				, this);
	}
	@Override
	public void onClick(int keyCode) {
	}
	
	
}
