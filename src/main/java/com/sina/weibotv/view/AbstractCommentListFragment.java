/*
 * Shows a list of comments whose rows depend on a three-value action state: idle, refreshing or
 * loading more. doRefresh and doLoadmore set that state, redraw at once and call the subclass's
 * onRefresh or onLoadmore, whose results come back through onSuccess or onException with a request
 * id. Those callbacks put new comments at the top or end of commentslist, return the state to idle
 * and redraw. Avatar arrivals also come through onSuccess and schedule one delayed, merged redraw
 * on a Handler. The adapter and click listener lock on commentslist and read actionState there, so
 * setCommentList must be given a non-null list before the list is drawn or tapped.
 */
package com.sina.weibotv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.CommentOpen;
import com.sina.weibotv.ImageType;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class AbstractCommentListFragment extends AbstractBaseFragment implements
		NetworkCallback {
	private static final Log LOG = Log
			.getLog(AbstractCommentListFragment.class.getSimpleName());
	/**
	 * Shared formatter for the "last updated" time in loading rows, giving month-day and
	 * hour:minute.
	 */
	static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat(
			"MM-dd HH:mm");

	/**
	 * Row layouts: idle adds a load-more row at the end; refresh adds a loading row at the top and
	 * keeps load-more at the end; load-more turns the end row into a loading row.
	 */
	private static final int ACTION_IDLE = 1;
	private static final int ACTION_REFRESH = 2;
	private static final int ACTION_LOADMORE = 3;

	/**
	 * Ids passed with each async request and handed back to onSuccess or onException to tell which
	 * request finished.
	 */
	protected static final int GET_IMAGE_ASYNC_ID = 100;
	protected static final int REFRESH_TIMELINE_ASYNC_ID = 101;
	protected static final int LOADMORE_TIMELINE_ASYNC_ID = 102;

	protected List<CommentOpen> commentslist;
	private int actionState = ACTION_IDLE;
	/**
	 * Starts at construction time and moves forward on each successful refresh or load-more;
	 * loading rows show it.
	 */
	private long lastUpdateDate = System.currentTimeMillis();

	private Handler discontinuousHandler;
	protected ListView listView;
	private BaseAdapter listAdapter;
	protected Weibo weibo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LOG.i("AbstractCommentListFragment.onCreate");

		weibo = ((Weibo) getActivity().getApplicationContext());

		// Message 1 means "redraw the list"; notifyDataSetChangedLater sends it so that bursts of
		// updates become one redraw.
		discontinuousHandler = new Handler() {
			public void handleMessage(Message msg) {
				// After the view is destroyed a late message does nothing.
				if (getView() == null)
					return;
				switch (msg.what) {
				// 延迟合并刷新列表
				case 1:
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
						setListShown(true);
					}
					break;
				}
				super.handleMessage(msg);
			}
		};

	}

	@Override
	public void onDestroy() {
		// Drops any pending redraw so it cannot run after the fragment is gone.
		discontinuousHandler.removeMessages(1);
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LOG.i("AbstractCommentListFragment.onViewCreated");
		// The inflated layout must contain a ListView with android.R.id.list, or the following
		// calls fail.
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setDividerHeight(0);
		listView.setSelector(R.drawable.bk_list_item);
		listAdapter = new CommentListAdapter();
		listView.setCacheColorHint(0);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ListItemClickListener());
		listView.requestFocus();
	}

	protected void setCommentList(List<CommentOpen> list) {
		this.commentslist = list;
	}

	/**
	 * Each call cancels the pending message and re-sends it 500 ms later, so only the last call of
	 * a burst counts: avatars arriving at 0, 200 and 400 ms give one redraw at 900 ms. Before
	 * onCreate the handler is null and the call is ignored.
	 */
	protected void notifyDataSetChangedLater() {
		if (discontinuousHandler != null) {
			discontinuousHandler.removeMessages(1);
			discontinuousHandler.sendEmptyMessageDelayed(1, 500);
		}
	}

	/**
	 * Skipped while there is no adapter or no view, as before onViewCreated or after the view is
	 * destroyed.
	 */
	protected void notifyDataSetChangedAtOnce() {
		if (listAdapter != null && this.getView() != null) {
			listAdapter.notifyDataSetChanged();
			setListShown(true);
		}
	}

	/**
	 * Only FragmentStatusCommentList changes its labels: an empty list leaves just "refresh",
	 * otherwise the profile and reply labels appear too.
	 */
	private void changeSystembarText(List<CommentOpen> commentslist) {// 改变systembar右侧文字
		if (this instanceof FragmentStatusCommentList) {
			if (commentslist.size() == 0) {
				validateSystembar(this, "刷新", "", "", "");
			} else {
				validateSystembar(this, "刷新", "查看个人资料", "回复评论", "");// 改变systembar文字

			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int id, Object object) {
		// A refresh or load-more result goes back to idle before any notify, so the adapter drops
		// its loading row, and moves the "last updated" time shown in the loading row. An avatar
		// arriving meanwhile changes neither.
		if (id == REFRESH_TIMELINE_ASYNC_ID || id == LOADMORE_TIMELINE_ASYNC_ID) {
			this.actionState = ACTION_IDLE;
			this.lastUpdateDate = System.currentTimeMillis();
		}
		if (id == GET_IMAGE_ASYNC_ID) {// 获取头像成功后通知页面刷新
			this.notifyDataSetChangedLater();
		} else if (id == REFRESH_TIMELINE_ASYNC_ID) {// 刷新微博信息流的评论或@我的, 最新的微博列表
			// The result is taken to be a list of comments; the cast is not checked at run time.
			List<CommentOpen> newDatas = (List<CommentOpen>) object;
			// An empty result still needs the redraw, since the loading row has to go away now
			// that the state is idle.
			if (newDatas.size() == 0) {
				changeSystembarText(commentslist);// 改变systembar右侧文字
				weibo.showToast(R.string.no_new_data);
				this.notifyDataSetChangedAtOnce();
			} else {
				// The new comments go on top of commentslist; the list is then scrolled back to
				// the top.
				synchronized (commentslist) {
					// With 20 comments shown and 5 new, the new ones take positions 0 to 4 and the
					// old ones shift to 5 to 24; the state is already idle, so the adapter reports
					// 26 rows.
					commentslist.addAll(0, newDatas);
					this.notifyDataSetChangedAtOnce();
					listView.setSelection(0);
					WeiboUtils.playRefreshSound(weibo);
					changeSystembarText(commentslist);// 改变systembar右侧文字
				}				
			}
			
		} else if (id == LOADMORE_TIMELINE_ASYNC_ID) {// 加载更多评论
			List<CommentOpen> newDatas = (List<CommentOpen>) object;
			if (newDatas.size() == 0) {
				changeSystembarText(commentslist);// 改变systembar右侧文字
				weibo.showToast(R.string.no_new_data);
				this.notifyDataSetChangedAtOnce();
			} else {
				synchronized (commentslist) {
					// Older comments go at the end: 20 shown plus 10 loaded gives 30 comments and
					// 31 rows with the load-more row.
					commentslist.addAll(newDatas);
					this.notifyDataSetChangedAtOnce();
					WeiboUtils.playRefreshSound(weibo);
					changeSystembarText(commentslist);// 改变systembar右侧文字
				}				
			}
		}
	}

	@Override
	public void onException(int id, Throwable throwable) {

		// API errors show the server message. Other errors show the network message, or the
		// generic one when showNetConnectError returns false. A failed refresh or load-more goes
		// back to idle, and the list is redrawn at once, as its row count follows the state.
		if (throwable instanceof WeiboOpenAPIException) {
			weibo.showToast(throwable.getMessage());
		} else if (!WeiboUtils.showNetConnectError(throwable, getActivity())) {
			weibo.showToast(R.string.error_unknown);
		}
		if (id == REFRESH_TIMELINE_ASYNC_ID || id == LOADMORE_TIMELINE_ASYNC_ID) {
			this.actionState = ACTION_IDLE;
		}
		// Runs for every id, image failures included, so the loading row disappears right after a
		// failed request.
		this.notifyDataSetChangedAtOnce();
		if (id == GET_IMAGE_ASYNC_ID) {// 获取微博信息流图片失败
			LOG.w("微博信息流加载图片失败", throwable);
		} else {
			LOG.w("未知错误", throwable);
		}
	}

	/**
	 * Setting the state before redrawing makes the end row a loading row before the request
	 * starts. The state goes back to idle only in onSuccess or onException with a refresh or
	 * load-more id. Without a view the call does nothing.
	 */
	final public void doLoadmore() {
		if (this.getView() != null) {
			this.actionState = ACTION_LOADMORE;
			this.notifyDataSetChangedAtOnce();
			onLoadmore();
		}
	}

	/**
	 * Like doLoadmore, but the state adds a loading row at the top, above the comments.
	 */
	final public void doRefresh() {
		if (this.getView() != null) {
			this.actionState = ACTION_REFRESH;
			this.notifyDataSetChangedAtOnce();
			onRefresh();
		}
	}

	/**
	 * Maps list positions onto commentslist according to actionState; getCount, getItem, getView
	 * and the click listener all use the same mapping.
	 */
	private class CommentListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			synchronized (commentslist) {
				if (actionState == ACTION_IDLE) {
					return commentslist.size() + 1;
				} else if (actionState == ACTION_REFRESH) {
					return commentslist.size() + 2;
				} else if (actionState == ACTION_LOADMORE) {
					return commentslist.size() + 1;
				}
			}

			// Reached only if actionState holds none of the three constants.
			throw new IllegalStateException();
		}

		@Override
		public Object getItem(int position) {
			synchronized (commentslist) {
				if (actionState == ACTION_IDLE) {
					if (position == commentslist.size()) {
						// loadmore
						return null;
					} else {
						return commentslist.get(position);
					}
				} else if (actionState == ACTION_REFRESH) {
					if (position == 0) {
						// loading
						return null;
					} else if (position == commentslist.size() + 1) {
						// loadmore
						return null;
					} else {
						return commentslist.get(position - 1);
					}
				} else if (actionState == ACTION_LOADMORE) {
					if (position == commentslist.size()) {
						return null;
					} else {
						return commentslist.get(position);
					}
				}
			}
			throw new IllegalStateException();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			synchronized (commentslist) {
				if (actionState == ACTION_IDLE) {
					// 两种列表项(一种是微博,另一种是loadmore)
					if (position == commentslist.size()) {
						if (!(convertView instanceof ListLoadmore))
							convertView = new ListLoadmore(weibo);
						return convertView;
					} else {
						if (!(convertView instanceof ListItemView))
							convertView = new ListItemView(weibo);

						ListItemView itemView = (ListItemView) convertView;
						itemView.wrap(commentslist.get(position));

						return convertView;
					}
				} else if (actionState == ACTION_REFRESH) {
					// 三种列表项
					if (position == 0) {
						if (!(convertView instanceof ListLoading))
							convertView = new ListLoading(weibo);

						ListLoading itemView = (ListLoading) convertView;
						itemView.setTextBottom(lastUpdateDate);

						return convertView;
					} else if (position == commentslist.size() + 1) {
						if (!(convertView instanceof ListLoadmore))
							convertView = new ListLoadmore(weibo);
						return convertView;
					} else {
						if (!(convertView instanceof ListItemView))
							convertView = new ListItemView(weibo);

						ListItemView itemView = (ListItemView) convertView;
						itemView.wrap(commentslist.get(position - 1));

						return convertView;
					}
				} else if (actionState == ACTION_LOADMORE) {
					if (position == commentslist.size()) {
						if (!(convertView instanceof ListLoading))
							convertView = new ListLoading(weibo);

						ListLoading itemView = (ListLoading) convertView;
						itemView.setTextBottom(lastUpdateDate);

						return convertView;
					} else {
						if (!(convertView instanceof ListItemView))
							convertView = new ListItemView(weibo);

						ListItemView itemView = (ListItemView) convertView;
						itemView.wrap(commentslist.get(position));

						return convertView;
					}
				}
			}

			throw new IllegalStateException();
		}
	}

	/**
	 * In idle, tapping the last row starts load-more. While a request runs, tapping the loading or
	 * load-more row does nothing, and comment rows open with the same position shift as the
	 * adapter.
	 */
	private class ListItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			synchronized (commentslist) {
				if (actionState == ACTION_IDLE) {
					if (position == commentslist.size()) {
						doLoadmore();
					} else {
						openCommentPage(commentslist.get(position));
					}
				} else if (actionState == ACTION_REFRESH) {
					if (position == 0) {
						// none
					} else if (position == commentslist.size() + 1) {
						// none
					} else {
						openCommentPage(commentslist.get(position - 1));
					}
				} else if (actionState == ACTION_LOADMORE) {
					if (position == commentslist.size()) {
						// none
					} else {
						openCommentPage(commentslist.get(position));
					}
				}
			}
		}
	}

	/**
	 * One comment row; it keeps the comment it last showed in c to decide whether its text must be
	 * rebuilt.
	 */
	private class ListItemView extends RelativeLayout {
		private ImageView portrait;
		private TextView content1;

		private TextView content2;
		private TextView date_src;

		private View part1;
		private View part2;

		private CommentOpen c;

		private void init() {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflater.inflate(R.layout.layout_comment_item, this);

			portrait = (ImageView) findViewById(R.id.portrait);

			content1 = (TextView) findViewById(R.id.content1);
			content2 = (TextView) findViewById(R.id.content2);

			date_src = (TextView) findViewById(R.id.date_src);

			part1 = findViewById(R.id.part1);
			part2 = findViewById(R.id.part2);
		}

		public ListItemView(Context context) {
			super(context);

			init();
		}

		public ListItemView(Context context, AttributeSet attrs) {
			super(context, attrs);

			init();
		}

		public ListItemView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

			init();
		}

		/**
		 * Text is rebuilt only for a new view or a comment that is not equal to the one shown, but
		 * the avatar is fetched on every call. A redraw after an avatar arrives therefore swaps
		 * out the placeholder without redoing the text.
		 */
		void wrap(CommentOpen c) {
			if (this.c == null) {
				this.c = c;// 为新的并且是第一次
				loadTexts();
			} else {
				if (!this.c.equals(c)) {
					this.c = c;// 为新的
					loadTexts();
				}
			}
			loadimages();// 重复加载同一个微博
		}

		/**
		 * When the network is up, the avatar is requested with this fragment as callback; a null
		 * result shows the placeholder. A later onSuccess with GET_IMAGE_ASYNC_ID schedules a
		 * redraw, which calls wrap and tries again.
		 */
		private void loadimages() {
			Bitmap bitmap = null;

			if (WeiboUtils.adjustNetConnect(getActivity())) {// 检测网络是否可用
				bitmap = weibo.getImage(GET_IMAGE_ASYNC_ID, c.getUser()
						.getProfile_image_url(), ImageType.PORTRAIT_PIC,
						AbstractCommentListFragment.this);
			}

			if (bitmap != null) {
				portrait.setImageBitmap(bitmap);
			} else {
				portrait.setImageResource(R.drawable.ic_user_null);
			}
		}

		private void loadTexts() {
			SpannableStringBuilder text1 = new SpannableStringBuilder();
			// Author name, three spaces, then the comment text; the name is highlighted over 0 to
			// its length, so a three-letter name spans 0 to 3 and the text starts at 6.
			text1.append(c.getUser().getName()); 
			text1.append("   ");
			text1.append(c.getText());
			WeiboUtils.highlightContent(getContext(), text1);
			WeiboUtils.highlightAuthorName(getContext(), text1, 0, c.getUser().getName().length());
			content1.setText(text1);

			// Made visible first because a recycled row may still have it hidden from an earlier
			// comment.
			part2.setVisibility(View.VISIBLE);
			// A replied-to comment wins over the commented status when both are present.
			if (c.getReply_comment() != null) {
				SpannableStringBuilder text2 = new SpannableStringBuilder();
				text2.append(
						String.format(
								getResources().getString(R.string.reply_comment),
								(c.getReply_comment().getUser() != null ? c.getReply_comment().getUser().getName() : ""))
						).append(c.getReply_comment().getText());
				
				WeiboUtils.highlightContent(getContext(), text2);
				content2.setText(text2);
			} else if (c.getStatus() != null) {
				SpannableStringBuilder text2 = new SpannableStringBuilder();
				text2.append(
						String.format(
								getResources().getString(R.string.reply_weibo),
								(c.getStatus().getUser() != null ? c.getStatus().getUser().getName() : ""))
						).append(c.getStatus().getText());

				WeiboUtils.highlightContent(getContext(), text2);
				content2.setText(text2);
			} else {
				// Neither a reply nor a status: the row has no second part.
				part2.setVisibility(View.GONE);
			}

			StringBuilder s = new StringBuilder();
			// If the date can't be parsed it is logged and left out, and the line begins with the
			// space before the source.
			try {
				s.append(WeiboUtils.formatDate(getContext(), c.getCreated_at()));
			} catch (ParseException e) {
				LOG.w("", e);
			}
			s.append(" ");
			s.append(getString(R.string.from_x, c.getFormatSourceDesc()));

			date_src.setText(s);					
		}
	}

	/**
	 * Row shown while a refresh or load-more runs, with the last update time at the bottom.
	 */
	private class ListLoading extends RelativeLayout {
		private TextView txtBottom;

		private void init() {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflater.inflate(R.layout.layout_loading, this);

			txtBottom = (TextView) this.findViewById(R.id.txt_bottom);
		}

		ListLoading(Context context) {
			super(context);

			init();
		}

		ListLoading(Context context, AttributeSet attrs) {
			super(context, attrs);

			init();
		}

		ListLoading(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);

			init();
		}

		/**
		 * Formats millis through SIMPLE_DATE_FORMAT into the last_updated_date_is string.
		 */
		void setTextBottom(long millis) {
			String txt = getString(R.string.last_updated_date_is,
					SIMPLE_DATE_FORMAT.format(new Date(millis)));
			txtBottom.setText(txt);
		}
	}

	/**
	 * Row with only an inflated layout; it binds no data and is shown while idle.
	 */
	private class ListLoadmore extends LinearLayout {
		private void init() {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflater.inflate(R.layout.layout_loadmore, this);
		}

		ListLoadmore(Context context) {
			super(context);

			init();
		}

		ListLoadmore(Context context, AttributeSet attrs) {
			super(context, attrs);

			init();
		}

		ListLoadmore(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);

			init();
		}
	}

	/**
	 * A comment with no status does nothing when tapped.
	 */
	private void openCommentPage(CommentOpen comment) {
		if (comment.getStatus() != null)
			WeiboUtils.executeCommentStatus(this, comment.getStatus(), comment);
	}

	/**
	 * Implementations start the fetch and report through onSuccess or onException with
	 * REFRESH_TIMELINE_ASYNC_ID, which returns the list to idle.
	 */
	abstract protected void onRefresh();

	/**
	 * Like onRefresh, but the result must come back with LOADMORE_TIMELINE_ASYNC_ID so it is added
	 * at the end.
	 */
	abstract protected void onLoadmore();
}
