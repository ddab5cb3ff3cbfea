/*
 * Shows the user's favourited statuses, fetched page by page into a list created fresh in
 * onCreate. Resume and refresh both restart at page 1. Load-more pre-increments the page, so the
 * first load-more asks for page 2. When a detail screen reports that a favourite was cancelled,
 * that status is dropped from the list locally, without a new request.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.clark.log.Log;
import com.sina.openapi.entity.Status;
import com.sina.weibotv.WeiboUtils;

import java.util.ArrayList;
import java.util.List;

/******************************************
 * 收藏微博列表
 ******************************************/

public class FragmentFavouriteStatues extends AbstractStatusListFragment {

	private static final int REFRESH_TIMELINE_ASYNC_ID = 101;
	private static final Log LOG = Log.getLog(FragmentFavouriteStatues.class.getSimpleName());
	private List<Status> myFavTimeline;
	private int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.d("FragmentUserInforFav.onCreate()");
		super.onCreate(savedInstanceState);
		myFavTimeline = new ArrayList<Status>();
		setStatusList(myFavTimeline);
		setLayer(1);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		hideMenuIcon();
		// The page is reset along with the request, so a later load-more continues from page 2,
		// not from wherever an earlier visit stopped.
		page = 1;
		weibo.myFavTimeline(REFRESH_TIMELINE_ASYNC_ID, 1, this);
	}

	/**
	 * 取消收藏一条微博之后，将其从收藏列表中移除
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three checks must pass; any other request, a cancelled result or missing data goes
		// straight to the superclass.
		if (requestCode == WeiboUtils.DETAIL_WEIBO_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
			Status status = (Status) data.getSerializableExtra("cancel_favorites_status");
			if (status != null) {
				// List.remove(Object) matches by equals, so the returned copy is removed only if
				// Status equality matches it to an entry already in the list; otherwise nothing
				// changes.
				myFavTimeline.remove(status);
				notifyDataSetChangedAtOnce();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onLoadmore() {
		weibo.myFavTimeline(LOADMORE_TIMELINE_ASYNC_ID, ++page, this);
	}

	@Override
	protected void onRefresh() {
		weibo.myFavTimeline(REFRESH_TIMELINE_ASYNC_ID, page = 1, this);
	}

	@Override
	public void onClick(int keyCode) {
	}
	
}
