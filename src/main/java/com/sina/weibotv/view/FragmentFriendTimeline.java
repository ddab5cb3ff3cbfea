/*
 * Shows the home friend timeline as a status list and drives its loading, paging and remote-key
 * actions. onCreate takes the list from weibo.getFriendTimeline() and hands that same object to
 * setStatusList, so reads of friendTimeline here see what the list shows. onResume either fetches
 * a first page or redisplays the items already held. onRefresh and onLoadmore build since_id or
 * max_id from the list's ends and request 20 more with this fragment as the callback. Colour keys
 * and the option menu lead to the same actions, with a menu choice returning to onActivityResult
 * as an index into optionContent.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.clark.log.Log;
import com.sina.openapi.entity.Status;
import com.sina.weibotv.WeiboUtils;

import java.util.List;

/**
 * 
 * 首页 微博正文
 * 
 */

public class FragmentFriendTimeline extends AbstractStatusListFragment
{
  
    private static final Log LOG = Log.getLog(FragmentFriendTimeline.class.getSimpleName());

    private List<Status> friendTimeline;

    /**
     * Page size passed as the count on every friendsTimeline request: first load, refresh and
     * load-more alike.
     */
    private static final int GETCOUNT_EACH_TIME = 20;

    /**
     * Option menu labels; a chosen entry comes back to onActivityResult as its index, so this
     * order must match the case numbers there (0 refresh through 10 exit).
     */
    private final static String[] optionContent = {"刷新", "发微博", "评论", "转发", "收藏", "提示音", "意见反馈", "清除图片缓存", "注销用户", "关于", "退出" };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // friendTimeline must be non-null from here on, since onResume, onRefresh and onLoadmore
        // read its size and lock on it without a null check.
        friendTimeline = weibo.getFriendTimeline();
        
        this.setStatusList(friendTimeline);
        
        this.setLayer(0);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // An empty list triggers a full fetch with both ids empty; otherwise the held items are
        // reused and only the display is redrawn.
        if (friendTimeline.size() == 0)
        {
            LOG.i("首页信息流没有缓存，加载新数据");
            weibo.friendsTimeline(REFRESH_TIMELINE_ASYNC_ID, "", "", GETCOUNT_EACH_TIME, this);
        }
        else
        {
            LOG.i("首页信息流加载缓存");
            
            /* 延迟刷新缓存数据的显示 */
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs one second after onResume, on the Handler created there, which is bound
                    // to the looper of the thread running onResume.
                    notifyDataSetChangedLater();
                }
            }, 1000);
        }

        /* 有刷新，发微博，评论，转发的Systembar */
        validateSystembar(FragmentFriendTimeline.this, "刷新", "发微博", "评论", "转发");
        showMenuIcon();
    }
    
    @Override
    protected void onLoadmore()
    {
        // The lock keeps the size check and the element read together against other code that
        // synchronizes on this same list.
        synchronized (friendTimeline)
        {
            String since_id = "";
            // Paging goes back from the oldest shown item: with 20 items whose last id is Z,
            // max_id is Z and since_id stays empty; an empty list sends both empty, the same as a
            // first load.
            String max_id = (friendTimeline.size() != 0) ? friendTimeline.get(friendTimeline.size() - 1).getId() : "";
            weibo.friendsTimeline(LOADMORE_TIMELINE_ASYNC_ID, since_id, max_id, GETCOUNT_EACH_TIME, this);
        }
    }

    @Override
    protected void onRefresh()
    {
        synchronized (friendTimeline)
        {
            // Refresh starts from the first (newest) entry: with first id A, the request carries
            // since_id A and an empty max_id; an empty list sends both empty.
            String since_id = (friendTimeline.size() != 0) ? friendTimeline.get(0).getId() : "";
            String max_id = "";
            weibo.friendsTimeline(REFRESH_TIMELINE_ASYNC_ID, since_id, max_id, GETCOUNT_EACH_TIME, this);
        }
    }
    
    @Override
    public void onClick(int keyCode)
    {
        // Red refreshes and green opens posting unconditionally; yellow and blue act on the
        // selected status only when the list has focus and a selection exists, otherwise they only
        // log a warning.
        if (keyCode == AbstractSystembarActivity.KEY_RED)
        {
            doRefresh();
        }
        else if (keyCode == AbstractSystembarActivity.KEY_GREEN)
        {
            WeiboUtils.executeSendingStatus(FragmentFriendTimeline.this);
        }
        else if (keyCode == AbstractSystembarActivity.KEY_YELLOW)
        {
            if (listView.isFocused())
            {
                Status status = (Status) listView.getSelectedItem();
                if (status != null)
                {
                    WeiboUtils.executeCommentStatus(FragmentFriendTimeline.this, status, null);
                }
                else
                {
                    LOG.w("微博为 null");
                }
            }
            else
            {
                LOG.w("ListView 没有聚焦");
            }
        }
        else if (keyCode == AbstractSystembarActivity.KEY_BLUE)
        {
            if (listView.isFocused())
            {
                Status status = (Status) listView.getSelectedItem();
                if (status != null)
                {
                    WeiboUtils.executeRepostingStatus(FragmentFriendTimeline.this, status);
                }
                else
                {
                    LOG.w("微博为 null");
                }
            }
            else
            {
                LOG.w("ListView 没有聚焦");
            }
        }
        else if (keyCode == AbstractSystembarActivity.KEY_MENU)
        {
            // Shows the labels in optionContent; onActivityResult maps a returned position back to
            // this same order.
            WeiboUtils.showOption(FragmentFriendTimeline.this, FragmentFriendTimeline.this.getActivity(), optionContent);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results for OPTION_REQUEST_CODE with RESULT_OK are handled; all others are ignored.
        if (requestCode == WeiboUtils.OPTION_REQUEST_CODE & resultCode == Activity.RESULT_OK)
        {
            // A result without a position extra yields -1, which no case matches, so it reaches
            // the default branch and throws, as does any index above 10.
            int position = data.getIntExtra("position", -1);
            switch (position)
            {
                // Cases 0 to 3 repeat the red, green, yellow and blue key actions of onClick, and
                // case 4 favourites the selection under the same focus and null checks.
                case 0:
                    doRefresh();
                    break;

                case 1:
                    WeiboUtils.executeSendingStatus(FragmentFriendTimeline.this);
                    break;

                case 2:
                    if (listView.isFocused())
                    {
                        Status status = (Status) listView.getSelectedItem();
                        if (status != null)
                        {
                            WeiboUtils.executeCommentStatus(FragmentFriendTimeline.this, status, null);
                        }
                        else
                        {
                            LOG.w("微博为 null");
                        }
                    }
                    else
                    {
                        LOG.w("ListView 没有聚焦");
                    }
                    break;

                case 3:
                    if (listView.isFocused())
                    {
                        Status status = (Status) listView.getSelectedItem();
                        if (status != null)
                        {
                            WeiboUtils.executeRepostingStatus(FragmentFriendTimeline.this, status);
                        }
                        else
                        {
                            LOG.w("微博为 null");
                        }
                    }
                    else
                    {
                        LOG.w("ListView 没有聚焦");
                    }
                    break;
                    
                case 4:
                    if (listView.isFocused())
                    {
                        Status status = (Status) listView.getSelectedItem();
                        if (status != null)
                        {
                            WeiboUtils.executeCreateFavoritesStatus(status, FragmentFriendTimeline.this.getActivity());
                        }
                        else
                        {
                            LOG.w("微博为 null");
                        }
                    }
                    else
                    {
                        LOG.w("ListView 没有聚焦");
                    }
                    break;
                   

                case 5:
                    WeiboUtils.setSoundSetting(FragmentFriendTimeline.this.getActivity());
                    break;


                case 6:
                    WeiboUtils.executeFeedback(FragmentFriendTimeline.this);
                    break;

                case 7:
                    WeiboUtils.removeCacheFiles(FragmentFriendTimeline.this.getActivity());
                    break;
                    
                case 8:
                    WeiboUtils.logout(FragmentFriendTimeline.this);
                    break;

                case 9:
                    WeiboUtils.executeAbout(FragmentFriendTimeline.this);
                    break;

                case 10:
                    WeiboUtils.exitApplication(FragmentFriendTimeline.this.getActivity());
                    break;
                default:
                    throw new RuntimeException("Option位置错误!!");
                    
            }
        }
    }
}
