/*
 * Shows a scrolling list of statuses plus one or two extra rows, a load-more row and a loading
 * row, whose positions depend on actionState. Subclasses hand in the list through setStatusList
 * and start network requests in onRefresh and onLoadmore. doRefresh and doLoadmore switch the
 * state and redraw before calling those. Results come back through onSuccess and onException,
 * which merge data, return the state to idle and redraw. statuslist is shared by the adapter, the
 * click listener and the merge code, and each of them synchronizes on it; image arrivals are
 * batched into one delayed redraw through discontinuousHandler.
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
import com.sina.openapi.entity.CountsResults;
import com.sina.openapi.entity.Status;
import com.sina.weibotv.ImageType;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.Weibo;
import com.sina.weibotv.WeiboUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements NetworkCallback so that image, timeline and counts requests all report back to this
 * same fragment, told apart by the *_ASYNC_ID values.
 */
public abstract class AbstractStatusListFragment extends AbstractBaseFragment implements
		NetworkCallback
{
	
	private static final Log LOG = Log.getLog(AbstractStatusListFragment.class.getSimpleName());
	
	/** 默认空闲状态数值 */
	private static final int ACTION_IDLE = 1;
	/** 默认刷新状态数值 */
	private static final int ACTION_REFRESH = 2;
	/** 默认加载更多微博状态数值 */
	private static final int ACTION_LOADMORE = 3;
	/** 日期格式 */
	static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm");
	/** 获取图片异步请求ID */
	protected static final int GET_IMAGE_ASYNC_ID = 100;
	/** 微博信息流刷新异步ID */
	protected static final int REFRESH_TIMELINE_ASYNC_ID = 101;
	/** 微博信息流加载更多异步ID */
	protected static final int LOADMORE_TIMELINE_ASYNC_ID = 102;
	/** 获取FS和CS的数量请求ID */
	protected static final int GET_FSCS_NUM_ASYNC_ID = 103;
	/** 应用单例 */
	protected Weibo weibo;
	/** Listview控件 */
	protected ListView listView;
	/** 状态对象列表 */
	protected List<Status> statuslist;
	/** 当前状态 */
	private int actionState = ACTION_IDLE;
	/** 列表适配器 */
	private BaseAdapter listAdapter;
	/** Avoid too much call of notifyDataSetChanged() method */
	private Handler discontinuousHandler;
	/** 最后一次刷新时间 */
	private long lastUpdateDate = System.currentTimeMillis();
	
	/**
	 * Casts the application context to Weibo, so the app's Application class must be Weibo or a
	 * ClassCastException is thrown. The no-argument Handler binds to the looper of the thread
	 * running onCreate.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 获取应用实例
		weibo = (Weibo) getActivity().getApplicationContext();
		// 初始化discontinuousHandler
		discontinuousHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// 仅在视图存在时处理消息
				if(getView() != null)
				{
					// Message 1 is the only one handled; notifyDataSetChangedLater posts it and
					// onDestroy removes it.
					switch(msg.what)
					{
						// 默认微博信息流刷新
						case 1:
							if(listAdapter != null)
							{
								// 刷新微博信息流视图
								listAdapter.notifyDataSetChanged();
								// 显示列表
								setListShown(true);
								LOG.d("onCreate() - handleMessage() ");
								LOG.d("listAdapter 刷新");
							}
							else
							{
								LOG.w("onCreate() - handleMessage() ");
								LOG.w("listAdapter 为 null!");
							}
							break;
						
						default:
							break;
					}
					// Reached only while a view exists; with no view the message is dropped
					// without further handling.
					super.handleMessage(msg);
				}
			}
		};
	}
	
	/**
	 * Drops a still-pending delayed redraw so it cannot fire after destruction.
	 */
	@Override
	public void onDestroy()
	{
		// 移除discontinuousHandler上待处理的刷新消息
		discontinuousHandler.removeMessages(1);
		super.onDestroy();
	}
	
	/** 调用时间 onCreate() < onCreateView() < onViewCreated() < onActivityCreated() */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The layout must contain a ListView with android.R.id.list. The adapter is only created
		// here, so listAdapter stays null until the view exists, which both notify methods check.
		super.onViewCreated(view, savedInstanceState);
		// 获取Listview实例
		listView = (ListView) view.findViewById(android.R.id.list);
		// 设置微博列表分割线高度
		listView.setDividerHeight(0);
		// 设置点击项的背景样式
		listView.setSelector(R.drawable.bk_list_item);
		// listAdapter初始化
		listAdapter = new StatusListAdapter();
		// Transparent cache colour hint.
		listView.setCacheColorHint(0x00000000);
		// 设置适配器
		listView.setAdapter(listAdapter);
		// 添加点击项的点击事件
		listView.setOnItemClickListener(new ListItemClickListener());
		// 获取焦点
		listView.requestFocus();
	}
	
	/** 接收子类信息流列表数据 */
	protected void setStatusList(List<Status> status)
	{
		// Keeps the caller's list itself rather than a copy, so onSuccess's clear and addAll
		// change the subclass's list too. It must be non-null before the list is drawn, because
		// the adapter synchronizes on it and synchronizing on null throws NullPointerException.
		statuslist = status;
	}
	
	/**
	 * Each call cancels any pending message 1 and posts a new one 500 ms out, so a burst of calls
	 * gives a single redraw. For example, ten image arrivals 100 ms apart redraw once, 500 ms
	 * after the tenth.
	 */
	protected void notifyDataSetChangedLater()
	{
		// 如果刷新微博信息流的对象存活
		if(discontinuousHandler != null)
		{
			discontinuousHandler.removeMessages(1);
			discontinuousHandler.sendEmptyMessageDelayed(1, 500);
		}
		
	}
	
	/**
	 * Redraws immediately, but does nothing before onViewCreated or once the view is gone.
	 */
	protected void notifyDataSetChangedAtOnce()
	{
		if(listAdapter != null && getView() != null)
		{
			listAdapter.notifyDataSetChanged();
			setListShown(true);
		}
	}
	
	/** 回调接口：网络请求成功 */
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int id, Object result)
	{
		// 恢复状态至空闲
		// Only a refresh or load-more result does so, not an image or counts arriving meanwhile.
		if(id == REFRESH_TIMELINE_ASYNC_ID || id == LOADMORE_TIMELINE_ASYNC_ID)
		{
			actionState = ACTION_IDLE;
		}
		// 如果页面元素存在
		if(getView() != null)
		{
			// 更新最后刷新时间
			lastUpdateDate = System.currentTimeMillis();
			// 如果是获取到图片
			if(id == GET_IMAGE_ASYNC_ID)
			{
				// 触发更新列表相关方法
				notifyDataSetChangedLater();
			}
			// 如果是获取到最新信息流数据
			else if(id == REFRESH_TIMELINE_ASYNC_ID)
			{
				// 获得服务器最新信息流数据
				List<Status> newDatas = (List<Status>) result;
				// 如果数据为空，表示已经获取最新微博
				if(newDatas.size() == 0)
				{
					// 如果是首页
					if(this instanceof FragmentFriendTimeline)
					{
						// An empty refresh leaves statuslist untouched. Only the friend timeline
						// shows a toast; other subclasses just redraw.
						weibo.showToast(R.string.no_new_weibo);
					}
					// 更新最新微博信息流
					notifyDataSetChangedAtOnce();
				}
				else
				{
					// 同步最新信息流列表与服务器最新数据列表
					synchronized(statuslist)
					{
						// 保存原有数据于临时列表temp
						List<Status> temp = new ArrayList<Status>(statuslist);
						// 清空原有数据
						statuslist.clear();
						// 保存最新信息流数据
						statuslist.addAll(newDatas);
						// 如果不是收藏页面
						if(!(this instanceof FragmentFavouriteStatues))
						{
							// 将临时列表中的数据存放于statuslist
							statuslist.addAll(temp);
						}
						// 如果是首页
						if(this instanceof FragmentFriendTimeline)
						{
							// At this point statuslist holds the new statuses first, then the old
							// ones, except on the favourites page, where the new list replaces the
							// old. For example, 3 old plus 2 new gives 5 rows on most pages but 2
							// on favourites. Nothing is de-duplicated.
							weibo.showToast(getString(R.string.new_weibo, newDatas.size()));
						}
						// 更新最新信息流
						notifyDataSetChangedAtOnce();
						// 滚动到列表顶部
						listView.setSelection(0);
						// 播放刷新微博提示音
						WeiboUtils.playRefreshSound(weibo);
					}
				}
				
			}
			// 如果获取到加载更多信息流数据
			else if(id == LOADMORE_TIMELINE_ASYNC_ID)
			{
				// 获得服务器更多信息流数据
				List<Status> newDatas = (List<Status>) result;
				// 如果获取到的数据为空
				if(newDatas.size() == 0)
				{
					// 如果是首页
					if(this instanceof FragmentFriendTimeline)
					{
						// An empty load-more shows "no new" on the friend timeline and "last data"
						// on the other-user and favourites pages; other subclasses stay silent. A
						// non-empty result is appended at the end.
						weibo.showToast(R.string.no_new_weibo);
					}
					// 如果是他人或者收藏
					else if(this instanceof FragmentOtherStatues
							|| this instanceof FragmentFavouriteStatues)
					{
						weibo.showToast(R.string.last_data);
					}
					// 更新数据
					notifyDataSetChangedAtOnce();
				}
				else
				{
					// 同步列表集合
					synchronized(statuslist)
					{
						// 保存更多数据
						statuslist.addAll(newDatas);
						// 更新最新信息流
						notifyDataSetChangedAtOnce();
						// 播放加载微博提示音
						WeiboUtils.playRefreshSound(weibo);
					}
				}
			}
			// 如果是获取评论数和转发数异步
			else if(id == GET_FSCS_NUM_ASYNC_ID)
			{
				// 获取评论数和转发数对象数组
				CountsResults[] countsResults = (CountsResults[]) result;
				// 如果获取成功
				if(countsResults != null && countsResults.length != 0)
				{
					// 保存评论数
					int comments = countsResults[0].getComments();
					// 保存转发数
					int reposts = countsResults[0].getRt();
					// 获取Status对象
					// The one with the result's id, wherever a refresh has moved it and whichever
					// click sent the request.
					Status currentStatus = null;
					// Only the first CountsResults entry is used. The whole list is scanned and
					// the last status with a matching id wins, so if an id occurs twice, only the
					// later copy is updated.
					for(Status status : statuslist)
					{
						if(status.getId().equals(countsResults[0].getId()))
						{
							currentStatus = status;
						}
					}
					// 为响应对象装填对象
					if(currentStatus != null)
					{
						// loadTexts reads these counts, so the redraw below shows or hides the
						// repost and comment icons.
						currentStatus.setCommentCount(comments);
						currentStatus.setRepostCount(reposts);
						// 触发更新列表
						notifyDataSetChangedAtOnce();
					}
				}
				
			}
		}
	}
	
	/** 回调接口：网络请求失败 */
	@Override
	public void onException(int id, Throwable throwable)
	{
		// 设置状态为空闲
		// Only a failed refresh or load-more does so.
		if(id == REFRESH_TIMELINE_ASYNC_ID || id == LOADMORE_TIMELINE_ASYNC_ID)
		{
			actionState = ACTION_IDLE;
		}
		// 如果当前页面存活
		if(getView() != null)
		{
			// 如果请求抛出的异常是api错误
			if(throwable instanceof WeiboOpenAPIException)
			{
				// 提示API错误信息
				weibo.showToast(throwable.getMessage());
			}
			// 其他异常
			else
			{
				// 如果不是网络连接错误
				if(!WeiboUtils.showNetConnectError(throwable, getActivity()))
				{
					// 提示错误信息
					weibo.showToast(R.string.error_unknown);
				}
			}
			// Any failure, including an image request, shows the list again, redrawn at once, as
			// its row count follows actionState.
			notifyDataSetChangedAtOnce();
			// 加载图片异常
			if(id == GET_IMAGE_ASYNC_ID)
			{
				LOG.w("微博信息流加载图片失败", throwable);
			}
			else
			{
				// Every id other than the image one lands here, counts included, so a counts
				// failure is logged a second time just below.
				LOG.w("未知错误", throwable);
			}
			// 获取评论和转发数量失败
			if(id == GET_FSCS_NUM_ASYNC_ID)
			{
				// 警告调试信息
				LOG.w("更新评论和转发数失败", throwable);
			}
		}
	}
	
	/**
	 * The state is set first, so the redraw turns the load-more row into a loading row before the
	 * request starts. Calls are ignored when there is no view.
	 */
	public final void doLoadmore()
	{
		if(getView() != null)
		{
			actionState = ACTION_LOADMORE;
			notifyDataSetChangedAtOnce();
			onLoadmore();
		}
	}
	
	/**
	 * Going to the refresh state adds a loading row at position 0, which shifts every status down
	 * by one row until a result or failure resets the state.
	 */
	public final void doRefresh()
	{
		if(getView() != null)
		{
			actionState = ACTION_REFRESH;
			notifyDataSetChangedAtOnce();
			onRefresh();
		}
	}
	
	/**
	 * actionState returns to idle only when a callback arrives with REFRESH_TIMELINE_ASYNC_ID, so
	 * the request started here should report back to this fragment with that id.
	 */
	abstract protected void onRefresh();
	
	/**
	 * Likewise the request started here should report back with LOADMORE_TIMELINE_ASYNC_ID.
	 */
	abstract protected void onLoadmore();
	
	/**
	 * 
	 * 打开状态微薄详情页面
	 * @param status 状态对象
	 */
	private void openStatuePage(Status status)
	{
		WeiboUtils.openStatusDetailPage(this, status);
	}
	
	/**
	 * Opens the detail page and also requests counts for this one status. The answer is matched
	 * to its status by id.
	 */
	private void showCommentAndRepostCount(Status status)
	{
		// 信息流视图点击事件调用打开微博详情页面
		openStatuePage(status);
		// 同时请求评论和转发数
		weibo.getFsCsCountsOfStatuses(GET_FSCS_NUM_ASYNC_ID,
				new String[] { status.getId() }, this);
	}
	
	/** 微博信息流列表点击事件 */
	private class ListItemClickListener implements AdapterView.OnItemClickListener
	{
		
		/**
		 * Maps a row position to a status in the same way as the adapter. With n = 3 statuses:
		 * when idle, rows 0 to 2 are statuses and row 3 is load-more. During a refresh, row 0 is
		 * loading, rows 1 to 3 map to statuses 0 to 2, and row 4 is ignored. During a load-more,
		 * row 3 is loading and ignored. Because the extra rows do nothing while busy, no second
		 * request can start.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			synchronized(statuslist)
			{
				// 如果当前信息流在空闲状态
				if(actionState == ACTION_IDLE)
				{
					// 如果点击的是加载更多项
					if(position == statuslist.size())
					{
						// 设置状态为加载更多状态
						doLoadmore();
					}
					// 如果是信息流状态数据项
					else
					{
						// 列表选中
						showCommentAndRepostCount(statuslist.get(position));
					}
				}
				// 处于刷新状态
				else if(actionState == ACTION_REFRESH)
				{
					// 如果点击的是信息流数据项
					if(position != 0 && position != statuslist.size() + 1)
					{
						// 列表选中
						showCommentAndRepostCount(statuslist.get(position - 1));
					}
				}
				// 加载更多状态
				else if(actionState == ACTION_LOADMORE)
				{
					// 若为信息流项非加载更多项
					if(position != statuslist.size())
					{
						// 列表选中
						showCommentAndRepostCount(statuslist.get(position));
					}
				}
			}
		}
		
	}
	
	/** 适配器 */
	private class StatusListAdapter extends BaseAdapter
	{
		
		/**
		 * Row count per state: statuses plus the load-more row when idle, plus both a loading row
		 * and a load-more row during a refresh, and plus one loading row in place of load-more
		 * during a load-more. For 20 statuses that is 21, 22 and 21.
		 */
		@Override
		public int getCount()
		{
			synchronized(statuslist)
			{
				if(actionState == ACTION_IDLE)
				{
					return statuslist.size() + 1;
				}
				else if(actionState == ACTION_REFRESH)
				{
					return statuslist.size() + 2;
				}
				else if(actionState == ACTION_LOADMORE)
				{
					return statuslist.size() + 1;
				}
			}
			// Reached only if actionState holds none of the three values.
			throw new IllegalStateException();
		}
		
		/**
		 * Returns null for the loading and load-more rows, using the same position mapping as
		 * getView.
		 */
		@Override
		public Object getItem(int position)
		{
			synchronized(statuslist)
			{
				if(actionState == ACTION_IDLE)
				{
					if(position != statuslist.size())
					{
						return statuslist.get(position);
					}
				}
				else if(actionState == ACTION_REFRESH)
				{
					if(position != 0 && position != statuslist.size() + 1)
					{
						return statuslist.get(position - 1);
					}
				}
				else if(actionState == ACTION_LOADMORE)
				{
					if(position != statuslist.size())
					{
						return statuslist.get(position);
					}
				}
				else
				{
					throw new IllegalStateException();
				}
				return null;
			}
		}
		
		@Override
		public long getItemId(int position)
		{
			// Position doubles as the id, so ids shift by one when a refresh adds the top loading
			// row.
			return position;
		}
		
		/**
		 * All three row kinds share one recycle pool, so a recycled convertView may be of the
		 * wrong class; it is reused only when the instanceof check matches, and a new view is
		 * built otherwise. New views are built with the application object as their Context.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			synchronized(statuslist)
			{
				if(actionState == ACTION_IDLE)
				{
					// 如果是加载更多项
					if(position == statuslist.size())
					{
						// 如果不是加载更多的视图布局对象
						if(!(convertView instanceof ListLoadmore))
						{
							convertView = new ListLoadmore(weibo);
						}
					}
					// 如果是微博详情信息流
					else
					{
						// 如果不是信息流视图
						if(!(convertView instanceof ListItemView))
						{
							convertView = new ListItemView(weibo);
						}
						ListItemView itemView = (ListItemView) convertView;
						// wrap reloads the texts and requests the images each time the row is
						// drawn.
						itemView.wrap(statuslist.get(position));
					}
				}
				// 如果列表项处于刷新状态
				else if(actionState == ACTION_REFRESH)
				{
					// 如果加载的是刷新项
					if(position == 0)
					{
						// 如果加载的视图不是刷新视图
						if(!(convertView instanceof ListLoading))
						{
							convertView = new ListLoading(weibo);
						}
						// lastUpdateDate is the time of the last callback that arrived while a
						// view existed, of any kind, image arrivals included.
						ListLoading itemView = (ListLoading) convertView;
						// 设置刷新文本
						itemView.setTextBottom(lastUpdateDate);
					}
					// 如果加载的是状态项的最后一项(更多数据)
					else if(position == statuslist.size() + 1)
					{
						// 如果不是加载更多
						if(!(convertView instanceof ListLoadmore))
						{
							convertView = new ListLoadmore(weibo);
						}
					}
					else
					{
						// 如果不是状态信息项
						if(!(convertView instanceof ListItemView))
						{
							convertView = new ListItemView(weibo);
						}
						ListItemView itemView = (ListItemView) convertView;
						// 为当前状态项装填数据
						itemView.wrap(statuslist.get(position - 1));
					}
				}
				else if(actionState == ACTION_LOADMORE)
				{
					// 如果是加载的刷新项
					if(position == statuslist.size())
					{
						// 如果不是刷新项
						if(!(convertView instanceof ListLoading))
						{
							convertView = new ListLoading(weibo);
						}
						ListLoading itemView = (ListLoading) convertView;
						// Same loading row as in a refresh, but shown at the bottom where
						// load-more was.
						itemView.setTextBottom(lastUpdateDate);
					}
					// 信息流状态项
					else
					{
						if(!(convertView instanceof ListItemView))
						{
							convertView = new ListItemView(weibo);
						}
						ListItemView itemView = (ListItemView) convertView;
						// 为视图装填数据
						itemView.wrap(statuslist.get(position));
					}
				}
				else
				{
					throw new IllegalStateException();
				}
				return convertView;
			}
		}
	}
	
	/** 微博信息流视图 */
	private class ListItemView extends RelativeLayout
	{
		
		private ImageView portrait;
		private TextView content1;
		
		/** 转发微博内容 */
		private TextView content2;
		private TextView date_src;
		private View part1;
		
		/** 转发的微博区域 */
		private View part2;
		private ImageView fimg;
		private TextView ftxt;
		private ImageView cimg;
		private TextView ctxt;
		private ImageView pic1;
		private ImageView pic2;
		/**
		 * The status last bound by wrap; loadTexts and loadimages read only this field.
		 */
		private Status status;
		
		public ListItemView(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			init();
		}
		
		public ListItemView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			init();
		}
		
		public ListItemView(Context context)
		{
			super(context);
			init();
		}
		
		/**
		 * Inflates the row layout into this view and caches its children, so wrap needs no
		 * lookups.
		 */
		private void init()
		{
			// 布局填充器
			LayoutInflater.from(getContext()).inflate(R.layout.layout_status_item, this);
			portrait = (ImageView) findViewById(R.id.portrait);
			pic1 = (ImageView) findViewById(R.id.pic1);
			pic2 = (ImageView) findViewById(R.id.pic2);
			content1 = (TextView) findViewById(R.id.content1);
			content2 = (TextView) findViewById(R.id.content2);
			date_src = (TextView) findViewById(R.id.date_src);
			part1 = findViewById(R.id.part1);
			part2 = findViewById(R.id.part2);
			fimg = (ImageView) findViewById(R.id.f_img);
			ftxt = (TextView) findViewById(R.id.f_num);
			cimg = (ImageView) findViewById(R.id.c_img);
			ctxt = (TextView) findViewById(R.id.c_num);
		}
		
		/**
		 * When item equals the stored status, the stored object is kept, so texts and counts are
		 * read from it rather than from item. Images are reloaded in every case.
		 */
		void wrap(Status item)
		{
			// 如果尚无状态则保存并加载文本
			if(status == null)
			{
				status = item;
				loadTexts();
			}
			// 相同状态
			else if(status.equals(item))
			{
				loadTexts();
			}
			else
			{
				// 不同状态，刷新调用文本更新
				status = item;
				loadTexts();
			}
			loadimages();
		}
		
		/** 加载头像和配图 */
		private void loadimages()
		{
			// getImage receives this fragment as its callback. When the result is null, or the
			// network is down so no request is made, the default portrait is shown. A later
			// onSuccess with GET_IMAGE_ASYNC_ID schedules the delayed redraw that runs this method
			// again.
			Bitmap bitmap = null;
			// 判断网络连接是否可用
			if(WeiboUtils.adjustNetConnect(getActivity()))
			{
				// 得到图片
				bitmap = weibo.getImage(GET_IMAGE_ASYNC_ID, status.getUser().getProfile_image_url(),
						ImageType.PORTRAIT_PIC, AbstractStatusListFragment.this);
			}
			if(bitmap != null)
			{
				// 如果存在该图片则将bitmap位图信息显示为图片出来
				portrait.setImageBitmap(bitmap);
			}
			else
			{
				// 否则显示图片默认图片
				portrait.setImageResource(R.drawable.ic_user_null);
			}
			// 如果是转发状态微博
			if(status.hasRetweetedThumbnailPic())
			{
				// A retweeted picture takes priority over the status's own picture; at most one of
				// pic1 and pic2 is visible.
				pic1.setVisibility(View.GONE);
				pic2.setVisibility(View.VISIBLE);
				// 判断网络连接是否可用
				if(WeiboUtils.adjustNetConnect(getActivity()))
				{
					// 获取中间图
					bitmap = weibo.getImage(GET_IMAGE_ASYNC_ID, status.getRetweeted_status()
							.getBmiddle_pic(), ImageType.THUMBNAIL_PIC, AbstractStatusListFragment.this);
				}
				if(bitmap != null)
				{
					// 如果存在图片则显示出来
					pic2.setImageBitmap(bitmap);
				}
				else
				{
					// 否则显示空
					pic2.setImageBitmap(null);
				}
			}
			// 如果不是转发，而是缩略图
			else if(status.hasBmiddlePic())
			{
				// 显示缩略图，隐藏转发图
				pic1.setVisibility(View.VISIBLE);
				pic2.setVisibility(View.GONE);
				// 判断网络连接是否可用
				if(WeiboUtils.adjustNetConnect(getActivity()))
				{
					// 得到缩略图
					bitmap = weibo.getImage(GET_IMAGE_ASYNC_ID, status.getBmiddle_pic(),
							ImageType.THUMBNAIL_PIC, AbstractStatusListFragment.this);
				}
				// 如果存在图片则显示出来
				if(bitmap != null)
				{
					pic1.setImageBitmap(bitmap);
				}
				else
				{
					pic1.setImageBitmap(null);
				}
			}
			// 如果是文本
			else
			{
				// 都不显示
				pic1.setVisibility(View.GONE);
				pic2.setVisibility(View.GONE);
			}
		}
		
		/** 加载状态文本 */
		private void loadTexts()
		{
			// 如果是转发微博
			if(status.hasRetweetedStatus())
			{
				// The retweeted text gets an "@name: " prefix only when the original author is
				// known.
				part2.setVisibility(View.VISIBLE);
				// 转发信息
				Status retweeted = status.getRetweeted_status();
				// 高亮文本
				SpannableStringBuilder text2 = new SpannableStringBuilder();
				// 如果原微博作者存在
				if(retweeted.getUser() != null)
				{
					text2.append("@");
					text2.append(retweeted.getUser().getName());
					text2.append(": ");
				}
				// 添加转发文本
				text2.append(retweeted.getText());
				// 高亮转发内容
				WeiboUtils.highlightContent(getContext(), text2);
				// 设置高亮转发内容
				content2.setText(text2);
			}
			// 如果不是转发
			else
			{
				part2.setVisibility(View.GONE);
			}
			// 高亮文本
			SpannableStringBuilder text1 = new SpannableStringBuilder();
			// 添加内容
			text1.append(status.getUser().getName());
			// The author's name must come first, because highlightAuthorName marks characters 0 to
			// name length; three spaces separate it from the text.
			text1.append("   ");
			text1.append(status.getText());
			WeiboUtils.highlightContent(getContext(), text1);
			WeiboUtils.highlightAuthorName(getContext(), text1, 0, status.getUser().getName()
					.length());
			// 装填高亮
			content1.setText(text1);
			// 日期
			StringBuilder dateSrc = new StringBuilder();
			try
			{
				// If the date fails to parse, it is left out, but the source part is still
				// appended after a space.
				dateSrc.append(WeiboUtils.formatDate(getContext(), status.getCreated_at()));
			}
			catch(ParseException e)
			{
				LOG.w("", e);
			}
			dateSrc.append(" ");
			dateSrc.append(getString(R.string.from_x, status.getFormatSourceDesc()));
			date_src.setText(dateSrc);
			// 转发计数
			int repostCount = status.getRepostCount();
			// 评论计数
			int commentCount = status.getCommentCount();
			// 如果转发计数大于0
			if(repostCount > 0)
			{
				// A count of zero or less hides its icon and clears its text, so the row shows no
				// count.
				fimg.setVisibility(View.VISIBLE);
				ftxt.setText("" + repostCount);
			}
			else
			{
				fimg.setVisibility(View.GONE);
				ftxt.setText("");
			}
			// 如果评论计数大于0
			if(commentCount > 0)
			{
				cimg.setVisibility(View.VISIBLE);
				ctxt.setText("" + commentCount);
			}
			else
			{
				cimg.setVisibility(View.GONE);
				ctxt.setText("");
			}
		}
		
	}
	
	/** 页面刷新的自定义控件 */
	private class ListLoading extends RelativeLayout
	{
		// 页面刷新文本
		private TextView txtBottom;
		
		/**
		 * The loading row shows the last-updated time in SIMPLE_DATE_FORMAT, as month-day
		 * hour:minute.
		 */
		ListLoading(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			init();
		}
		
		ListLoading(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			init();
		}
		
		ListLoading(Context context)
		{
			super(context);
			init();
		}
		
		// 初始化视图
		private void init()
		{
			LayoutInflater.from(getContext()).inflate(R.layout.layout_loading, this);
			txtBottom = (TextView) findViewById(R.id.txt_bottom);
		}
		
		/** 设置页面刷新时间 */
		void setTextBottom(long milliseconds)
		{
			// 刷新时间构造
			String txt = getString(R.string.last_updated_date_is, SIMPLE_DATE_FORMAT.format(new Date(
					milliseconds)));
			// 设置页面刷新时间
			txtBottom.setText(txt);
		}
	}
	
	/** 加载更多的自定义控件 */
	private class ListLoadmore extends LinearLayout
	{
		
		/**
		 * The load-more row only inflates its layout; clicks on it are handled by
		 * ListItemClickListener as a list row.
		 */
		ListLoadmore(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			init();
		}
		
		ListLoadmore(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			init();
		}
		
		ListLoadmore(Context context)
		{
			super(context);
			init();
		}
		
		private void init()
		{
			// 布局填充器
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflater.inflate(R.layout.layout_loadmore, this);
		}
	}
}
