/*
 * Callbacks for switching the main screen among timelines, messages and user info.
 */
package com.sina.weibotv.view;

interface MainTabCallback {

	public void onFriendTimelineCallback();

	public void onAtmeTimelineCallback();

	public void onCommentTimelineCallback();

	public void onMessageTimelineCallback();

	public void onMyInfomationCallback();
}
