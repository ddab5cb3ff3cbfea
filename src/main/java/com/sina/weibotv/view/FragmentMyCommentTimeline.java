/*
 * Shows the comments the current user has received and acts on the selected comment by
 * remote-control key or option menu. The list comes from the application object and is handed to
 * the base class with setCommentList. This class reads the list's first and last ids to page and
 * removes entries after a delete. An empty list on resume triggers a first fetch; otherwise the
 * held data is redrawn without a request. Option-menu choices return through onActivityResult and
 * run the same actions as the keys, by position in optionContent.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.CommentOpen;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.WeiboUtils;

import java.util.List;

/**
 * 
 * 用户接收的评论时间线
 * 
 * 
 */
public class FragmentMyCommentTimeline extends AbstractCommentListFragment {

    private static final Log LOG = Log.getLog(FragmentMyCommentTimeline.class.getSimpleName());

    /**
     * Number of comments asked for in each refresh or load-more request.
     */
    private static final int GETCOUNT_EACH_TIME = 20;

    private List<CommentOpen> commentTimeline;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.i("FragmentReceiveCommentTimeline.onCreate");
        super.onCreate(savedInstanceState);
        commentTimeline = weibo.getCommentTimeline();
        setCommentList(commentTimeline);
        setLayer(0);
    }

    @Override
    public void onResume() {
        LOG.i("FragmentReceiveCommentTimeline.onResume");
        super.onResume();
        // An empty list means nothing has loaded yet, so both ids are passed as "" for a first
        // page.
        if (commentTimeline.size() == 0) {
            weibo.myReceiveCommentTimeline(REFRESH_TIMELINE_ASYNC_ID, "", "",
                    GETCOUNT_EACH_TIME, this);
        } else {
            notifyDataSetChangedAtOnce();
        }
        validateSystembar(this, "刷新", "查看原微博", "回复评论", "删除评论");
        showMenuIcon();
    }

    @Override
    protected void onLoadmore() {
        LOG.i("FragmentReceiveCommentTimeline.onLoadmore");
        // The list is locked while its last item's id is read, so other code that also locks the
        // list cannot change it mid-read. That id goes in the second id slot, or "" when the list
        // is empty.
        synchronized (commentTimeline) {
            weibo.myReceiveCommentTimeline(
                    LOADMORE_TIMELINE_ASYNC_ID,
                    "",
                    commentTimeline.size() != 0 ? commentTimeline.get(commentTimeline.size() - 1).getId() : "",
                    GETCOUNT_EACH_TIME, this);
        }
    }

    @Override
    protected void onRefresh() {
        LOG.i("FragmentReceiveCommentTimeline.onRefresh");
        synchronized (commentTimeline) {
            // Refresh passes the first item's id in the first id slot, or "" when the list is
            // empty, with the second slot left as "".
            weibo.myReceiveCommentTimeline(REFRESH_TIMELINE_ASYNC_ID, commentTimeline.size() != 0 ? commentTimeline
                    .get(0).getId() : "", "", GETCOUNT_EACH_TIME, this);
        }
    }

    @Override
    public void onClick(int keyCode) {
        if (keyCode == AbstractSystembarActivity.KEY_RED) {
            doRefresh();
        } else if (keyCode == AbstractSystembarActivity.KEY_YELLOW) {
            // Every selection action needs the list focused; otherwise it only logs.
            if (listView.isFocused()) {
                final CommentOpen commentOpen = (CommentOpen) listView.getSelectedItem();
                // Reply needs both a selected comment and its attached status.
                if (commentOpen != null && commentOpen.getStatus() != null) {
                    WeiboUtils.executeCommentStatus(this, commentOpen.getStatus(), commentOpen);
                }
            } else {
                LOG.i("ListView 没有焦点");
            }
        } else if (keyCode == AbstractSystembarActivity.KEY_GREEN) {
            if (listView.isFocused()) {
                CommentOpen commentOpen = (CommentOpen) listView.getSelectedItem();
                if (commentOpen != null) {
                    WeiboUtils.openStatusDetailPage(this, commentOpen.getStatus());
                }
            } else {
                LOG.i("ListView 没有焦点");
            }
        } else if (keyCode == AbstractSystembarActivity.KEY_BLUE) {
            if (listView.isFocused()) {
                final CommentOpen commentOpen = (CommentOpen) listView.getSelectedItem();
                if (commentOpen != null) {
                    // Request id 0 is enough because this anonymous callback serves only this
                    // request. On success the captured comment object is removed from the shared
                    // list and the list is redrawn.
                    weibo.destroyMyCommentOfOneStatus(0, commentOpen.getId(), new NetworkCallback() {

                        @Override
                        public void onSuccess(int id, Object result) {
                            weibo.showToast(R.string.delete_comment_success);
                            commentTimeline.remove(commentOpen);
                            notifyDataSetChangedAtOnce();
                        }

                        @Override
                        public void onException(int id, Throwable throwable) {
                            if (throwable instanceof WeiboOpenAPIException) {
                                weibo.showToast(throwable.getMessage());
                            } else if (!WeiboUtils.showNetConnectError(throwable, getActivity())) {
                                weibo.showToast(R.string.error_unknown);
                            }
                        }

                    });
                }
            } else {
                LOG.i("ListView 没有焦点");
            }
        } else if (keyCode == AbstractSystembarActivity.KEY_MENU) {
            WeiboUtils.showOption(this, getActivity(), optionContent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OPTION_REQUEST_CODE carries the option-menu result.
        boolean isSuccess = (requestCode == WeiboUtils.OPTION_REQUEST_CODE) & (resultCode == Activity.RESULT_OK);
        if (isSuccess) {
            // Positions are indexes into optionContent. For example, position 3 is "删除评论" and runs
            // the same delete as the blue key. With RESULT_OK the returned Intent is read without
            // a null check.
            switch (data.getIntExtra("position", -1)) {
                case 0:
                    doRefresh();
                    break;

                case 1:
                    if (listView.isFocused()) {
                        final CommentOpen commentOpen = (CommentOpen) listView.getSelectedItem();
                        if (commentOpen != null && commentOpen.getStatus() != null) {
                            WeiboUtils.executeCommentStatus(this, commentOpen.getStatus(), commentOpen);
                        }
                    } else {
                        LOG.i("ListView 没有焦点");
                    }
                    break;

                case 2:
                    if (listView.isFocused()) {
                        CommentOpen commentOpen = (CommentOpen) listView.getSelectedItem();
                        if (commentOpen != null) {
                            WeiboUtils.openStatusDetailPage(this, commentOpen.getStatus());
                        }
                    } else {
                        LOG.i("ListView 没有焦点");
                    }
                    break;

                case 3:
                    if (listView.isFocused()) {
                        final CommentOpen commentOpen = (CommentOpen) listView.getSelectedItem();
                        if (commentOpen != null) {
                            weibo.destroyMyCommentOfOneStatus(0, commentOpen.getId(), new NetworkCallback() {

                                @Override
                                public void onSuccess(int id, Object result) {
                                    weibo.showToast(R.string.delete_comment_success);
                                    commentTimeline.remove(commentOpen);
                                    notifyDataSetChangedAtOnce();
                                }

                                @Override
                                public void onException(int id, Throwable throwable) {
                                    if (throwable instanceof WeiboOpenAPIException) {
                                        weibo.showToast(throwable.getMessage());
                                    } else if (!WeiboUtils.showNetConnectError(throwable, getActivity())) {
                                        weibo.showToast(R.string.error_unknown);
                                    }
                                }

                            });
                        }
                    } else {
                        LOG.i("ListView 没有焦点");
                    }
                    break;

                case 4:
                    if (listView.isFocused()) {
                        CommentOpen commentOpen = (CommentOpen) listView.getSelectedItem();
                        if (commentOpen != null) {
                            // Only the option menu offers the author's profile; no colour key
                            // does.
                            WeiboUtils.openUserShowPage(this, commentOpen.getUser());
                        }
                    } else {
                        LOG.i("ListView 没有焦点");
                    }
                    break;

                case 5:
                    WeiboUtils.executeSendingStatus(this);
                    break;

                case 6:
                    WeiboUtils.logout(this);
                    break;

                case 7:
                    WeiboUtils.exitApplication(getActivity());
                    break;

                default:
                    // Any other position, including the -1 used when "position" is absent, throws.
                    throw new RuntimeException("Option位置错误!!");
            }
        }
    }

    /**
     * The order of the entries must match the case numbers in onActivityResult, or a choice would
     * run a different action.
     */
    private static final String[] optionContent = new String[] { "刷新", "回复评论", "查看原微博", "删除评论", "查看个人资料", "发微博", "注销用户",
            "退出" };
}
