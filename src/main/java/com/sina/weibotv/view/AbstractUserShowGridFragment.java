/*
 * Base fragment that shows a grid of user profiles held in a list supplied by the subclass through
 * setStatusList. doRefresh and doLoadmore set actionState and call the subclass's onRefresh and
 * onLoadmore; the results return through onSuccess under the timeline ids, and those calls reset
 * the state to idle. A Handler batches redraws when avatars arrive and retries load-more while
 * another request is pending. Access to the user list is synchronized on the list itself across
 * the adapter, the click listener and the result handling.
 */
package com.sina.weibotv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.UserShow;
import com.sina.weibotv.ImageType;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

import java.util.List;

public abstract class AbstractUserShowGridFragment extends AbstractBaseFragment implements NetworkCallback {

    private static final Log LOG = Log.getLog(AbstractUserShowGridFragment.class.getSimpleName());

    private static final int ACTION_IDLE = 1, ACTION_REFRESH = 2, ACTION_LOADMORE = 3;
    protected static final int GET_IMAGE_ASYNC_ID = 100, REFRESH_TIMELINE_ASYNC_ID = 101, LOADMORE_TIMELINE_ASYNC_ID = 102;

    protected Weibo weibo;
    private BaseAdapter listAdapter;

    /**
     * Carries two kinds of message: ACTION_IDLE redraws the grid, ACTION_REFRESH asks for a
     * load-more.
     */
    private Handler discontinuousHandler;
    /**
     * Must be set through setStatusList before the grid draws, since the adapter locks on it and
     * reads it.
     */
    private List<UserShow> usershowlist;
    /**
     * Taps only open a user while this is ACTION_IDLE, and scroll-driven load-more waits for it.
     */
    private int actionState = ACTION_IDLE;
    /**
     * Set once a load-more returns nothing, and cleared when a refresh brings the first page back.
     */
    private volatile boolean nomore = false;
    private GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i("AbstractUserShowGridListFragment.onCreate");
        weibo = (Weibo) getActivity().getApplicationContext();
        discontinuousHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (getView() != null) {
                    switch (msg.what) {
                        case ACTION_IDLE:
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                            break;
                        case ACTION_REFRESH:
                            // Despite its name, this message starts a load-more, and it is re-sent
                            // every 500 ms until no other request is pending; once nomore is set
                            // it is dropped.
                            if (!nomore) {
                                if (actionState == ACTION_IDLE) {
                                    doLoadmore();
                                } else {
                                    sendEmptyMessageDelayed(ACTION_REFRESH, 500);
                                }
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            }

        };
    };

    abstract void openUserShowPage(UserShow ushow);

    @Override
    public void onResume() {
        super.onResume();
        hideMenuIcon();
    }

    @Override
    public void onDestroy() {
        discontinuousHandler.removeMessages(ACTION_IDLE);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_user_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        gridView = (GridView) view.findViewById(R.id.grid);//GridView
        listAdapter = new UserShowGridListAdapter();
        gridView.setCacheColorHint(0);
        gridView.setAdapter(listAdapter);
        gridView.setOnScrollListener(new GridScrollListener());
        gridView.setOnItemClickListener(new GridItemClickListener());
    }

    /**
     * Skipped once the server has returned an empty page, or when there is no view to update.
     */
    public final void doLoadmore() {
        if (!nomore && getView() != null) {
            actionState = ACTION_LOADMORE;
            // The redraw comes before the request so the grid reflects the new state while the
            // subclass fetches.
            notifyDataSetChangedAtOnce();
            onLoadmore();
        }
    }

    public final void doRefresh() {
        if (getView() != null) {
            actionState = ACTION_REFRESH;
            notifyDataSetChangedAtOnce();
            onRefresh();
        }
    }

    protected void setStatusList(List<UserShow> usershow) {
        this.usershowlist = usershow;
    }

    protected abstract void onLoadmore();

    protected abstract void onRefresh();

    /**
     * Coalesces redraws: each call pushes the pending one back, so ten avatars arriving 100 ms
     * apart cause one redraw 500 ms after the last.
     */
    protected void notifyDataSetChangedLater() {
        if (discontinuousHandler != null) {
            discontinuousHandler.removeMessages(ACTION_IDLE);
            discontinuousHandler.sendEmptyMessageDelayed(ACTION_IDLE, 500);
        }
    }

    protected void notifyDataSetChangedAtOnce() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSuccess(int id, Object result) {
        // A refresh or load-more result returns the state to idle; an avatar arriving meanwhile
        // does not.
        if (id == REFRESH_TIMELINE_ASYNC_ID || id == LOADMORE_TIMELINE_ASYNC_ID) {
            actionState = ACTION_IDLE;
        }
        if (getView() != null) {
            if (id == GET_IMAGE_ASYNC_ID) {
                notifyDataSetChangedLater();
            } else if (id == REFRESH_TIMELINE_ASYNC_ID) {
                List<UserShow> newDatas = (List<UserShow>) result;
                // An empty refresh keeps the current list and only tells the user there is nothing
                // new.
                if (newDatas.size() == 0) {
                    weibo.showToast(R.string.no_new_data);
                    notifyDataSetChangedAtOnce();
                } else {
                    synchronized (usershowlist) {
                        // A non-empty refresh replaces the list and clears nomore, so scrolling to
                        // the end can load more again.
                        nomore = false;
                        usershowlist.clear();
                        usershowlist.addAll(newDatas);
                        notifyDataSetChangedAtOnce();
                        gridView.setSelection(0);
                        WeiboUtils.playRefreshSound(weibo);
                    }
                }
            } else if (id == LOADMORE_TIMELINE_ASYNC_ID) {
                List<UserShow> newDatas = (List<UserShow>) result;
                if (newDatas.size() == 0) {
                    // An empty load-more marks the end, which stops further load-more requests
                    // until a refresh brings new data.
                    nomore = true;
                    weibo.showToast(R.string.no_new_data);
                    notifyDataSetChangedAtOnce();
                } else {
                    synchronized (usershowlist) {
                        usershowlist.addAll(newDatas);
                        notifyDataSetChangedAtOnce();
                        WeiboUtils.playRefreshSound(weibo);
                    }
                }
            }
        }
    }

    @Override
    public void onException(int id, Throwable throwable) {
        // The state is reset before the view check so a failure never leaves the grid stuck out of
        // idle.
        if (id == REFRESH_TIMELINE_ASYNC_ID || id == LOADMORE_TIMELINE_ASYNC_ID) {
            actionState = ACTION_IDLE;
        }
        if (throwable instanceof WeiboOpenAPIException) {
            weibo.showToast(throwable.getMessage());
        } else if (!WeiboUtils.showNetConnectError(throwable, getActivity())) {
            weibo.showToast(R.string.error_unknown);
        }
        if (getView() != null) {
            if (id == GET_IMAGE_ASYNC_ID) {
                /** 微博信息流加载图片失败 **/
                LOG.w("微博信息流加载图片失败", throwable);
            } else {
                /** 未知错误 **/
                LOG.w("未知错误", throwable);
            }
        }
    }

    /**
     * Reads the shared user list under its lock, so a refresh that replaces the contents cannot
     * interleave with counting or binding.
     */
    private class UserShowGridListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            synchronized (usershowlist) {
                return usershowlist.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return usershowlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across a refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled cells are reused; a new ListItemView is only built when the grid has
                // none to offer.
                convertView = new ListItemView(getActivity().getApplicationContext());
            }
            ListItemView itemView = (ListItemView) convertView;
            synchronized (usershowlist) {
                itemView.wrap(usershowlist.get(position));
            }
            return convertView;
        }
    }

    private class GridItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            synchronized (usershowlist) {
                // Taps during a refresh or a load-more do nothing.
                if (actionState == ACTION_IDLE) {
                    openUserShowPage(usershowlist.get(position));
                } else if (actionState == ACTION_REFRESH) {
                } else {
                }
            }
        }
    }

    private class GridScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                // Fires when a touch scroll starts with the last item on screen; for example the
                // first visible position 8 plus 4 children equals a list size of 12.
                if (view.getFirstVisiblePosition() + view.getChildCount() == usershowlist.size()) {
                    discontinuousHandler.sendEmptyMessage(ACTION_REFRESH);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    /**
     * One grid cell that keeps the user it shows, so rebinding the same user can skip the texts.
     */
    private class ListItemView extends RelativeLayout {
        private ImageView portrait;
        private TextView username, sex, location, fans_counts;
        private UserShow usershow;

        public ListItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        public ListItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.init();
        }

        public ListItemView(Context context) {
            super(context);
            this.init();
        }

        private void init() {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_usershow_item, this);
            portrait = (ImageView) findViewById(R.id.portrait);
            username = (TextView) findViewById(R.id.username);
            sex = (TextView) findViewById(R.id.sex);
            location = (TextView) findViewById(R.id.location);
            fans_counts = (TextView) findViewById(R.id.fans_counts);
        }

        /**
         * When equals reports the same user, only the image is reloaded, which picks up an avatar
         * that has arrived since; for a new user both images and texts are reloaded.
         */
        void wrap(UserShow u) {
            if (usershow == null) {
                usershow = u;
                loadTexts();
                loadimages();
            } else if (usershow.equals(u)) {
                loadimages();
            } else {
                usershow = u;
                loadimages();
                loadTexts();
            }
        }

        private void loadimages() {
            Bitmap bitmap = null;
            if (WeiboUtils.adjustNetConnect(getActivity())) {
                // Passes the fragment as the callback, so a late avatar comes back through
                // onSuccess and causes the batched redraw.
                bitmap = weibo.getImage(GET_IMAGE_ASYNC_ID, usershow.getProfile_image_url(), ImageType.PORTRAIT_PIC, AbstractUserShowGridFragment.this);
            }
            if (bitmap != null) {
                portrait.setImageBitmap(bitmap);
            } else {
                // The placeholder keeps a recycled cell from showing the previous user's avatar.
                portrait.setImageResource(R.drawable.ic_user_null);
            }
        }

        private void loadTexts() {
            username.setText(usershow.getScreen_name());
            sex.setText("m".equals(usershow.getGender()) ? getResources().getString(R.string.men) : getResources().getString(R.string.women));
            // Any gender other than "m" shows the women string, and the location gets a space in
            // front of it.
            location.setText(" " + usershow.getLocation());
            fans_counts.setText(WeiboUtils.formatBigNumber(usershow.getFollowers_count()));
        }
    }
}
