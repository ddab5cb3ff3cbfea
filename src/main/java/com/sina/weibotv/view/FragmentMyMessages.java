/*
 * Shows a private-message conversation with the user passed in the "user" argument as a list
 * stacked from the bottom, and lets the remote refresh it, send, delete and open options. Requests
 * go through the application's Weibo object and come back to onSuccess or onException, told apart
 * by the async ids. Timeline results are merged into messageOpenTimeline, which MessageListAdapter
 * reads and which also serves as the lock for that list. Refresh results are appended at the end
 * and load-more results are inserted at index 0. Reaching the top of the list queues a load-more
 * in discontinuousHandler, which waits until actionState is idle, so it never overlaps a running
 * refresh or load-more. Image results are batched into one delayed adapter redraw.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.MessageOpen;
import com.sina.openapi.entity.UserShow;
import com.sina.weibotv.ImageType;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the NetworkCallback for its own timeline and image requests; deletion uses a separate
 * anonymous callback.
 */
public class FragmentMyMessages extends AbstractBaseFragment implements NetworkCallback {
	private static final Log LOG = Log.getLog(FragmentMyMessages.class.getSimpleName());
	/**
	 * Request ids passed with each weibo call and switched on in onSuccess and onException; only
	 * the refresh and load-more ids reset actionState.
	 */
	protected static final int GET_IMAGE_ASYNC_ID = 100;
	protected static final int GET_IMAGE_ASYNC_ID_ME = 98;
	protected static final int GET_IMAGE_ASYNC_ID_OTHER = 99;
	protected static final int REFRESH_TIMELINE_ASYNC_ID = 101;
	protected static final int LOADMORE_TIMELINE_ASYNC_ID = 102;
	protected static final int GET_MYSELF_ASYNC_ID = 103;
	/**
	 * Page size sent with every timeline request.
	 */
	private static final int GETCOUNT_EACH_TIME = 20;
	/**
	 * The order must match the positions handled in onActivityResult for OPTION_REQUEST_CODE: index 0
	 * is refresh and index 6 is exit.
	 */
	private static final String[] optionContent = { "刷新", "发私信", "删除私信", "查看个人资料", "发微博", "注销用户", "退出" };
	/**
	 * Set to REFRESH or LOADMORE when a request starts and back to IDLE when its result or failure
	 * arrives; handler message 2 starts a load-more only when IDLE.
	 */
	private static final int ACTION_IDLE = 1;
	private static final int ACTION_REFRESH = 2;
	private static final int ACTION_LOADMORE = 3;
	private int actionState = ACTION_IDLE;
	protected Weibo weibo;

	private ListView listView;
	private TextView userName;
	private TextView totalNum;
	private ImageView portraitOther;
	private BaseAdapter listAdapter;
	/**
	 * Created in onCreate, so its messages run on that thread: message 1 redraws the adapter,
	 * message 2 is a pending load-more.
	 */
	private Handler discontinuousHandler;
	private List<MessageOpen> messageOpenTimeline;
	/**
	 * Armed after a refresh or load-more that added entries, and disarmed when the top is reached
	 * or a load-more brings nothing new, so each armed state fires at most one load-more.
	 */
	private boolean loadMoreFlag = false;
	/**
	 * The conversation partner; its id selects the request and decides which layout each message
	 * is drawn with.
	 */
	private UserShow user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.i("FragmentMyMessages.onCreate");
		super.onCreate(savedInstanceState);
		weibo = (Weibo) getActivity().getApplicationContext();

		discontinuousHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
					break;
				case 2:
					if (actionState == ACTION_IDLE) {
						doLoadmore();
					} else {
						// Busy: re-post every 500 ms until the running request finishes.
						sendEmptyMessageDelayed(2, 500);
					}
					break;
				}
				super.handleMessage(msg);
			}

		};
		messageOpenTimeline = new ArrayList<MessageOpen>();

		// Must be present, since onViewCreated and onResume dereference user without a check.
		user = (UserShow) getArguments().getSerializable("user");
	}

	@Override
	public void onResume() {
		LOG.i("FragmentMyMessages.onResume");
		super.onResume();
		// Only a resume with an empty list fetches; later resumes keep the loaded messages and
		// just schedule one delayed redraw.
		if (messageOpenTimeline.size() == 0) {
			weibo.myMessageWithSomebody(REFRESH_TIMELINE_ASYNC_ID, user.getId(), GETCOUNT_EACH_TIME, "", "", this);
			Bitmap bitmapOther = null;
			// A non-null bitmap is shown at once; on null the placeholder is shown and onSuccess
			// replaces it if the GET_IMAGE_ASYNC_ID_OTHER result carries a bitmap.
			if (WeiboUtils.adjustNetConnect(getActivity())) {
				bitmapOther = weibo.getImage(GET_IMAGE_ASYNC_ID_OTHER, user.getProfile_image_url(), ImageType.PORTRAIT_PIC, this);
			}
			if (bitmapOther != null) {
				portraitOther.setImageBitmap(bitmapOther);
			} else {
				portraitOther.setImageResource(R.drawable.ic_user_null);
			}
		} else {
			notifyDataSetChangedLater();
		}
		validateSystembar(this, "刷新", "发私信", "删除私信", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_message_item, container, false);
		return view;
	}

	@Override
	public void onViewCreated(final View currentView, Bundle savedInstanceState) {
		listView = (ListView) currentView.findViewById(R.id.listContent);
		portraitOther = (ImageView) currentView.findViewById(R.id.portraitOther);
		userName = (TextView) currentView.findViewById(R.id.userName);
		userName.setText(user.getName());
		totalNum = (TextView) currentView.findViewById(R.id.totalnum);

		listAdapter = new MessageListAdapter();
		listView.setAdapter(listAdapter);
		// Keeps the end of the list, where refresh results and sent messages are appended, in
		// view.
		listView.setStackFromBottom(true);
		listView.setOnItemClickListener(new ListItemClickListener());
		listView.setOnScrollListener(new ListScrollListener());
	}

	@Override
	public void onSuccess(int id, Object result) {
		LOG.i("FragmentMyMessages.onSuccess");
		// A refresh or load-more result returns the fragment to idle, an image result does not.
		// This releases a load-more waiting in the handler.
		if (id == REFRESH_TIMELINE_ASYNC_ID || id == LOADMORE_TIMELINE_ASYNC_ID) {
			actionState = ACTION_IDLE;
		}
		// Results arriving after the view is gone are dropped, apart from the actionState reset
		// above.
		if (getView() != null) {
			if (id == GET_IMAGE_ASYNC_ID) {// success get
											// image
				notifyDataSetChangedLater();
			} else if (id == GET_IMAGE_ASYNC_ID_OTHER) {
				if (result != null) {
					portraitOther.setImageBitmap((Bitmap) result);
				}
			} else if (id == REFRESH_TIMELINE_ASYNC_ID) {// success refresh
				List<MessageOpen> newDatas = (List<MessageOpen>) result;
				// An empty refresh only redraws and leaves loadMoreFlag as it was, so an empty
				// first page never arms load-more.
				if (newDatas.size() == 0) {
					notifyDataSetChangedAtOnce();
				} else {
					synchronized (messageOpenTimeline) {
						// The sorted refresh page is newer than the existing entries and goes after
						// them. For example, old [a,b] plus new [d,c] becomes [a,b,c,d].
						List<MessageOpen> temp = new ArrayList<MessageOpen>(messageOpenTimeline);
						Collections.sort(newDatas);
						messageOpenTimeline.clear();
						messageOpenTimeline.addAll(temp);
						messageOpenTimeline.addAll(newDatas);
						loadMoreFlag = true;
						notifyDataSetChangedAtOnce();
						totalNum.setText(String.format(getResources().getString(R.string.total_messages), messageOpenTimeline.size()));
						WeiboUtils.playRefreshSound(weibo);
					}
				}
			} else if (id == LOADMORE_TIMELINE_ASYNC_ID) {// success loadmore
				List<MessageOpen> newDatas = (List<MessageOpen>) result;
				synchronized (messageOpenTimeline) {
					Collections.sort(newDatas);
					int position = messageOpenTimeline.size();
					LOG.i("FragmentMyMessages. %%%%%%%%%%%%%%%%%%%%%%%%%LOAD DATA NUM" + newDatas.size());
					LOG.i("FragmentMyMessages. %%%%%%%%%%%%%%%%%%%%%%%%%LOAD POSITION" + position);
					// An empty page, or one whose entries are all present already (containsAll
					// uses MessageOpen.equals), disarms load-more so reaching the top again sends
					// nothing until a refresh adds messages.
					if (newDatas.size() != 0 && !messageOpenTimeline.containsAll(newDatas)) {
						loadMoreFlag = true;
						messageOpenTimeline.addAll(0, newDatas);
						totalNum.setText(String.format(getResources().getString(R.string.total_messages), messageOpenTimeline.size()));
						notifyDataSetChangedAtOnce();
						// Keeps the previously top message in place: with 20 entries inserted, the
						// old index 0 is now index 20.
						listView.setSelection(newDatas.size());
						WeiboUtils.playRefreshSound(weibo);
					} else {
						loadMoreFlag = false;
					}
				}
			}
		}
	}

	@Override
	public void onException(int id, Throwable throwable) {
		// Failed requests also return to idle, so a queued load-more is not held forever.
		if (id == REFRESH_TIMELINE_ASYNC_ID || id == LOADMORE_TIMELINE_ASYNC_ID) {
			actionState = ACTION_IDLE;
		}
		if (getView() != null) {
			if (throwable instanceof WeiboOpenAPIException) {
				weibo.showToast(throwable.getMessage());
			} else {
				if (!WeiboUtils.showNetConnectError(throwable, getActivity())) {
					weibo.showToast(R.string.error_unknown);
				}
			}

			if (id == GET_IMAGE_ASYNC_ID) {
				LOG.w("微博信息流加载图片失败", throwable);
			} else {
				LOG.w("未知错误", throwable);
			}
		}
	}

	/**
	 * Each call cancels the pending message 1 and posts a new one, so calls under 500 ms apart
	 * give a single redraw; e.g. images arriving at 0, 200 and 400 ms redraw once, at 900 ms.
	 */
	private void notifyDataSetChangedLater() {
		if (discontinuousHandler != null) {
			discontinuousHandler.removeMessages(1);
			discontinuousHandler.sendEmptyMessageDelayed(1, 500);
		}
	}

	private void notifyDataSetChangedAtOnce() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks the load-more as running before it is sent, which holds back any other load-more
	 * queued in the handler; does nothing without a view.
	 */
	public final void doLoadmore() {
		if (getView() != null) {
			actionState = ACTION_LOADMORE;
			notifyDataSetChangedAtOnce();
			onLoadmore();
		}
	}

	/**
	 * Unlike the handler path, starts a refresh whatever actionState is.
	 */
	public final void doRefresh() {
		if (getView() != null) {

			actionState = ACTION_REFRESH;
			notifyDataSetChangedAtOnce();
			onRefresh();
		}
	}

	/**
	 * Sends the top entry's id in the argument after the refresh anchor; onSuccess inserts the
	 * result at index 0. Called by doLoadmore.
	 */
	protected void onLoadmore() {
		synchronized (messageOpenTimeline) {
			LOG.i("FragmentMyMessages.onLoadmore");
			weibo.myMessageWithSomebody(LOADMORE_TIMELINE_ASYNC_ID, user.getId(), GETCOUNT_EACH_TIME, "", messageOpenTimeline.size() != 0 ? messageOpenTimeline.get(0).getId() : "", this);
		}
	}

	protected void onRefresh() {
		synchronized (messageOpenTimeline) {
			// The bottom (last) entry's id anchors the refresh request. An empty timeline sends ""
			// in that position.
			weibo.myMessageWithSomebody(REFRESH_TIMELINE_ASYNC_ID, user.getId(), GETCOUNT_EACH_TIME, messageOpenTimeline.size() != 0 ? messageOpenTimeline.get(messageOpenTimeline.size() - 1).getId() : "", "", this);
		}
	}

	@Override
	public void onClick(int keyCode) {
		if (keyCode == AbstractSystembarActivity.KEY_RED) {
			doRefresh();
		} else if (keyCode == AbstractSystembarActivity.KEY_GREEN) {
			WeiboUtils.executeSendingMessage(this, user.getScreen_name());
		} else if (keyCode == AbstractSystembarActivity.KEY_YELLOW) {
			if (listView.isFocused()) {
				showDeleteMessageDialog();
			} else {
				LOG.i("ListView 没有焦点");
			}
		} else if (keyCode == AbstractSystembarActivity.KEY_MENU) {
			// The chosen index returns through onActivityResult with OPTION_REQUEST_CODE.
			WeiboUtils.showOption(this, getActivity(), optionContent);
		}
	}

	/**
	 * deleteMessage runs only from the dialog's button.
	 */
	private void showDeleteMessageDialog() {
		WeiboUtils.setDialogText(getActivity(), "是否删除私信？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteMessage();
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A message sent from this screen comes back as the "send_message" extra and is appended
		// at the bottom and selected, with no new request.
		if (resultCode == Activity.RESULT_OK && requestCode == WeiboUtils.SEND_MESSAGE_REQUEST_CODE && data != null) {
			MessageOpen sendMessage = (MessageOpen) data.getSerializableExtra("send_message");
			if (sendMessage != null) {
				messageOpenTimeline.add(sendMessage);
				notifyDataSetChangedAtOnce();
				listView.setSelection(messageOpenTimeline.size() - 1);
			}
		}
		// OPTION_REQUEST_CODE returns the index chosen from optionContent. Any other value, including
		// a missing extra (-1), throws.
		if (resultCode == Activity.RESULT_OK && requestCode == WeiboUtils.OPTION_REQUEST_CODE) {
			switch (data.getIntExtra("position", -1)) {
			case 0:
				doRefresh();
				break;
			case 1:
				WeiboUtils.executeSendingMessage(this, user.getScreen_name());
				break;
			case 2:
				if (listView.isFocused()) {
					showDeleteMessageDialog();
				} else {
					LOG.i("ListView 没有焦点");
				}
				break;
			case 3:
				if (listView.isFocused()) {
					// Opens the profile of the sender of the selected message.
					MessageOpen messageOpen = (MessageOpen) listView.getSelectedItem();
					if (messageOpen != null) {
						WeiboUtils.openUserShowPage(this, messageOpen.getSender());
					}
				} else {
					LOG.i("ListView 没有焦点");
				}
				break;
			case 4:
				WeiboUtils.executeSendingStatus(this);
				break;
			case 5:
				WeiboUtils.logout(this);
				break;
			case 6:
				WeiboUtils.exitApplication(getActivity());
				break;
			default:
				throw new RuntimeException("Option位置错误!!");
			}
		}
	}

	private class ListScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Firing when the first row is visible triggers a load-more at the top of the
			// conversation.
			if (firstVisibleItem == 0 && loadMoreFlag) {
				loadMoreFlag = false;
				// Clears the flag first so repeated scroll callbacks while the top stays visible
				// post only one message 2.
				discontinuousHandler.sendEmptyMessage(2);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				LOG.i("onScrollStateChanged.SCROLL_STATE_IDLE");
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				LOG.i("onScrollStateChanged.SCROLL_STATE_TOUCH_SCROLL");
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				LOG.i("onScrollStateChanged.SCROLL_STATE_FLING");
			}
			LOG.i("onScrollStateChanged.***");

		}

	}

	/**
	 * Deletes the list's selected message on the server; the request id 0 is not read by its own
	 * callback, and on success the same object is removed from the list and the list redrawn.
	 */
	private void deleteMessage() {
		final MessageOpen messageOpen = (MessageOpen) listView.getSelectedItem();
		if (messageOpen != null) {
			weibo.destroyMessage(0, messageOpen.getId(), new NetworkCallback() {
				@Override
				public void onSuccess(int id, Object result) {
					weibo.showToast(R.string.delete_message_success);
					messageOpenTimeline.remove(messageOpen);
					notifyDataSetChangedAtOnce();
				}

				@Override
				public void onException(int id, Throwable throwable) {
					if (throwable instanceof WeiboOpenAPIException) {
						weibo.showToast(throwable.getMessage());
					} else {

						if (!WeiboUtils.showNetConnectError(throwable, getActivity())) {
							weibo.showToast(R.string.error_unknown);
						}
					}
				}
			});
		}
	}

	private class ListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			synchronized (messageOpenTimeline) {
			}
		}

	}

	/**
	 * Reads messageOpenTimeline under its lock; an item's id is just its position.
	 */
	private class MessageListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			LOG.i("FragmentMyMessages.MessageListAdapter.getCount");
			synchronized (messageOpenTimeline) {
				LOG.i("FragmentMyMessages.MessageListAdapter.getCount SIZE" + messageOpenTimeline.size());
				return messageOpenTimeline.size();
			}
		}

		@Override
		public Object getItem(int position) {
			synchronized (messageOpenTimeline) {
				return messageOpenTimeline.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			synchronized (messageOpenTimeline) {
				View view;
				MessageOpen messageOpen = messageOpenTimeline.get(position);
				// Messages whose sender is the conversation partner use
				// LayoutPrivateMessageFromView, all others LayoutPrivateMessageToView; a recycled
				// view is reused only when it is the matching class.
				if (messageOpen.getSender().getId().equals(user.getId())) {
					if (convertView instanceof LayoutPrivateMessageFromView) {
						view = convertView;
					} else {
						view = new LayoutPrivateMessageFromView(getActivity());
					}
					((LayoutPrivateMessageFromView) view).updateView(messageOpen);
				} else {
					if (convertView instanceof LayoutPrivateMessageToView) {
						view = convertView;
					} else {
						view = new LayoutPrivateMessageToView(getActivity());
					}
					((LayoutPrivateMessageToView) view).updateView(messageOpen);
				}
				return view;
			}
		}
	}
}
