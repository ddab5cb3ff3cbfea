/*
 * Shows the timeline of statuses that mention the user in a list. The list is obtained from the
 * shared Weibo application object rather than created here. On resume it is fetched only if empty,
 * and otherwise just redrawn. Refresh and load-more send asynchronous requests tagged with an ID,
 * bounded by the first or last item's ID, and this fragment is passed as the receiver of the
 * result. Colour keys and an options menu act on the status selected in the focused list.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.clark.log.Log;
import com.sina.openapi.entity.Status;
import com.sina.weibotv.WeiboUtils;

import java.util.List;

public class FragmentAtMeTimeline extends AbstractStatusListFragment {

	/**
	 * Label order must match the positions handled in onActivityResult (0 refresh through 6 exit);
	 * reordering the labels changes what each choice does.
	 */
	private static final String[] optionContent = { "刷新", "评论", "转发", "发微博", "收藏", "注销用户", "退出" };
	/**
	 * Tag for refresh requests; load-more uses LOADMORE_TIMELINE_ASYNC_ID, which is not defined
	 * here.
	 */
	private static final int REFRESH_TIMELINE_ASYNC_ID = 101;
	private static final int GETCOUNT_EACH_TIME = 20;
	private static final Log LOG = Log.getLog(FragmentAtMeTimeline.class.getSimpleName());
	private List<Status> atmeTimeline;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		atmeTimeline = weibo.getAtMeTimeline();
		setStatusList(atmeTimeline);
		setLayer(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// An empty list triggers a full fetch with both ID bounds empty. A non-empty list is
		// redrawn from memory without a request.
		if (atmeTimeline.size() == 0) {
			weibo.atmeTimeline(REFRESH_TIMELINE_ASYNC_ID, "", "", GETCOUNT_EACH_TIME, FragmentAtMeTimeline.this);
		} else {
			notifyDataSetChangedAtOnce();
		}

		validateSystembar(this, "刷新", "收藏", "评论", "转发");
		showMenuIcon();
	}

	@Override
	protected void onLoadmore() {
		// Holds the list's lock while reading the last item's ID, which goes in the third
		// argument. onRefresh instead puts the first item's ID in the second argument. An empty
		// list sends empty strings in both cases.
		synchronized (atmeTimeline) {
			weibo.atmeTimeline(LOADMORE_TIMELINE_ASYNC_ID, "", atmeTimeline.size() == 0 ? "" : atmeTimeline.get(atmeTimeline.size() - 1)
					.getId(), GETCOUNT_EACH_TIME, FragmentAtMeTimeline.this);
		}
	}

	@Override
	protected void onRefresh() {
		synchronized (atmeTimeline) {
			weibo.atmeTimeline(REFRESH_TIMELINE_ASYNC_ID, atmeTimeline.size() == 0 ? "" : atmeTimeline.get(0).getId(),
					"", GETCOUNT_EACH_TIME, FragmentAtMeTimeline.this);
		}
	}

	@Override
	public void onClick(int button) {
		// Red refreshes; yellow comments, blue reposts and green favourites the selected status.
		// Those three act only when the list has focus and an item is selected; otherwise the key
		// is logged and ignored.
		if (button == AbstractSystembarActivity.KEY_RED) {
			doRefresh();
		} else if (button == AbstractSystembarActivity.KEY_YELLOW) {
			if (listView.isFocused()) {
				Status status = (Status) getListView().getSelectedItem();
				if (status != null) {
					WeiboUtils.executeCommentStatus(this, status, null);
				}
			} else {
				LOG.i("ListView 没有获得光标");
			}
		} else if (button == AbstractSystembarActivity.KEY_BLUE) {
			if (listView.isFocused()) {
				Status status = (Status) getListView().getSelectedItem();
				if (status != null) {
					WeiboUtils.executeRepostingStatus(this, status);
				}
			} else {
				LOG.i("ListView 没有获得光标");
			}
		} else if (button == AbstractSystembarActivity.KEY_GREEN) {
			if (listView.isFocused()) {
				Status status = (Status) listView.getSelectedItem();
				if (status != null) {
					WeiboUtils.executeCreateFavoritesStatus(status, getActivity());
				} else {
					LOG.w("微博为 null");
				}
			} else {
				LOG.w("ListView 没有聚焦");
			}
		} else if (button == AbstractSystembarActivity.KEY_MENU) {
			WeiboUtils.showOption(this, getActivity(), optionContent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 选项菜单返回的结果
		if (requestCode == WeiboUtils.OPTION_REQUEST_CODE & resultCode == Activity.RESULT_OK) {
			int pos = data.getIntExtra("position", -1);
			switch (pos) {
			case 0:
				doRefresh();
				break;
			case 1:
				if (listView.isFocused()) {
					Status status = (Status) listView.getSelectedItem();
					if (status != null) {
						WeiboUtils.executeCommentStatus(this, status, null);
					} else {
						LOG.w("微博为 null");
					}
				} else {
					LOG.w("ListView 没有聚焦");
				}
				break;
			case 2:
				if (listView.isFocused()) {
					Status status = (Status) listView.getSelectedItem();
					if (status != null) {
						WeiboUtils.executeRepostingStatus(this, status);
					} else {
						LOG.w("微博为 null");
					}
				} else {
					LOG.w("ListView 没有聚焦");
				}
				break;
			case 3:
				WeiboUtils.executeSendingStatus(this);
				break;
			case 4:
				if (listView.isFocused()) {
					Status status = (Status) listView.getSelectedItem();
					if (status != null) {
						WeiboUtils.executeCreateFavoritesStatus(status, getActivity());
					} else {
						LOG.w("微博为 null");
					}
				} else {
					LOG.w("ListView 没有聚焦");
				}
				break;
			case 5:
				WeiboUtils.logout(this);
				break;
			case 6:
				// Exit is delegated to the activity's Back handling rather than finishing it
				// directly.
				getActivity().onBackPressed();
				break;
			default:
				throw new RuntimeException("Option位置错误!!");
			}
		}
	}
}
