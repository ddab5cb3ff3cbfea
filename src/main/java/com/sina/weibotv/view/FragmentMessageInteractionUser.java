/*
 * Shows the users the account has exchanged messages with, fetched 20 at a time through the Weibo
 * application object, and opens the message page of the user the viewer picks. The adapter, the
 * click listener and the option menu all read actionState to know how rows map to users: idle puts
 * a load-more row last, refresh puts a loading row first and a load-more row last, load-more puts
 * a loading row last. Results come back through onSuccess and onException, which reset actionState
 * and redraw. Portrait arrivals redraw through a delayed handler message, so a burst of them
 * causes one redraw.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.sina.openapi.entity.UserShow;
import com.sina.weibotv.ImageType;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementing NetworkCallback lets the fragment pass itself to both the list requests and the
 * portrait loads, so all their results come back to onSuccess or onException.
 */
public class FragmentMessageInteractionUser extends AbstractBaseFragment implements NetworkCallback {

	private static final Log LOG = Log.getLog(FragmentMessageInteractionUser.class.getSimpleName());

	/**
	 * Request ids handed to weibo and echoed back in the callbacks to tell which request finished.
	 */
	protected static final int GET_IMAGE_ASYNC_ID = 100;
	protected static final int REFRESH_TIMELINE_ASYNC_ID = 101;
	protected static final int LOADMORE_TIMELINE_ASYNC_ID = 102;

	/**
	 * ACTION_IDLE also serves as the message code of discontinuousHandler.
	 */
	private static final int ACTION_IDLE = 1;
	private static final int ACTION_REFRESH = 2;
	private static final int ACTION_LOADMORE = 3;

	/**
	 * Page size, and also the step by which cursor advances on each load-more.
	 */
	private static final int GETCOUNT_EACH_TIME = 20;
	/**
	 * Formats the last update time shown in the loading row, such as 03-07 14:05.
	 */
	static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * The order matters: onActivityResult acts on the picked index 0 to 3 in this same order.
	 */
	private static final String[] optionContent = {"发微博", "历史对话", "注销用户", "退出"};

	private List<UserShow> messageUsersTimeline;
	private BaseAdapter listAdapter;
	private ListView listView;
	private Handler discontinuousHandler;
	protected Weibo weibo;

	/**
	 * -1 asks for the first page; successive load-mores set it to 20, 40, 60 and so on.
	 */
	private int cursor = -1;
	/**
	 * Set on every successful callback while the view exists, portrait results included, and shown
	 * in the loading row.
	 */
	private long lastUpdateDate = System.currentTimeMillis();
	private int actionState = ACTION_IDLE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.i("FragmentMessageInteractionUser.onCreate");
		super.onCreate(savedInstanceState);
		// Requires the application class to be Weibo, or this cast throws.
		weibo = (Weibo) getActivity().getApplicationContext();
		// Created in onCreate, so it posts to the looper of the thread running onCreate; a message
		// arriving after the view is gone does nothing.
		discontinuousHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (getView() != null) {
					switch (msg.what) {
						case ACTION_IDLE:
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
								setListShown(true);
							}
							break;
						default:
							break;
					}
					super.handleMessage(msg);
				}
			}
		};

		messageUsersTimeline = new ArrayList<UserShow>();

		//第0层
		setLayer(0);
	}

	@Override
	public void onResume() {
		LOG.i("FragmentMessageInteractionUser.onResume");
		super.onResume();
		// An empty list means nothing was ever loaded, so the first page is requested with the
		// cursor reset; otherwise the kept list is only redrawn after the short delay.
		if (messageUsersTimeline.size() == 0) {
			weibo.myMessageInteractionUser(REFRESH_TIMELINE_ASYNC_ID,
				GETCOUNT_EACH_TIME, cursor = -1, this);
		} else {
			notifyDataSetChangedLater();
		}
		validateSystembar(this, "", "", "", "");		
		showMenuIcon();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LOG.i("FragmentMessageInteractionUser.onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		// The layout must hold a ListView with the android.R.id.list id.
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setDividerHeight(0);
		listView.setSelector(R.drawable.bk_list_item);
		listAdapter = new MessageListAdapter();
		listView.setCacheColorHint(0x00000000);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ListItemClickListener());
		// Focus matters: option 1 in onActivityResult acts on the selected row only while the list
		// is focused.
		listView.requestFocus();
	}

	@Override
	public void onSuccess(int id, Object o) {
		// Resetting the state before any notify means the adapter drops its loading row on the
		// next redraw, even when the result is empty. An image arriving meanwhile keeps the state.
		if (id == REFRESH_TIMELINE_ASYNC_ID || id == LOADMORE_TIMELINE_ASYNC_ID) {
			actionState = ACTION_IDLE;
		}
		if (getView() != null) {
			lastUpdateDate = System.currentTimeMillis();
			if (id == GET_IMAGE_ASYNC_ID) {
				notifyDataSetChangedLater();
			} else if (id == REFRESH_TIMELINE_ASYNC_ID) {
				// The unchecked cast relies on weibo delivering a List of UserShow for this id.
				List<UserShow> newDatas = (List<UserShow>) o;
				if (newDatas.size() == 0) {
					weibo.showToast(R.string.no_new_data);
					notifyDataSetChangedAtOnce();
				} else {
					synchronized (messageUsersTimeline) {
						LOG.i("onSuccess REFRESH_TIMELINE_ASYNC_ID messagePageCursor --->" + cursor);
						// The new users are placed ahead of the ones already shown, so the newest
						// appear at the top and the list jumps to position 0. A user that the new
						// page holds again is not kept twice.
						List<UserShow> temp = new ArrayList<UserShow>(messageUsersTimeline);
						temp.removeAll(newDatas);
						messageUsersTimeline.clear();
						messageUsersTimeline.addAll(newDatas);
						messageUsersTimeline.addAll(temp);
						notifyDataSetChangedAtOnce();
						listView.setSelection(0);
						WeiboUtils.playRefreshSound(weibo);
					}
				}
			} else if (id == LOADMORE_TIMELINE_ASYNC_ID) {
				// Appended pages are not checked against users already held, and an empty page
				// just redraws with the idle rows.
				List<UserShow> newDatas = (List<UserShow>) o;
				synchronized (messageUsersTimeline) {
					LOG.i("onSuccess LOADMORE_TIMELINE_ASYNC_ID messagePageCursor --->" + cursor);
					messageUsersTimeline.addAll(newDatas);
					notifyDataSetChangedAtOnce();
					WeiboUtils.playRefreshSound(weibo);
				}
			}
		}
	}

	@Override
	public void onException(int id, Throwable e) {
		// A failed refresh or load-more returns the list to the idle layout, redrawn at once. A
		// network error toast comes from showNetConnectError; other errors fall back to a generic
		// message.
		if (id == REFRESH_TIMELINE_ASYNC_ID || id == LOADMORE_TIMELINE_ASYNC_ID) {
			actionState = ACTION_IDLE;
		}
		if (getView() != null) {
			// Errors from the API carry their own message, shown as is.
			if (e instanceof WeiboOpenAPIException) {
				weibo.showToast(e.getMessage());
			} else if (!(WeiboUtils.showNetConnectError(e, getActivity()))) {
				weibo.showToast(R.string.error_unknown);
			}
			// Redrawing here removes the loading row, since actionState was set back to idle
			// above.
			notifyDataSetChangedAtOnce();
			if (id == GET_IMAGE_ASYNC_ID) {
				LOG.w("微博信息流加载图片失败", e);
			} else {
				LOG.w("未知错误", e);
			}
		}
	}

	/**
	 * Removing any pending message first means calls within 500 ms of each other collapse into one
	 * redraw: calls at 0, 200 and 400 ms give one redraw at 900 ms.
	 */
	private void notifyDataSetChangedLater() {
		if (discontinuousHandler != null && getView() != null) {
			discontinuousHandler.removeMessages(ACTION_IDLE);
			discontinuousHandler.sendEmptyMessageDelayed(ACTION_IDLE, 500);
		}
	}

	/**
	 * Does nothing before onViewCreated has set the adapter or once the view is gone.
	 */
	private void notifyDataSetChangedAtOnce() {
		if (listAdapter != null && getView() != null) {
			listAdapter.notifyDataSetChanged();
			setListShown(true);
		}
	}

	public final void doLoadmore() {
		if (getView() != null) {
			// The state changes before the redraw so the bottom load-more row turns into a loading
			// row before the request goes out.
			actionState = ACTION_LOADMORE;
			notifyDataSetChangedAtOnce();
			onLoadmore();
		}
	}

	public final void doRefresh() {
		if (getView() != null) {
			// After this redraw every user row moves down by one, behind the new loading row at
			// position 0.
			actionState = ACTION_REFRESH;
			notifyDataSetChangedAtOnce();
			onRefresh();
		}
	}

	/**
	 * Opens FragmentMyMessages one layer deeper inside ActivityAddAnimation, handing over the
	 * chosen user under the key data.
	 */
	private void openMessagePage(final UserShow user) {
		Bundle args = new Bundle();
		args.putInt("layer", this.getLayer()+1);
		args.putString("fragment_classname", FragmentMyMessages.class.getCanonicalName());
		args.putString("data_name", "user");
		args.putSerializable("data", user);
		Intent intent = new Intent()
		.putExtras(args)
		.setClassName(getActivity(), ActivityAddAnimation.class.getCanonicalName());
		startActivity(intent);
	}

	protected void onLoadmore() {
		synchronized (messageUsersTimeline) {
			// the first page after the initial cursor starts at GETCOUNT_EACH_TIME
			weibo.myMessageInteractionUser(LOADMORE_TIMELINE_ASYNC_ID, GETCOUNT_EACH_TIME,
				cursor = (cursor == -1 ? GETCOUNT_EACH_TIME : cursor + GETCOUNT_EACH_TIME), this);
		}
	}

	/**
	 * Resetting cursor to -1 means the next load-more starts again at 20.
	 */
	protected void onRefresh() {
		synchronized (messageUsersTimeline) {
			weibo.myMessageInteractionUser(REFRESH_TIMELINE_ASYNC_ID, GETCOUNT_EACH_TIME,
				cursor = -1, this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the option dialog are handled; any index outside 0 to 3, including -1
		// when position is absent, throws.
		if ((requestCode == WeiboUtils.OPTION_REQUEST_CODE) & (resultCode == Activity.RESULT_OK)) {
			switch (data.getIntExtra("position", -1)) {
				case 0: //"发微博":
					WeiboUtils.executeSendingStatus(this);
					break;
				case 1:
					// Maps the selected row to a user with the same offsets as
					// ListItemClickListener, except that an idle load-more row is ignored here
					// instead of loading more.
					if (listView.isFocused()) {
						int position = listView.getSelectedItemPosition();
						if (position == ListView.INVALID_POSITION) {
							LOG.w("ListView 没有选中项");
						} else if (actionState == ACTION_IDLE) {
							if (position != messageUsersTimeline.size()) {
								openMessagePage(messageUsersTimeline.get(position));
							}
						} else if (actionState == ACTION_REFRESH) {
							// With 5 users in the refresh state, row 0 is loading, rows 1 to 5 are
							// users and row 6 is load-more, so row 3 opens user index 2.
							if (position != 0 && position != messageUsersTimeline.size()+1) {
								openMessagePage(messageUsersTimeline.get(position - 1));
							}
						} else if (actionState == ACTION_LOADMORE) {
							if (position != messageUsersTimeline.size()) {
								openMessagePage(messageUsersTimeline.get(position));
							}
						}
					} else {
						LOG.w("ListView 没有聚焦");
					}
					break;
				case 2:
					WeiboUtils.logout(this);
					break;
				case 3:
					WeiboUtils.exitApplication(getActivity());
					break;
				default:
					throw new RuntimeException("Option位置错误!!");
			}
		}
	}

	@Override
	public void onClick(int actionTag) {
		if (actionTag == AbstractSystembarActivity.KEY_MENU) {
			WeiboUtils.showOption(this, getActivity(), optionContent);
		}
	}

	/**
	 * One row per user, showing the screen name and portrait.
	 */
	private class ListItemView extends RelativeLayout {

		private UserShow userShow;
		private ImageView portrait;
		private TextView userName;

		public ListItemView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		public ListItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public ListItemView(Context context) {
			super(context);
			init();
		}

		private void init() {
			LayoutInflater.from(getContext()).inflate(R.layout.layout_message_user_item, this);
			portrait = (ImageView) findViewById(R.id.portrait);
			userName = (TextView) findViewById(R.id.userName);
		}

		/**
		 * The name is reset only when the row is bound to a different user, as judged by
		 * UserShow.equals, but the portrait is asked for on every bind so a row bound before its
		 * image arrived picks it up on a later redraw.
		 */
		void wrap(final UserShow u) {
			if (userShow == null) {
				userShow = u;
				loadTexts();
			} else {
				if (!userShow.equals(u)) {
					userShow = u;
					loadTexts();
				}
			}
			loadimages();
		}

		private void loadimages() {
			Bitmap bitmap = null;
			// Without a network connection no fetch is started and the placeholder is shown.
			if (WeiboUtils.adjustNetConnect(FragmentMessageInteractionUser.this.getActivity())) {
				bitmap = weibo.getImage(GET_IMAGE_ASYNC_ID, userShow.getProfile_image_url(), ImageType.PORTRAIT_PIC, FragmentMessageInteractionUser.this);
			}
			// A null bitmap shows the placeholder; when a portrait later reports through
			// onSuccess, the delayed redraw rebinds the rows and this method asks again.
			if (bitmap != null) {
				portrait.setImageBitmap(bitmap);
			} else {
				portrait.setImageResource(R.drawable.ic_user_null);
			}
		}

		private void loadTexts() {
			userName.setText(userShow.getScreen_name());
		}
	}

	/**
	 * The load-more row carries no listener of its own; ListItemClickListener turns a click on it
	 * into doLoadmore.
	 */
	private class ListLoadmore extends LinearLayout {

		ListLoadmore(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		ListLoadmore(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		ListLoadmore(Context context) {
			super(context);
			init();
		}

		private void init() {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflater.inflate(R.layout.layout_loadmore, this);
		}
	}

	/**
	 * The loading row shown at the top during refresh or at the bottom during load-more.
	 */
	private class ListLoading extends RelativeLayout {

		private TextView txtBottom;

		ListLoading(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		ListLoading(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		ListLoading(Context context) {
			super(context);
			init();
		}

		private void init() {
			LayoutInflater.from(getContext()).inflate(R.layout.layout_loading, this);
			txtBottom = (TextView) findViewById(R.id.txt_bottom);
		}

		/**
		 * Fills the bottom text from the last_updated_date_is string with the time formatted as
		 * MM-dd HH:mm.
		 */
		void setTextBottom(long milliseconds) {
			String txt = getString(R.string.last_updated_date_is, SIMPLE_DATE_FORMAT.format(new Date(milliseconds)));
			txtBottom.setText(txt);
		}
	}

	private class ListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Rows map to users as in getView: in idle the row at size is load-more, in refresh
			// row 0 is loading and users start at 1, in load-more the row at size is loading.
			synchronized (messageUsersTimeline) {
				if (actionState == ACTION_IDLE) {
					if (position == messageUsersTimeline.size()) {
						doLoadmore();
					} else {
						openMessagePage(messageUsersTimeline.get(position));
					}
				} else if (actionState == ACTION_REFRESH) {
					// The loading and load-more rows do nothing while a refresh runs, which keeps
					// a second request from starting.
					if (position != 0 && position != messageUsersTimeline.size()+1) {
						openMessagePage(messageUsersTimeline.get(position - 1));
					}
				} else if (actionState == ACTION_LOADMORE) {
					if (position != messageUsersTimeline.size()) {
						openMessagePage(messageUsersTimeline.get(position));
					}
				}
			}
		}
	}

	private class MessageListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			synchronized (messageUsersTimeline) {
				if (actionState == ACTION_IDLE) {
					return messageUsersTimeline.size() + 1;
				} else if (actionState == ACTION_REFRESH) {
					return messageUsersTimeline.size() + 2;
				} else if (actionState == ACTION_LOADMORE) {
					return messageUsersTimeline.size() + 1;
				}
				// Reached only if actionState holds a value other than the three states.
				throw new IllegalStateException();
			}
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up in messageUsersTimeline by position instead of through this
			// method.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			synchronized (messageUsersTimeline) {
				if (actionState == ACTION_IDLE) {
					if (position == messageUsersTimeline.size()) {
						//Loadmore
						if (!(convertView instanceof ListLoadmore)) {
							convertView = new ListLoadmore(weibo);
						}
					} else {
						//ItemView
						if (!(convertView instanceof ListItemView)) {
							convertView = new ListItemView(weibo);
						}
						ListItemView itemView = (ListItemView) convertView;
						itemView.wrap(messageUsersTimeline.get(position));
					}

				} else if (actionState == ACTION_REFRESH) {
					if (position == 0) {
						//Loading
						if (!(convertView instanceof ListLoading)) {
							convertView = new ListLoading(weibo);
						}
						ListLoading itemView = (ListLoading) convertView;
						// Each bind refreshes the shown time from lastUpdateDate.
						itemView.setTextBottom(lastUpdateDate);
					} else if (position == messageUsersTimeline.size() + 1) {
						//Loadmore
						if (!(convertView instanceof ListLoadmore)) {
							convertView = new ListLoadmore(weibo);
						}
					} else {
						//ListItemView
						if (!(convertView instanceof ListItemView)) {
							convertView = new ListItemView(weibo);
						}
						ListItemView itemView = (ListItemView) convertView;
						// Users sit one row lower in this state, behind the loading row.
						itemView.wrap(messageUsersTimeline.get(position - 1));
					}
				} else if (actionState == ACTION_LOADMORE) {
					if (position == messageUsersTimeline.size()) {
						//Loading
						if (!(convertView instanceof ListLoading)) {
							convertView = new ListLoading(weibo);
						}
						ListLoading itemView = (ListLoading) convertView;
						itemView.setTextBottom(lastUpdateDate);
					} else {
						//ListItemView
						if (!(convertView instanceof ListItemView)) {
							convertView = new ListItemView(weibo);
						}
						ListItemView itemView = (ListItemView) convertView;
						itemView.wrap(messageUsersTimeline.get(position));
					}
				} else {
					throw new IllegalStateException();
				}
				return convertView;
			}
		}
	}
}
