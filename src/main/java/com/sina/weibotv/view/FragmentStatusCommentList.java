/*
 * Lists the comments on a status passed under the "status" argument, requesting twenty per page by
 * page number. page is set to 1 for the first load and for refresh, and moves up by one on each
 * load-more. The colour keys and the option menu act on the comment selected in the list, and only
 * while the list has focus. Each option position maps to the matching optionContent entry.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.clark.log.Log;
import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.Status;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentStatusCommentList extends AbstractCommentListFragment{

	private static final Log LOG = Log.getLog(FragmentStatusCommentList.class.getSimpleName());
	private List<CommentOpen> commentTimeline;
	private Weibo weibo;
	private static final int GETCOUNT_EACH_TIME = 20;
	/**
	 * The order here fixes the positions handled in onActivityResult: 0 refresh through 5 exit.
	 */
	private static final String[] optionContent = new String[]{"刷新",
		"回复评论", "查看原微博", 
		"查看个人资料", "注销用户", "退出"};
	/**
	 * Holds the page number of the latest request; 1 is the first page.
	 */
	private volatile int page = 1;	
	private Status status;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commentTimeline = new ArrayList<CommentOpen>();
		setCommentList(commentTimeline);
		// The application object is cast to Weibo and kept in this class's own weibo field.
		weibo = (Weibo)(getActivity().getApplicationContext());
		status = (Status) getArguments().getSerializable("status");
		if(status == null) {
			// A missing status argument fails in onCreate, before any request can use its id.
			throw new NullPointerException();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The first load passes null as the last argument; a filled list only sets up the system
		// bar.
		if(commentTimeline.size() == 0) {
			weibo.getCommentsOfTheStatus(REFRESH_TIMELINE_ASYNC_ID
							                    , status.getId()
							                    , GETCOUNT_EACH_TIME
							                    , page = 1
							                    , this
							                    , null
							                    );
		}else{
			validateSystembar(this, "刷新", "查看个人资料", "回复评论", "");
		}
	}
	@Override
	protected void onLoadmore() {
		// ++page raises the counter before the call, so the first load-more after a fresh load
		// asks for page 2.
		weibo.getCommentsOfTheStatus(LOADMORE_TIMELINE_ASYNC_ID
						                    , status.getId()
						                    , GETCOUNT_EACH_TIME
						                    , ++page
						                    , this
						                    , commentslist
						                    );
		
	}
	@Override
	protected void onRefresh() {
		// The list is cleared first and page goes back to 1, so the refresh starts again from the
		// first page.
		commentslist.clear();
		weibo.getCommentsOfTheStatus(REFRESH_TIMELINE_ASYNC_ID
                , status.getId()
                , GETCOUNT_EACH_TIME
                , page = 1
                , this
                , commentslist
                );
	}

	@Override
	public void onClick(int keyCode) {
		if(keyCode == AbstractSystembarActivity.KEY_RED) {
			doRefresh();//刷新
		}else if(keyCode== AbstractSystembarActivity.KEY_GREEN) {
			// The green and yellow keys act only when the list has focus; otherwise the press is
			// just logged.
			if(listView.isFocused()){
				CommentOpen comment = (CommentOpen)listView.getSelectedItem();
				if(comment != null) {
					WeiboUtils.openUserShowPage(this, comment.getUser());
				}
			}else{
				LOG.i("ListView 没有焦点");
			}
		}else if(keyCode == AbstractSystembarActivity.KEY_YELLOW) {
			if(listView.isFocused()) {
				CommentOpen comment = (CommentOpen)listView.getSelectedItem();
				// A reply needs both a selected comment and the status it belongs to.
				if(comment != null && comment.getStatus() != null) {
					WeiboUtils.executeCommentStatus(this,comment.getStatus(), comment);
				}
			}else {
				LOG.i("ListView 没有焦点");
			}
		}else if(keyCode == AbstractSystembarActivity.KEY_MENU) {
			WeiboUtils.showOption(this, this.getActivity(), optionContent);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both operands are plain booleans, so & gives the same result as &&.
		boolean result = requestCode == WeiboUtils.OPTION_REQUEST_CODE & resultCode == Activity.RESULT_OK;
		if(!result) return ;
		int pos = data.getIntExtra("position", -1);
		switch(pos) {
			case 0: doRefresh(); break;
			case 1:
				if(listView.isFocused()) {
					CommentOpen comment = (CommentOpen)listView.getSelectedItem();
					if(comment != null && comment.getStatus() != null) {
						WeiboUtils.executeCommentStatus(this,comment.getStatus(), comment);
					}
				}else {
					LOG.i("ListView 没有焦点");
				}
				break;
			case 2:
				if(listView.isFocused()) {
					CommentOpen comment = (CommentOpen)listView.getSelectedItem();
					if(comment != null) {
						WeiboUtils.openStatusDetailPage(this,comment.getStatus());
					}
				}else {
					LOG.i("ListView 没有焦点");
				}
				break;
			case 3:
				// Position 3 opens the profile of the selected comment's author, as the green key
				// does.
				if(listView.isFocused()) {
					CommentOpen comment = (CommentOpen)listView.getSelectedItem();
					if(comment != null) {
						WeiboUtils.openUserShowPage(this, comment.getUser());
					}
				}else {
					LOG.i("ListView 没有焦点");
				}
				break;
			case 4: WeiboUtils.logout(this); break;
			case 5: WeiboUtils.exitApplication(this.getActivity()); break;
			default: throw new RuntimeException("Option位置错误!!");
		}
	}
}
