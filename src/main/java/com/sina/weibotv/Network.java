/*
 * Runs every Weibo API request and image download for the app on a background thread pool, then
 * delivers each result or IOException to a NetworkCallback on the main thread. Each public request
 * method wraps its callback in NetworkCallbackWrapper and submits a PriorityRunnable to
 * asyncExecutor. The task posts onSuccess or onException through uihandler, together with the
 * caller's request id. The shared rpcOpenAPI field is set in onLogin and cleared in onLogout, so
 * every request except login and image loading needs a logged-in user first. Tasks with lower
 * priority numbers leave the queue ahead of higher ones.
 */
package com.sina.weibotv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.clark.log.Log;
import com.sina.openapi.RPCOpenAPI;
import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.CountsResults;
import com.sina.openapi.entity.MessageOpen;
import com.sina.openapi.entity.Relationship;
import com.sina.openapi.entity.Status;
import com.sina.openapi.entity.UserShow;
import com.sina.openapi.net.OAuthHttpClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络管理类，也包含图片缓存
 * 
 */
/* package */class Network implements User.Callback, WeiboCallback {

	private static final Log LOG = Log.getLog(Network.class.getSimpleName());

	/**
	 * Lower numbers run sooner. PriorityRunnable.compareTo orders ascending and the priority queue
	 * hands out its smallest element first, so MAX_PRIORITY (0) runs before DEFAULT_PRIORITY (50),
	 * which runs before MIN_PRIORITY (100).
	 */
	private static final int MAX_PRIORITY = 0;
	private static final int DEFAULT_PRIORITY = 50;
	private static final int MIN_PRIORITY = 100;

	/** 图片下载和缓存工具类 */
	private BitmapFileCache bitmapFileCache;

	/**
	 * Written from onLogin/onLogout and read on the worker threads, so it is volatile to make each
	 * assignment visible to tasks that start afterwards.
	 */
	private volatile RPCOpenAPI rpcOpenAPI;

	/**
	 * Every request in this class goes through this executor; it is built once in the constructor
	 * and never shut down here.
	 */
	private ExecutorService asyncExecutor;

	/**
	 * The priority queue compares its elements, so everything executed on asyncExecutor must be a
	 * PriorityRunnable; a plain Runnable would fail with ClassCastException when it is compared.
	 * An initial capacity of 10 is not a limit, because the queue grows as needed.
	 */
	private final BlockingQueue<Runnable> sPoolWorkQueue = new PriorityBlockingQueue<Runnable>(10);

	/**
	 * Names the worker threads "Network Async #1", "#2" and so on, counting from 1 across every
	 * thread this factory creates.
	 */
	private final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "Network Async #" + mCount.getAndIncrement());
			// Worker threads are non-daemon, so an in-flight request does not stop the process
			// from waiting on that thread.
			thread.setDaemon(false);
			return thread;
		}
	};

	private Weibo weibo;

	private Handler uihandler;

	/**
	 * The context is used only to reach its application and main looper, so an Activity context is
	 * not retained here except by the cache, which receives it directly.
	 */
	Network(Context context) {
		// The executor has 5 core threads, a maximum of 64 and a 1-second keep-alive for threads
		// above the core count. It uses the priority queue above, and DiscardOldestPolicy decides
		// what happens if a submission is rejected.
		asyncExecutor = new ThreadPoolExecutor(5, 64, 1, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory,
				new ThreadPoolExecutor.DiscardOldestPolicy());
		bitmapFileCache = new BitmapFileCache(context);
		// This cast requires that the application object is a Weibo; any other Application
		// subclass throws ClassCastException here.
		weibo = (Weibo) context.getApplicationContext();
		// Binding the Handler to the main looper is what makes every posted callback below run on
		// the UI thread, whichever thread built this object.
		uihandler = new Handler(context.getMainLooper());
	}

	/**
	 * Delegates to the bitmap cache; nothing else in this class keeps files.
	 */
	public void removeAllCacheFile() {
		bitmapFileCache.removeAllCacheFile();
	}

	/**
	 * Unlike the other requests, login does not need rpcOpenAPI. It exchanges the username and
	 * password for two token strings, builds a User from them, and hands that User to Weibo.login
	 * on the UI thread.
	 */
	public void login(final int id, final String username, final String password, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				try {
					// OAuthHttpClient.login fills both slots of this array, and they are passed in
					// that order to the User constructor.
					String[] tokenHolder = new String[2];
					OAuthHttpClient.login(username, password, tokenHolder);
					final User newUser = new User(username, password, tokenHolder[0], tokenHolder[1]);
					uihandler.post(new Runnable() {
						@Override
						public void run() {
							// Weibo.login runs here on the UI thread, not on the worker, and
							// whatever it returns becomes the success result.
							callback.onSuccess(id, weibo.login(newUser));
						}
					});
				} catch (final IOException e) {
					// Only IOException is routed to the callback; any other exception from the
					// login call ends the task without a callback.
					uihandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onException(id, e);
						}
					});
				}
			}

			@Override
			int getPriority() {
				// Login uses MAX_PRIORITY so that it jumps ahead of queued timeline and image
				// work.
				return MAX_PRIORITY;
			}
		});
	}

	/**
	 * Returns a cached bitmap immediately if there is one. Otherwise it returns null and starts an
	 * asynchronous download whose bitmap later reaches the callback's onSuccess under the same id,
	 * so callers must handle null and also wait for the callback.
	 */
	public Bitmap getImageSync(int id, String url, ImageType type, NetworkCallback callback) {
		if (type == ImageType.PORTRAIT_PIC) {
			// For portraits, the first "/50/" path segment and every later one become "/180/"
			// before both the cache lookup and the download. The synchronous lookup and the
			// download therefore use the same key, for example ".../50/x.jpg" becomes
			// ".../180/x.jpg".
			url = url.replace("/50/", "/180/");
		}
		// A non-null hit skips the network entirely and no callback is fired.
		Bitmap bmp = bitmapFileCache.cacheSync(url);
		if (bmp == null) {
			getImage(id, url, type, callback);
		}
		return bmp;
	}

	/**
	 * Runs the download on a worker thread, with the processor chosen by image type, and posts the
	 * bitmap or IOException to the UI thread.
	 */
	private void getImage(final int id, final String url, final ImageType type, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				try {
					ImageProcesser processer;
					// PORTRAIT_PIC and THUMBNAIL_PIC get processors built with the application
					// object. DEFAULT_PIC, and any other type value, falls through to the default
					// processor.
					switch (type) {
					case PORTRAIT_PIC:
						processer = new PortraitProcesser(weibo);
						break;
					case THUMBNAIL_PIC:
						processer = new ThumbnailProcesser(weibo);
						break;
					case DEFAULT_PIC:
					default:
						processer = new DefaultImageProcesser();
					}
					// The cache call runs on the worker thread, and an IOException from it goes to
					// onException instead of returning a null bitmap.
					final Bitmap bitmap = bitmapFileCache.cache(url, processer);
					uihandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(id, bitmap);
						}
					});
				} catch (final IOException e) {
					uihandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onException(id, e);
						}
					});
				}
			}

			@Override
			int getPriority() {
				// Image work uses MIN_PRIORITY, so queued API requests are taken ahead of pending
				// image downloads.
				return MIN_PRIORITY;
			}
		});
	}

	/**
	 * Fetches counts for the given status ids and delivers the CountsResults array as returned,
	 * unsorted.
	 */
	public void getFsCsCountsOfStatuses(final int id, final String[] ids, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				// When no user is logged in the task only logs a warning and neither callback
				// method is called, so callers get no answer at all. Every method below that
				// checks rpcOpenAPI follows the same rule.
				if (rpcOpenAPI != null) {
					try {
						final CountsResults[] results = rpcOpenAPI.getFsCsCountsOfStatuses(ids);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, results);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("微博转发评论数请求不可！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Orders counts by id using String.compareTo, which is lexicographic, so "10" sorts before
	 * "9". This gives the same order as ComparatorStatusList when the ids are the same strings.
	 */
	private class ComparatorCountsResults implements Comparator<CountsResults> {

		@Override
		public int compare(CountsResults lhs, CountsResults rhs) {
			return lhs.getId().compareTo(rhs.getId());
		}

	}

	/**
	 * Uses the same lexicographic string ordering as ComparatorCountsResults, so a status list and
	 * a counts array sorted with these two comparators line up by id.
	 */
	private class ComparatorStatusList implements Comparator<Status> {

		@Override
		public int compare(Status lhs, Status rhs) {
			return lhs.getId().compareTo(rhs.getId());
		}

	}

	/**
	 * Loads the home timeline between since and max, always page 1. It drops the boundary
	 * statuses, enriches the rest with repost and comment counts, and delivers the list in server
	 * order.
	 */
	public void friendsTimeline(final int id, final String since, final String max, final int count,
			final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final List<Status> statuses = new ArrayList<Status>();
						// Page is always 1; paging is done only through since and max.
						Status[] statusTimeline = rpcOpenAPI.getFriendsTimeline(since, max, count, 1);
						List<String> ids = new ArrayList<String>();
						if (statusTimeline != null) {
							for (Status status : statusTimeline) {
								String str = status.getId();
								// Statuses whose id equals since or max are dropped because the
								// caller already has them. With since "100" and max null, a status
								// with id "100" is skipped, and str.equals(null) is false, so a
								// null bound filters nothing.
								if (!str.equals(since) && !str.equals(max)) {
									statuses.add(status);
									ids.add(str);
								}
							}
							// The counts request is skipped when every status was filtered out or
							// the response was empty.
							if (ids.size() > 0) {
								try {
									CountsResults[] countsOfStatuses = rpcOpenAPI.getFsCsCountsOfStatuses(ids
											.toArray(new String[0]));
									// Sorting a copy leaves statuses in the order the server
									// returned. The copy holds the same Status objects, so
									// anything adjustCountsOfStatuses changes on them shows up in
									// the delivered list.
									List<Status> sortedStatuses = new ArrayList<Status>(statuses);
									Collections.sort(sortedStatuses, new ComparatorStatusList());
									// Arrays.sort works in place, so both inputs reach
									// adjustCountsOfStatuses ordered by the same lexicographic id
									// rule.
									Arrays.sort(countsOfStatuses, new ComparatorCountsResults());
									WeiboUtils.adjustCountsOfStatuses(sortedStatuses, countsOfStatuses);
								} catch (IOException e) {
									// A failed counts request is only logged; the statuses are
									// still delivered below without adjusted counts.
									LOG.w("", e);
								}
							}
						}
						// A null response still reaches onSuccess, as an empty list.
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, statuses);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("请求首页信息流不可！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Runs the same filter, counts and delivery steps as friendsTimeline, applied to the timeline
	 * of statuses that mention the user.
	 */
	public void atmeTimeline(final int id, final String since, final String max, final int count,
			final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						// As in the other timelines, only page 1 is requested, and since and max
						// bound the range.
						Status[] statusTimeline = rpcOpenAPI.getMentionsTimeline(since, max, count, 1);
						final List<Status> statusList = new ArrayList<Status>();
						List<String> ids = new ArrayList<String>();
						if (statusTimeline != null) {
							for (Status status : statusTimeline) {
								String str = status.getId();
								// Drops the statuses sitting exactly on the since or max boundary;
								// null bounds keep everything.
								if (!str.equals(since) && !str.equals(max)) {
									statusList.add(status);
									ids.add(str);
								}
							}
							if (ids.size() > 0) {
								try {
									CountsResults[] countsOfStatuses = rpcOpenAPI.getFsCsCountsOfStatuses(ids
											.toArray(new String[0]));
									// The sorted copy is used only for count matching, so
									// statusList keeps server order for the callback.
									List<Status> sortedStatuses = new ArrayList<Status>(statusList);
									Collections.sort(sortedStatuses, new ComparatorStatusList());
									Arrays.sort(countsOfStatuses, new ComparatorCountsResults());
									WeiboUtils.adjustCountsOfStatuses(sortedStatuses, countsOfStatuses);
								} catch (IOException e) {
									LOG.w("", e);
								}
							}
						}
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, statusList);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("请求@我信息流不可！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Runs the friendsTimeline steps for a single user's timeline, selected by userid, with
	 * since_id and max_id as the boundaries.
	 */
	public void myStatuesTimeline(final int id, final String userid, final String since_id, final String max_id,
			final int count, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final List<Status> statuses = new ArrayList<Status>();
						Status[] statusTimeline = rpcOpenAPI.getUserTimeline(userid, since_id, max_id, count, 1);
						List<String> ids = new ArrayList<String>();
						if (statusTimeline != null) {
							for (Status status : statusTimeline) {
								String str = status.getId();
								// Boundary ids are excluded as in the other timelines; null bounds
								// exclude nothing.
								if (!str.equals(since_id) && !str.equals(max_id)) {
									statuses.add(status);
									ids.add(str);
								}
							}
							if (ids.size() > 0) {
								try {
									CountsResults[] countsOfStatuses = rpcOpenAPI.getFsCsCountsOfStatuses(ids
											.toArray(new String[0]));
									List<Status> sortedStatuses = new ArrayList<Status>(statuses);
									Collections.sort(sortedStatuses, new ComparatorStatusList());
									Arrays.sort(countsOfStatuses, new ComparatorCountsResults());
									WeiboUtils.adjustCountsOfStatuses(sortedStatuses, countsOfStatuses);
								} catch (IOException e) {
									LOG.w("", e);
								}
							}
						}
						uihandler.post(new Runnable() {

							@Override
							public void run() {
								callback.onSuccess(id, statuses);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("请求我的微薄信息流不可！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * The favorites list is fetched by page number, not by since and max, so no boundary filtering
	 * is done and every returned status is kept before the counts step.
	 */
	public void myFavTimeline(final int id, final int page, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						Status[] statusTimeline = rpcOpenAPI.getFavoriteStatuseList(page);
						final List<Status> statuses = new ArrayList<Status>();
						List<String> ids = new ArrayList<String>();
						if (statusTimeline != null) {
							for (Status status : statusTimeline) {
								String str = status.getId();
								ids.add(str);
								statuses.add(status);
							}
							// ids and statuses are filled together, so this size check equals
							// statuses.size().
							if (ids.size() > 0) {
								try {
									CountsResults[] countsOfStatuses = rpcOpenAPI.getFsCsCountsOfStatuses(ids
											.toArray(new String[0]));
									List<Status> sortedStatuses = new ArrayList<Status>(statuses);
									Collections.sort(sortedStatuses, new ComparatorStatusList());
									Arrays.sort(countsOfStatuses, new ComparatorCountsResults());
									WeiboUtils.adjustCountsOfStatuses(sortedStatuses, countsOfStatuses);
								} catch (IOException e) {
									LOG.w("", e);
								}
							}
						}
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, statuses);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("请求我收藏微博信息流不可！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Loads one page of a user's followers using the cursor and count. The result is a fixed-size
	 * Arrays.asList view over the returned array, so callers cannot add to or remove from it.
	 */
	public void myFansTimeline(final int id, final String _id, final String user_id, final String screen_name,
			final int cursor, final int count, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final List<UserShow> userList = Arrays.asList(rpcOpenAPI.getFansOfUser(_id, user_id,
								screen_name, cursor, count).getUsers());
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, userList);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("请求我的粉丝信息流不可！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Same as myFansTimeline but for the accounts the user follows; the delivered list is again
	 * fixed-size.
	 */
	public void myFollowsTimeline(final int id, final String _id, final String user_id, final String screen_name,
			final int cursor, final int count, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final List<UserShow> userList = Arrays.asList(rpcOpenAPI.getFriendsOfUser(_id, user_id,
								screen_name, cursor, count).getUsers());
						uihandler.post(new Runnable() {
							@Override
							public void run() {

								callback.onSuccess(id, userList);
							}

						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("请求我的关注信息流不可！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Delivers the logged-in account's own UserShow from the credentials check, with no arguments
	 * beyond the request id.
	 */
	public void myInformation(final int id, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final UserShow currentUser = rpcOpenAPI.verifyAccountCredentials();
						uihandler.post(new Runnable() {

							@Override
							public void run() {
								callback.onSuccess(id, currentUser);
							}
						});

					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("请求我的微博信息流不可！因为用户为空");
				}

			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Fetches comments received by the user, page 1 only. Comments on the since_id or max_id
	 * boundary are removed, and no counts step is done.
	 */
	public void myReceiveCommentTimeline(final int id, final String since_id, final String max_id, final int count,
			final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final List<CommentOpen> commentOpens = new ArrayList<CommentOpen>();
						CommentOpen[] commentOpenTimeline = rpcOpenAPI.getCommentToMe(since_id, max_id, count, 1);
						if (commentOpenTimeline != null) {
							for (CommentOpen commentOpen : commentOpenTimeline) {
								String commentId = commentOpen.getId();
								// Same boundary rule as the timelines: an equal id is dropped, and
								// a null bound matches nothing.
								if (!commentId.equals(since_id) && !commentId.equals(max_id)) {
									commentOpens.add(commentOpen);
								}
							}
						}
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, commentOpens);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("请求我收到的评论信息流不可！因为用户为空");
				}

			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Delivers the users the account has exchanged private messages with, as a fixed-size list
	 * built from count and cursor.
	 */
	public void myMessageInteractionUser(final int id, final int count, final int cursor, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final List<UserShow> userList = Arrays.asList(rpcOpenAPI.getMessageInteractionUserList(count,
								cursor).getUsers());
						uihandler.post(new Runnable() {

							@Override
							public void run() {
								callback.onSuccess(id, userList);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("请求我的私信联系人信息流不可！因为用户为空");
				}

			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Fetches page 1 of the conversation with user_id. The API takes the page number before count
	 * and the since and max ids after it, and messages on either boundary id are dropped.
	 */
	public void myMessageWithSomebody(final int id, final String user_id, final int count, final String since_id,
			final String max_id, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final List<MessageOpen> messageOpens = new ArrayList<MessageOpen>();
						MessageOpen[] messageOpenTimeline = rpcOpenAPI.getConversationWithSomebody(user_id, 1, count,
								since_id, max_id);
						if (messageOpenTimeline != null) {
							for (MessageOpen messageOpen : messageOpenTimeline) {
								String messageId = messageOpen.getId();
								if (!messageId.equals(since_id) && !messageId.equals(max_id)) {
									messageOpens.add(messageOpen);
								}
							}
						}
						uihandler.post(new Runnable() {

							@Override
							public void run() {
								callback.onSuccess(id, messageOpens);
							}
						});

					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("请求与某人私信列表信息流不可！因为用户为空");
				}

			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Looks a user up by screen name, not by numeric id, and delivers the UserShow.
	 */
	public void showOneUser(final int id, final String nickname, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final UserShow user = rpcOpenAPI.showOneUserUsingScreenName(nickname);
						uihandler.post(new Runnable() {

							@Override
							public void run() {
								callback.onSuccess(id, user);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("获取某人信息不可！因为用户为空");
				}

			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Loads one page of comments on a status. When commentOpens is given, only comments not
	 * already in that list are delivered, so a reloaded page can be appended without duplicates.
	 */
	public void getCommentsOfTheStatus(final int id, final String weiboId, final int count, final int page,
			final NetworkCallback cb, final List<CommentOpen> commentOpens) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final List<CommentOpen> resultCommentOpens;
						// Without an existing list the API array is wrapped directly, giving a
						// fixed-size list; with one, a new ArrayList is built instead.
						if (commentOpens == null) {
							resultCommentOpens = Arrays
									.asList(rpcOpenAPI.getCommentsOfTheStatus(weiboId, count, page));
						} else {
							resultCommentOpens = new ArrayList<CommentOpen>();
							CommentOpen[] commentOpensNetwork = rpcOpenAPI.getCommentsOfTheStatus(weiboId, count, page);
							for (CommentOpen commentOpen : commentOpensNetwork) {
								// contains uses CommentOpen.equals, so deduplication is only as
								// precise as that method.
								if (!commentOpens.contains(commentOpen)) {
									resultCommentOpens.add(commentOpen);
								}
							}
						}
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, resultCommentOpens);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("获取某微博评论不可！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Posting a new status uses MAX_PRIORITY so user-initiated writes run ahead of queued reads
	 * and images.
	 */
	public void sendStatus(final int id, final String status, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final Status updateStatus = rpcOpenAPI.updateStatus(status);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, updateStatus);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("发微博不可！因为用户为空");
				}

			}

			@Override
			int getPriority() {
				return MAX_PRIORITY;
			}
		});
	}

	/**
	 * Reposts a status with optional text; isComment is passed through to the API unchanged, and
	 * the new Status is delivered.
	 */
	public void repostStatus(final int id, final String statusId, final String text, final int isComment,
			final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final Status repostStatus = rpcOpenAPI.repostStatus(statusId, text, isComment);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, repostStatus);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("转发微博不可！因为用户为空");
				}

			}

			@Override
			int getPriority() {
				return MAX_PRIORITY;
			}
		});
	}

	/**
	 * Comments on a status, or replies to commentId, with fixed zeros for the two API parameters
	 * between commentId and isRepost. isRepost is passed through unchanged.
	 */
	public void commentStatus(final int id, final String statusId, final String cmtText, final String commentId,
			final int isRepost, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final CommentOpen comment = rpcOpenAPI.commentStatus(statusId, cmtText, commentId, 0, 0,
								isRepost);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, comment);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("评论评论不可！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return MAX_PRIORITY;
			}
		});
	}

	/**
	 * Sends a private message addressed by screen name and delivers the created MessageOpen, at
	 * MAX_PRIORITY like the other user-initiated writes.
	 */
	public void sendPrivateMessage(final int id, final String targetUserName, final String msgTxt,
			final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final MessageOpen message = rpcOpenAPI.sendNewMessageUsingScreenName(targetUserName, msgTxt);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, message);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("发私信不可！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return MAX_PRIORITY;
			}
		});
	}

	/**
	 * Logs at error level on every call, then fetches the relationship between the source and
	 * target users; either the id or the screen name form of each may be used.
	 */
	public void showFriendshipBetween(final int id, final String source_id, final String source_screen_name,
			final String target_id, final String target_screen_name, final NetworkCallback cb) {
		LOG.e("showFriendshipBetween!!!");
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final Relationship relation = rpcOpenAPI.showFriendshipBetween(source_id, source_screen_name,
								target_id, target_screen_name);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, relation);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("不可获取关系！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Follows a user, identified by any of the three identifiers, and delivers the returned
	 * UserShow; like showFriendshipBetween it logs each call at error level.
	 */
	public void beFriendWithSomebody(final int id, final String _id, final String user_id, final String screen_name,
			final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		LOG.e("beFriendWithSomebody!!!");
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final UserShow userShow = rpcOpenAPI.beFriendWithSomebody(_id, user_id, screen_name);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, userShow);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("不可关注某人！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Unfollows a user with the same three identifier arguments as beFriendWithSomebody.
	 */
	public void cancelFriendshipWithSomebody(final int id, final String _id, final String user_id,
			final String screen_name, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final UserShow userShow = rpcOpenAPI
								.cancelFriendshipWithSomebody(_id, user_id, screen_name);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, userShow);
							}
						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("不可取消关注某人！因为用户为空");
				}

			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Adds a status to favorites at DEFAULT_PRIORITY, unlike the posting methods, and delivers the
	 * Status the API returns.
	 */
	public void createFavoritesStatus(final int id, final String _id, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final Status status = rpcOpenAPI.createFavorateStatus(_id);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, status);
							}

						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("不能收藏某微博！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Removes a status from favorites and delivers the Status returned by the API.
	 */
	public void destroyFavoriteStatus(final int id, final String statusId, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final Status status = rpcOpenAPI.destroyFavoriteStatus(statusId);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, status);

							}

						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("不能取消收藏某微博！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Deletes one of the user's comments by id and delivers the deleted CommentOpen.
	 */
	public void destroyMyCommentOfOneStatus(final int id, final String _id, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final CommentOpen commentOpen = rpcOpenAPI.destroyMyCommentOfOneStatus(_id);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, commentOpen);
							}

						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("不能删除我的一条评论！因为用户为空");
				}

			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Deletes a private message by id and delivers the MessageOpen the API returns.
	 */
	public void destroyMessage(final int id, final String _id, final NetworkCallback cb) {
		final NetworkCallback callback = new NetworkCallbackWrapper(cb);
		asyncExecutor.execute(new PriorityRunnable() {
			@Override
			public void run() {
				if (rpcOpenAPI != null) {
					try {
						final MessageOpen messageOpen = rpcOpenAPI.destroyMessage(_id);
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(id, messageOpen);
							}

						});
					} catch (final IOException e) {
						uihandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onException(id, e);
							}
						});
					}
				} else {
					LOG.w("不能删除我的一条私信！因为用户为空");
				}
			}

			@Override
			int getPriority() {
				return DEFAULT_PRIORITY;
			}
		});
	}

	/**
	 * Adding or removing a user does not change rpcOpenAPI; only login and logout do.
	 */
	@Override
	public void onAdd(User user) {
	}

	@Override
	public void onRemove(User user) {
	}

	/**
	 * Every request method reads this field when its task runs, so requests queued before login
	 * still succeed if they start after this assignment.
	 */
	@Override
	public void onLogin(User user) {
		rpcOpenAPI = user.getOpenApi();
		LOG.d("登录成功，获取openAPI实例");
	}

	/**
	 * Tasks that start after this see null, log a warning and send no callback, even if they were
	 * queued while logged in.
	 */
	@Override
	public void onLogout(User user) {
		rpcOpenAPI = null;
		LOG.d("注销成功，没有openAPI实例");
	}

	/**
	 * Start and shutdown events are ignored, and the executor keeps running across them.
	 */
	@Override
	public void onWeiboStart() {
	}

	@Override
	public void onWeiboShutdown() {
	}

	/**
	 * Every task submitted to asyncExecutor extends this class, which gives the priority queue a
	 * total order based only on getPriority.
	 */
	private abstract class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {

		@Override
		public int compareTo(PriorityRunnable another) {
			int thisPriority = getPriority();
			int anotherPriority = another.getPriority();
			// Returns the sign of the difference. A task with 0 compared with one at 50 gives -1,
			// so the 0 task is taken first. Equal priorities give 0, and PriorityBlockingQueue
			// does not promise FIFO order among equal elements.
			return thisPriority > anotherPriority ? 1 : thisPriority == anotherPriority ? 0 : -1;
		}

		/**
		 * Read each time the queue compares tasks, so it must return a constant for a task while
		 * that task is queued.
		 */
		abstract int getPriority();

	}

	
	/**
	 * Holds an Activity or Fragment callback weakly so a queued or running task does not keep it
	 * from being collected. If the callback has been collected, the result is dropped silently.
	 * Any other callback, such as an anonymous one, has nothing else holding it, so it is held
	 * strongly until its answer comes.
	 * Both methods are only called from runnables posted to uihandler, so they run on the UI
	 * thread.
	 */
	private class NetworkCallbackWrapper implements NetworkCallback {

		private WeakReference<NetworkCallback> callback;

		/**
		 * Set only when the callback is neither an Activity nor a Fragment, and it is then the
		 * same object as the weak referent, so callback.get() cannot return null for it.
		 */
		private NetworkCallback held;

		/**
		 * A null callback makes held null and the weak reference empty, so both methods below then
		 * deliver nothing.
		 */
		public NetworkCallbackWrapper(NetworkCallback callback) {
			this.callback = new WeakReference<NetworkCallback>(callback);
			if (!(callback instanceof Activity || callback instanceof Fragment)) {
				held = callback;
			}
		}

		@Override
		public void onSuccess(int id, Object result) {
			NetworkCallback cb = callback.get();
			if (cb != null) {
				boolean needAccess = true;
				// An Activity that is finishing, or a Fragment whose getActivity() is null, gets
				// no result even though the object is still reachable.
				if (cb instanceof Activity) {
					needAccess = !((Activity) cb).isFinishing();
				} else if (cb instanceof Fragment) {
					needAccess = ((Fragment) cb).getActivity() != null;
				}
				if (needAccess) {
					cb.onSuccess(id, result);
				}
			}

		}

		@Override
		public void onException(int id, Throwable throwable) {

			// Applies the same reachability and lifecycle checks as onSuccess before passing the
			// throwable on.
			NetworkCallback cb = callback.get();
			if (cb != null) {
				boolean needAccess = true;
				if (cb instanceof Activity) {
					needAccess = !((Activity) cb).isFinishing();
				} else if (cb instanceof Fragment) {
					needAccess = ((Fragment) cb).getActivity() != null;
				}
				if (needAccess) {
					cb.onException(id, throwable);
				}
			}

		}

	}

}
