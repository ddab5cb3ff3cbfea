/*
 * Static helpers for the app: mention, topic and link highlighting with clickable spans, date and
 * count formatting, network and keyboard checks, notification sounds, confirmation dialogs, and
 * intents that open screens. Most screen openers build an Intent for an animated host activity
 * that carries the target fragment's class name, a layer one above the caller's, and a payload
 * under "data" whose key name goes in "data_name". Network actions go through the application
 * object with a NetworkCallback. Their error handlers share showNetConnectError, so a connection
 * failure produces one toast. Static state is shared by all callers: the lazily built date format,
 * the cached reflective keyboard method, and the receiver and filter, which stay null until
 * receiverBroadcast builds them.
 */
package com.sina.weibotv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.clark.func.Patterns;
import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.CountsResults;
import com.sina.openapi.entity.Status;
import com.sina.openapi.entity.UserShow;
import com.sina.weibotv.view.AbstractBaseFragment;
import com.sina.weibotv.view.ActivityAbout;
import com.sina.weibotv.view.ActivityAddAnimation;
import com.sina.weibotv.view.ActivityBigImage;
import com.sina.weibotv.view.ActivityMain;
import com.sina.weibotv.view.ActivityOption;
import com.sina.weibotv.view.ActivityReplaceAnimation;
import com.sina.weibotv.view.FragmentMessageSender;
import com.sina.weibotv.view.FragmentOthersInformation;
import com.sina.weibotv.view.FragmentWeiboComment;
import com.sina.weibotv.view.FragmentWeiboDetail;
import com.sina.weibotv.view.FragmentWeiboReposter;
import com.sina.weibotv.view.FragmentWeiboSender;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.HttpHostConnectException;

public class WeiboUtils {

	/**
	 * Broadcast action sent by exitApplication once the user confirms.
	 */
	public static final String SHUTDOWN_LAUNCHER = "com.lenovo.dll.nebula.launcher.home";
	public static final String SHUTDOWN_SETTING = "com.lenovo.nebula.settings.action.launch";
	/**
	 * Action that the filter built in receiverBroadcast listens for; a broadcast with it hides the
	 * soft keyboard of the stored EditText.
	 */
	public static final String SHUTDOWN_INPUTMETHOD = "killSoftInputMethod";
	/**
	 * Request codes passed to startActivityForResult by showOption, openStatusDetailPage and
	 * executeSendingMessage; they differ so a fragment's onActivityResult can tell which screen
	 * returned.
	 */
	public static final int OPTION_REQUEST_CODE = 100;
	public static final int DETAIL_WEIBO_REQUEST_CODE = 0;
	public static final int SEND_MESSAGE_REQUEST_CODE = 1;
	static final Log LOG = Log.getLog(WeiboUtils.class.getSimpleName());
	/**
	 * Created by receiverBroadcast and handed out by the two getters; null before that call, and
	 * each call replaces the previous pair.
	 */
	private static BroadcastReceiver killInputMethodReceiver;
	private static IntentFilter myIntentFilter;
	/**
	 * Built lazily by getDateFormat and shared; formatDate locks on it while formatting, since
	 * SimpleDateFormat keeps mutable state between calls.
	 */
	private static SimpleDateFormat sdf;
	/**
	 * Cached reflective handle to the keyboard-visibility method; it stays null when the lookup
	 * fails, and then isCurrentInputVisible repeats the lookup on each call.
	 */
	private static Method inputVisible = null;
	/**
	 * Topic tag: a '#', one or more non-'#' characters taken reluctantly, then a closing '#'. In
	 * "#a##b#" it finds "#a#" and then "#b#"; an empty "##" never matches.
	 */
	private static final Pattern sharppattern = Pattern.compile("#[^#]+?#");

	private static final Pattern webpattern = Patterns.WEB_URL;
	/**
	 * Mention: '@' followed by 1 to 20 characters drawn from digits or from anything that is not
	 * '@', whitespace or a character listed by getPunctuation, so a mention stops at the first
	 * space or listed punctuation mark.
	 */
	private static final Pattern atpattern = Pattern.compile(String.format("@[[^@\\s%s]0-9]{1,20}", getPunctuation()));

	/**
	 * Clickable span for a mention: a tap asks the application object to look the user up by
	 * nickname, and a successful response opens that user's page from the stored fragment.
	 */
	private static class AtClicker extends ClickableSpan implements NetworkCallback {

		private static final Log LOG = Log.getLog(AtClicker.class.getSimpleName());
		private Weibo weibo;
		private AbstractBaseFragment fragment;
		private String nickName;

		public AtClicker(AbstractBaseFragment fragment, String nickName) {
			super();
			// Casts the fragment's Application to the app's own application class; any other type
			// throws ClassCastException when the span is built.
			this.weibo = (Weibo) fragment.getActivity().getApplication();
			this.fragment = fragment;
			this.nickName = nickName;

		}

		@Override
		public void onClick(View widget) {
			// The request id 0 is not inspected by the callbacks below; the result arrives through
			// onSuccess or onException.
			weibo.showOneUser(0, nickName, this);
		}

		@Override
		public void onException(int id, Throwable ex) {
			// API errors show their message as a toast; every other failure is only logged, and
			// the user sees nothing.
			if (ex instanceof WeiboOpenAPIException) {
				weibo.showToast(ex.getMessage());
			} else {
				LOG.w("", ex);
			}
		}

		@Override
		public void onSuccess(int id, Object response) {
			// The response is cast to UserShow, so the lookup has to deliver that type;
			// openUserShowPage then reads the stored fragment's activity.
			openUserShowPage(fragment, (UserShow) response);
		}

	}

	/**
	 * Clickable span that opens a matched link through an ACTION_VIEW intent on the stored
	 * context.
	 */
	private static class UrlClicker extends ClickableSpan {

		private Context mContext;
		private String urlPath;

		public UrlClicker(Context context, String urlPath) {
			super();
			mContext = context;
			this.urlPath = urlPath;

		}

		@Override
		public void onClick(View widget) {

			Intent i = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(fixWebUrl(urlPath.trim()));
			i.setData(uri);
			mContext.startActivity(i);

		}

	}

	/**
	 * Maps each drawable resource id to its emotion label; LinkedHashMap keeps insertion order, so
	 * iteration runs from emotion_01 to emotion_81.
	 */
	public static LinkedHashMap<Integer, String> emotionMap = new LinkedHashMap<Integer, String>();

	public static LinkedHashMap<String, Integer> valueMap = new LinkedHashMap<String, Integer>();
	static {
		emotionMap.put(R.drawable.emotion_01, "织");
		emotionMap.put(R.drawable.emotion_02, "围观");
		emotionMap.put(R.drawable.emotion_03, "v5");
		emotionMap.put(R.drawable.emotion_04, "奥特曼");
		emotionMap.put(R.drawable.emotion_05, "爱心传递");
		emotionMap.put(R.drawable.emotion_06, "围脖");
		emotionMap.put(R.drawable.emotion_07, "帽子");
		emotionMap.put(R.drawable.emotion_08, "手套");
		emotionMap.put(R.drawable.emotion_09, "雪花");

		emotionMap.put(R.drawable.emotion_10, "雪人");
		emotionMap.put(R.drawable.emotion_11, "枫叶");
		emotionMap.put(R.drawable.emotion_12, "照相机");
		emotionMap.put(R.drawable.emotion_13, "浮云");
		emotionMap.put(R.drawable.emotion_14, "帅");
		emotionMap.put(R.drawable.emotion_15, "礼物");
		emotionMap.put(R.drawable.emotion_16, "呵呵");
		emotionMap.put(R.drawable.emotion_17, "嘻嘻");
		emotionMap.put(R.drawable.emotion_18, "哈哈");
		emotionMap.put(R.drawable.emotion_19, "爱你");

		emotionMap.put(R.drawable.emotion_20, "晕");
		emotionMap.put(R.drawable.emotion_21, "泪");
		emotionMap.put(R.drawable.emotion_22, "馋嘴");
		emotionMap.put(R.drawable.emotion_23, "抓狂");
		emotionMap.put(R.drawable.emotion_24, "哼");
		emotionMap.put(R.drawable.emotion_25, "可爱");
		emotionMap.put(R.drawable.emotion_26, "怒");
		emotionMap.put(R.drawable.emotion_27, "汗");
		emotionMap.put(R.drawable.emotion_28, "害羞");
		emotionMap.put(R.drawable.emotion_29, "睡觉");

		emotionMap.put(R.drawable.emotion_30, "钱");
		emotionMap.put(R.drawable.emotion_31, "偷笑");
		emotionMap.put(R.drawable.emotion_32, "酷");
		emotionMap.put(R.drawable.emotion_33, "衰");
		emotionMap.put(R.drawable.emotion_34, "吃惊");
		emotionMap.put(R.drawable.emotion_35, "闭嘴");
		emotionMap.put(R.drawable.emotion_36, "鄙视");
		emotionMap.put(R.drawable.emotion_37, "挖鼻屎");
		emotionMap.put(R.drawable.emotion_38, "花心");
		emotionMap.put(R.drawable.emotion_39, "鼓掌");

		emotionMap.put(R.drawable.emotion_40, "悲伤");
		emotionMap.put(R.drawable.emotion_41, "思考");
		emotionMap.put(R.drawable.emotion_42, "生病");
		emotionMap.put(R.drawable.emotion_43, "亲亲");
		emotionMap.put(R.drawable.emotion_44, "唾骂");
		emotionMap.put(R.drawable.emotion_45, "太开心");
		emotionMap.put(R.drawable.emotion_46, "懒得理你");
		emotionMap.put(R.drawable.emotion_47, "右哼哼");
		emotionMap.put(R.drawable.emotion_48, "左哼哼");
		emotionMap.put(R.drawable.emotion_49, "嘘");

		emotionMap.put(R.drawable.emotion_50, "委屈");
		emotionMap.put(R.drawable.emotion_51, "吐");
		emotionMap.put(R.drawable.emotion_52, "可怜");
		emotionMap.put(R.drawable.emotion_53, "打哈欠");
		emotionMap.put(R.drawable.emotion_54, "握手");
		emotionMap.put(R.drawable.emotion_55, "耶");
		emotionMap.put(R.drawable.emotion_56, "good");
		emotionMap.put(R.drawable.emotion_57, "弱");
		emotionMap.put(R.drawable.emotion_58, "不要");
		emotionMap.put(R.drawable.emotion_59, "ok");

		emotionMap.put(R.drawable.emotion_60, "赞");
		emotionMap.put(R.drawable.emotion_61, "来");
		emotionMap.put(R.drawable.emotion_62, "蛋糕");
		emotionMap.put(R.drawable.emotion_63, "心");
		emotionMap.put(R.drawable.emotion_64, "伤心");
		emotionMap.put(R.drawable.emotion_65, "猪头");
		emotionMap.put(R.drawable.emotion_66, "咖啡");
		emotionMap.put(R.drawable.emotion_67, "话筒");
		emotionMap.put(R.drawable.emotion_68, "干杯");
		emotionMap.put(R.drawable.emotion_69, "绿丝带");

		emotionMap.put(R.drawable.emotion_70, "蜡烛");
		emotionMap.put(R.drawable.emotion_71, "钟");
		emotionMap.put(R.drawable.emotion_72, "微风");
		emotionMap.put(R.drawable.emotion_73, "月亮");
		emotionMap.put(R.drawable.emotion_74, "做鬼脸");
		emotionMap.put(R.drawable.emotion_75, "给力");
		emotionMap.put(R.drawable.emotion_76, "神马");
		emotionMap.put(R.drawable.emotion_77, "互粉");
		emotionMap.put(R.drawable.emotion_78, "萌");
		emotionMap.put(R.drawable.emotion_79, "熊猫");

		emotionMap.put(R.drawable.emotion_80, "囧");
		emotionMap.put(R.drawable.emotion_81, "兔子");

	}

	/**
	 * For each counts result, finds the first status in the list with an equal id, copies its
	 * repost and comment counts into it, and then stops searching. Results with no matching status
	 * are ignored, and statuses with no result keep their counts; the work is results times
	 * statuses comparisons.
	 */
	public static void adjustCountsOfStatuses(List<Status> newStatuses, CountsResults[] countsOfStatuses) {

		int len = countsOfStatuses.length;
		for (int i = 0; i < len; i++) {
			for (Status status : newStatuses) {
				if (status.getId().equals(countsOfStatuses[i].getId())) {
					status.setRepostCount(countsOfStatuses[i].getRt());
					status.setCommentCount(countsOfStatuses[i].getComments());
					break;
				}
			}
		}
	}

	/**
	 * 检测网络
	 */
	public static boolean adjustNetConnect(Context ctx) {
		// The result is true only when an active network exists and reports itself available; a
		// missing ConnectivityManager or no active network both give false and write a debug log.
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			LOG.d("ConnectivityManager is Null!!");
		} else {
			NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isAvailable()) {
				result = true;
			} else {
				LOG.d("networkinfo.isAvailable is false");
			}
		}

		return result;
	}

	/**
	 * Builds the toast but does not show it, so the caller has to call show(). The message goes
	 * into the layout's content TextView, and the toast is placed at the bottom, 57 pixels up from
	 * the edge.
	 */
	public static Toast customToast(Context cntx, String msg, int duration) {
		Toast globalToast = new Toast(cntx);

		View mView = LayoutInflater.from(cntx).inflate(R.layout.layout_toast, null);
		TextView textView = (TextView) mView.findViewById(R.id.content);
		textView.setText(msg);
		globalToast.setView(mView);
		globalToast.setDuration(duration);
		globalToast.setGravity(Gravity.BOTTOM, 0, 57);

		return globalToast;

	}

	/**
	 * 显示关于应用的介绍
	 * 
	 * @param fragment
	 */
	public static void executeAbout(AbstractBaseFragment fragment) {
		// Starts the about screen directly, not through the animated fragment host that the other
		// openers use.
		Intent aboutIntent = new Intent();
		aboutIntent.setClass(fragment.getActivity().getApplicationContext(),
				ActivityAbout.class);
		fragment.startActivity(aboutIntent);
	}

	/**
	 * Opens the post composer with text prefilled that names the user after '@', so the new post
	 * addresses that user.
	 */
	public static void executeAtSomebody(AbstractBaseFragment fragment, UserShow userShow) {
		Intent sendingIntent = new Intent();
		sendingIntent.setClass(fragment.getActivity(), ActivityAddAnimation.class);
		sendingIntent
				.putExtra("fragment_classname", FragmentWeiboSender.class.getCanonicalName());
		// Every opener passes the caller's layer plus one, together with the fragment class name
		// and a payload keyed by data_name.
		sendingIntent.putExtra("layer", fragment.getLayer() + 1);
		sendingIntent.putExtra("data_name", "text");
		sendingIntent.putExtra("data", "对@" + userShow.getName() + " 说：");
		fragment.startActivity(sendingIntent);
	}

	/**
	 * 取消收藏微博
	 * 
	 * @param status
	 * @param cntx
	 */
	public static void executeCancelFavoritesStatus(final Status status, final Context cntx) {
		// Errors are reported in a fixed order. An API error shows the server message. A
		// connection failure shows the network toast through showNetConnectError. Anything else
		// falls back to the generic failure string, and the false return keeps a connection error
		// from showing two toasts.
		final Weibo weibo = (Weibo) cntx.getApplicationContext();
		weibo.destroyFavoriteStatus(0, status.getId(), new NetworkCallback() {

			@Override
			public void onException(int id, Throwable ex) {
				if (ex instanceof WeiboOpenAPIException) {
					weibo.showToast(ex.getMessage());
				} else if (!showNetConnectError(ex, cntx)) {
					weibo.showToast(R.string.cancel_status_failure);
				}
			}

			@Override
			public void onSuccess(int id, Object response) {
				weibo.showToast(R.string.cancel_status_success);

			}
		});
	}

	/**
	 * isFavoritesStatus is the current state: true removes the favourite, false adds it.
	 */
	public static void executeChangeFavoritesStatus(Status status, Context cntx,
			boolean isFavoritesStatus) {
		if (isFavoritesStatus) {
			executeCancelFavoritesStatus(status, cntx);
		} else {
			executeCreateFavoritesStatus(status, cntx);
		}

	}

	public static void executeCommentStatus(AbstractBaseFragment fragment, Serializable status,
			Serializable commentOpen) {
		Intent detailIntent = new Intent();
		detailIntent.setClass(fragment.getActivity(), ActivityAddAnimation.class);
		detailIntent.putExtra("fragment_classname", FragmentWeiboComment.class
				.getCanonicalName());
		detailIntent.putExtra("data_name", "data");
		// The payload is a two-element array with the status first and the comment-open flag
		// second; the receiving fragment has to read them in that order.
		detailIntent.putExtra("data", new Serializable[] { status, commentOpen });
		detailIntent.putExtra("layer", fragment.getLayer() + 1);
		fragment.startActivity(detailIntent);
	}

	/**
	 * 收藏微博
	 */
	public static void executeCreateFavoritesStatus(final Status status, final Context cntx) {
		final Weibo weibo = (Weibo) cntx.getApplicationContext();
		// Uses the same error order as executeCancelFavoritesStatus, with the save-failure string
		// as the fallback.
		weibo.createFavoritesStatus(0, status.getId(), new NetworkCallback() {

			@Override
			public void onException(int id, Throwable ex) {
				if (ex instanceof WeiboOpenAPIException) {
					weibo.showToast(ex.getMessage());
				} else if (!WeiboUtils.showNetConnectError(ex, cntx)) {
					weibo.showToast(R.string.save_status_failure);
				}

			}

			@Override
			public void onSuccess(int id, Object response) {
				weibo.showToast(R.string.save_status_success);
			}
		});
	}

	public static void executeFeedback(AbstractBaseFragment fragment) {

		Intent sendingIntent = new Intent();
		sendingIntent.setClass(fragment.getActivity(), ActivityAddAnimation.class);
		sendingIntent
				.putExtra("fragment_classname", FragmentWeiboSender.class.getCanonicalName());
		sendingIntent.putExtra("layer", fragment.getLayer() + 1);
		sendingIntent.putExtra("data_name", "text");
		// The composer is prefilled with getFeedbackContent, which reads package, device and
		// network details through the activity.
		sendingIntent.putExtra("data", getFeedbackContent(fragment.getActivity()));
		fragment.startActivity(sendingIntent);

	}

	/**
	 * 转发微博
	 * 
	 * @param fragment
	 */
	public static void executeRepostingStatus(AbstractBaseFragment fragment, Serializable status) {
		Intent detailIntent = new Intent();
		detailIntent.setClass(fragment.getActivity(), ActivityAddAnimation.class);
		detailIntent.putExtra("fragment_classname", FragmentWeiboReposter.class
				.getCanonicalName());
		detailIntent.putExtra("data_name", "status");
		detailIntent.putExtra("data", status);
		detailIntent.putExtra("layer", fragment.getLayer() + 1);
		fragment.startActivity(detailIntent);
	}

	public static void executeSendingMessage(AbstractBaseFragment fragment, String userScreenName) {
		Intent detailIntent = new Intent();
		detailIntent.setClass(fragment.getActivity(), ActivityAddAnimation.class);
		detailIntent.putExtra("fragment_classname", FragmentMessageSender.class
				.getCanonicalName());
		detailIntent.putExtra("data_name", "user_name");
		detailIntent.putExtra("data", userScreenName);
		detailIntent.putExtra("layer", fragment.getLayer() + 1);
		// Started for a result with SEND_MESSAGE_REQUEST_CODE, so the calling fragment's
		// onActivityResult receives the outcome.
		fragment.startActivityForResult(detailIntent, SEND_MESSAGE_REQUEST_CODE);
	}

	/**
	 * 发新微博
	 * 
	 * @param fragment
	 */
	public static void executeSendingStatus(AbstractBaseFragment fragment) {
		Intent sendingIntent = new Intent();
		sendingIntent.setClass(fragment.getActivity(), ActivityAddAnimation.class);
		sendingIntent
				.putExtra("fragment_classname", FragmentWeiboSender.class.getCanonicalName());
		sendingIntent.putExtra("layer", fragment.getLayer() + 1);
		// No data_name or data extras are added, so the composer opens empty, unlike
		// executeAtSomebody and executeFeedback, which prefill it.
		fragment.startActivity(sendingIntent);
	}

	/**
	 * 格式化大数字，大于等于一百万时格式化成多少万
	 * 
	 * @param bigNumber
	 *            大数字，不能小于0
	 * @return 格式化后的大数字的字符串
	 */
	public static String formatBigNumber(int bigNumber) {
		String result;
		// Values from 1,000,000 up are divided by 10,000 and rounded to a whole number with the 万
		// suffix. For example, 1,234,567 gives 123.4567, which rounds to "123万", and 1,005,000
		// gives 100.5, which rounds to "101万". Smaller values are returned as plain digits, so
		// 999,999 stays "999999"; 0 returns "0" and a negative value throws RuntimeException.
		if (bigNumber < 0) {
			throw new RuntimeException("formatBigNumber传入参数必须大于0!");
		}
		if (bigNumber >= 1000000) {
			// 格式化大的数字
			result = String.format("%d%s", Math.round(bigNumber / 10000.0), "万");
		} else {
			result = String.valueOf(bigNumber);
		}
		return result;

	}

	public static String formatDate(Context context, Date date) {
		// 1.小于等于24小时之内，显示"xx小时前"或"xx分钟前"（注意：距现在时间不足一分钟之内，也显示"1分钟前"）
		// 2.超过24小时的，显示"MM-dd HH:mm"
		long currentTime = new Date().getTime();
		// Ages are truncated quotients: 2.5 hours (9,000,000 ms) / 3,600,000 gives 2 hours.
		// Exactly one hour is not greater than the hour step, so it shows as 60 minutes, and
		// exactly 24 hours still shows as 24 hours.
		long oneDay = 24 * 3600 * 1000;
		long distance = 3600 * 1000;
		long minute = 60 * 1000;
		long distanceTime = currentTime - date.getTime();
		String resultTime = "";
		// Dates more than a day old, or more than a minute in the future, use the absolute
		// month-day hour:minute form. Times up to a minute ahead fall through to the last branch
		// and show as one minute.
		if (distanceTime > oneDay || distanceTime < -minute) {
			SimpleDateFormat format = getDateFormat();
			// The shared formatter is locked while in use because SimpleDateFormat cannot be used
			// concurrently.
			synchronized (format) {
				resultTime = format.format(date);
			}
		} else {
			if (distanceTime > distance) {
				resultTime = String.format("%d%s", distanceTime / distance,
						context.getString(R.string.hour_label));
			} else {
				if (distanceTime > minute) {
					resultTime = String.format("%d%s", distanceTime / minute,
							context.getString(R.string.minute_label));
				} else {
					resultTime = String.format("1%s", context.getString(R.string.minute_label));
				}

			}
		}
		return resultTime;
	}

	/**
	 * Returns null until receiverBroadcast has run; nothing in this class registers the receiver,
	 * so registering and unregistering it is left to the caller.
	 */
	public static BroadcastReceiver getBroadcastReceiver() {
		return killInputMethodReceiver;
	}

	public static IntentFilter getIntentFilter() {
		return myIntentFilter;
	}

	/**
	 * Runs three passes over the same Spannable. Mentions get the highlight colour and an
	 * AtClicker, topic tags get colour only, and web URLs get colour and a UrlClicker. Spans are
	 * exclusive at both ends, so text inserted at an edge stays outside them, and a URL inside a
	 * topic tag receives both sets of spans. Clickable spans only react to taps when the TextView
	 * uses a movement method such as LinkMovementMethod.
	 */
	public static void highlightAndClickContent(AbstractBaseFragment ctx, final Spannable str) {

		Matcher matcher = atpattern.matcher(str);
		int start;
		int end;
		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();
			// A two-character match is '@' plus one character and is highlighted only when that
			// character is '我'; longer matches are always highlighted, and the nickname passed on
			// drops the leading '@'.
			if ((end - start == 2 && str.charAt(start + 1) == '我') || end - start > 2) {

				str.setSpan(new ForegroundColorSpan(0xFF0078B6), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				str.setSpan(new AtClicker(ctx, str.subSequence(start + 1, end).toString()), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		matcher = sharppattern.matcher(str);
		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();
			str.setSpan(new ForegroundColorSpan(0xFF0078B6), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		matcher = webpattern.matcher(str);
		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();
			str.setSpan(new ForegroundColorSpan(0xFF0078B6), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The matched text is trimmed here, and UrlClicker trims it again and adds a scheme
			// when the link is tapped.
			str.setSpan(new UrlClicker(ctx.getActivity(), str.subSequence(start, end).toString()
					.trim()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public static void highlightAuthorName(Context context, Spannable text, int start, int length) {

		// Colours and bolds the range from start to start + length; the context is not used, and
		// the range has to lie inside the text or setSpan throws.
		text.setSpan(new ForegroundColorSpan(0xFF0078B6), start, start + length,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new StyleSpan(Typeface.BOLD), start, start + length,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * 高亮微博正文中的@、话题和链接，不附加点击事件
	 * 
	 * @param ctx
	 * @param str
	 */
	public static void highlightContent(Context ctx, Spannable str) {
		// Uses the same mention, topic and URL passes and the same single-character rule as
		// highlightAndClickContent, but adds only colour spans, so nothing becomes clickable.
		Matcher matcher = atpattern.matcher(str);
		int start;
		int end;
		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();
			if ((end - start == 2 && str.charAt(start + 1) == '我') || end - start > 2) {
				str.setSpan(new ForegroundColorSpan(0xFF0078B6), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		matcher = sharppattern.matcher(str);
		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();
			str.setSpan(new ForegroundColorSpan(0xFF0078B6), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		matcher = webpattern.matcher(str);
		while (matcher.find()) {
			start = matcher.start();
			end = matcher.end();
			str.setSpan(new ForegroundColorSpan(0xFF0078B6), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/*
	 * 判断是否输入键盘可见
	 */
	public static boolean isCurrentInputVisible(Context context) {
		// Calls the InputMethodManager method isCurrentInputVisible, found by reflection and
		// cached in inputVisible, and falls back to isActive() when that method is absent. Any
		// exception raised while invoking it leaves the result false.
		boolean isCurrentInputVisible = false;

		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		// The lookup runs again on each call while the cache is null, because a failed lookup
		// stores nothing.
		if (inputVisible == null) {

			Class<?> inputmanager = null;
			try {
				inputmanager = Class.forName("android.view.inputmethod.InputMethodManager");

			} catch (ClassNotFoundException e1) {
			}
			try {
				inputVisible = inputmanager.getMethod("isCurrentInputVisible");
			} catch (NoSuchMethodException e) {
				LOG.d("NoSuchMethodException -> isCurrentInputVisible");
			}
		}

		try {
			if (inputVisible == null) {
				isCurrentInputVisible = inputMethodManager.isActive();
			} else {
				isCurrentInputVisible = ((Boolean) inputVisible.invoke(inputMethodManager))
						.booleanValue();
			}
		} catch (IllegalArgumentException e) {

		} catch (IllegalAccessException e) {

		} catch (InvocationTargetException e) {

		}

		return isCurrentInputVisible;
	}

	public static void logout(final AbstractBaseFragment fragment) {
		// Only the button wired to the listener starts the main activity. CLEAR_TOP with
		// SINGLE_TOP removes the activities above an existing instance and reuses that instance
		// instead of creating a new one.
		setDialogText(fragment.getActivity(), "是否注销当前账户？",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent logoutIntent = new Intent(fragment.getActivity()
								.getApplicationContext(), ActivityMain.class);
						logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						logoutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						fragment.startActivity(logoutIntent);
					}
				});
	}

	public static void lookBigImageView(Context context, String url) {
		Intent i = new Intent();
		// The image address travels in the "url" extra to the full-screen image activity.
		i.putExtra("url", url);
		i.setClass(context, ActivityBigImage.class);
		context.startActivity(i);

	}

	/**
	 * 展示微博详细信息，上一级为fragment
	 * 
	 * @param fragment
	 * @param status
	 */
	public static void openStatusDetailPage(AbstractBaseFragment fragment, Serializable status) {
		Intent detailIntent = new Intent();
		// Sets the class through the application context and starts for a result with
		// DETAIL_WEIBO_REQUEST_CODE, so the calling fragment is told when the detail page returns.
		detailIntent.setClass(fragment.getActivity().getApplicationContext(),
				ActivityAddAnimation.class);
		detailIntent.putExtra("fragment_classname", FragmentWeiboDetail.class.getCanonicalName());
		detailIntent.putExtra("layer", fragment.getLayer() + 1);
		detailIntent.putExtra("data_name", "status");
		detailIntent.putExtra("data", status);
		fragment.startActivityForResult(detailIntent, DETAIL_WEIBO_REQUEST_CODE);
	}

	/**
	 * 打开UserShow页面
	 * 
	 * @param fragment
	 * @param usershow
	 */
	public static void openUserShowPage(AbstractBaseFragment fragment, Serializable usershow) {
		Intent userShowIntent = new Intent();
		// Uses the replace-animation host; the combined CLEAR_TOP and SINGLE_TOP flags reuse an
		// existing host instance in the task instead of stacking a new one.
		userShowIntent.setClass(fragment.getActivity(), ActivityReplaceAnimation.class);
		userShowIntent.putExtra("fragment_classname",
				FragmentOthersInformation.class.getCanonicalName());
		userShowIntent.putExtra("layer", fragment.getLayer() + 1);
		userShowIntent.putExtra("data_name", "usershow");
		userShowIntent.putExtra("data", usershow);
		userShowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		userShowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		fragment.startActivity(userShowIntent);

	}

	public static void playNotifySound(final Context context) {
		// Returns at once when sound is disabled. Otherwise each call starts a new thread that
		// creates, starts and, on completion, releases its own MediaPlayer, so overlapping calls
		// play overlapping sounds.
		final Weibo weibo = (Weibo) context.getApplicationContext();
		if (!weibo.isSoundEnable()) {
			LOG.i("提示音关闭，不能播放 Notify 提示音");
			return;
		}
		new Thread() {

			@Override
			public void run() {
				try {
					MediaPlayer mp = MediaPlayer.create(context, R.raw.sound_notification_long);
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mp.start();

				} catch (IllegalStateException ex) {
					LOG.e("", ex);
				}
			}
		}.start();
	}

	/*
	 * 播放刷新提示音
	 */
	public static void playRefreshSound(final Context context) {

		final Weibo weibo = (Weibo) context.getApplicationContext();
		if (!weibo.isSoundEnable()) {
			LOG.i("提示音关闭，不能播放刷新提示音");
			return;
		}

		// Uses the same thread-per-call pattern as playNotifySound, with the refresh sound
		// resource.
		new Thread() {
			@Override
			public void run() {
				try {
					MediaPlayer mp = MediaPlayer.create(context, R.raw.sound_refresh_long);
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mp.start();
				} catch (IllegalStateException ex) {
					LOG.e("", ex);
				}
			}
		}.start();
	}

	public static void receiverBroadcast(final Context context, final EditText view) {
		// Only builds the receiver and filter and stores them in the static fields, replacing any
		// earlier pair. The receiver keeps the given EditText and hides the keyboard from that
		// view's window when a SHUTDOWN_INPUTMETHOD broadcast arrives while the input method
		// manager is active.
		final InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		killInputMethodReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (inputMethodManager.isActive()) {
					LOG.d("###################receiverBroadcast########################");
					// HIDE_IMPLICIT_ONLY hides the keyboard only when the user did not open it
					// explicitly.
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
							InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		};
		myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(WeiboUtils.SHUTDOWN_INPUTMETHOD);
	}

	/*
	 * 确认后清除缓存
	 */
	public static void removeCacheFiles(final Activity activity) {
		// After confirmation, an AsyncTask shows a non-cancelable progress dialog on the UI
		// thread, deletes the cache files on a background thread, and then dismisses the dialog on
		// the UI thread. AsyncTask runs onPreExecute before onPostExecute, so progressDialog is
		// assigned before it is dismissed.
		final Weibo weibo = (Weibo) activity.getApplicationContext();

		setDialogText(activity, "是否删除缓存文件？", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				new AsyncTask<Void, Void, Void>() {

					private ProgressDialog progressDialog;

					@Override
					protected Void doInBackground(Void... params) {
						weibo.removeAllCacheFile();
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						progressDialog.dismiss();
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// 对dialog显示内容的处理
						progressDialog = ProgressDialog.show(activity, "请等待", "正在清除缓存...",
								true, false);
						// Walks the progress dialog's window views and sets every text view in it
						// to size 25.
						View titleLayout = progressDialog.getWindow().getDecorView();
						setDialogText(titleLayout);
					}

				}.execute();

			}
		});
	}

	public static void restart(Context cntx) {
		// Starts the main activity with CLEAR_TOP and a "restart" extra set to true; unlike
		// logout, it adds no SINGLE_TOP flag and asks for no confirmation.
		Intent logoutIntent = new Intent(cntx.getApplicationContext(), ActivityMain.class);
		logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		logoutIntent.putExtra("restart", true);
		cntx.startActivity(logoutIntent);
	}

	public static void setDialogText(Context cntx, String msg,
			DialogInterface.OnClickListener onPositiveButtonClickListener) {
		// The message is wrapped in line breaks and leading spaces and shown at text size 30 as
		// the dialog's content view. The listener goes through setNegativeButton onto the button
		// labelled R.string.ok, while the R.string.cancel button has a null listener and only
		// closes the dialog.
		TextView title = new TextView(cntx);
		title.setText("\n     " + msg + "\n");
		title.setTextSize(30);
		AlertDialog.Builder builder = new AlertDialog.Builder(cntx);
		builder.setView(title).setTitle(R.string.attention)
				.setNegativeButton(R.string.ok, onPositiveButtonClickListener)
				.setPositiveButton(R.string.cancel, null).show();
	}

	/*
	 * 设置对话框的字体大小
	 */
	public static void setDialogText(View view) {
		// Checks ViewGroup first, so containers are walked instead of resized; every TextView
		// leaf, including subclasses such as Button, gets size 25.
		if (view instanceof ViewGroup) {
			ViewGroup parent = ((ViewGroup) view);
			int count = parent.getChildCount();

			for (int i = 0; i < count; i++) {
				View mView = parent.getChildAt(i);
				setDialogText(mView);
			}

		} else if (view instanceof TextView) {
			((TextView) view).setTextSize(25);
		}
	}

	public static void setSoundSetting(Activity activity) {
		final Weibo weibo = (Weibo) activity.getApplicationContext();
		// The prompt is chosen from the current sound state, and the click handler reads that
		// state again when clicked, so the toggle flips whatever value is current at that moment.
		setDialogText(activity, weibo.isSoundEnable() ? "是否关闭提示音？" : "是否打开提示音？",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						weibo.setSoundEnable(!weibo.isSoundEnable());
					}
				});
	}

	/*
	 * 如果是网络连接异常，弹出提示并返回true
	 */

	public static boolean showNetConnectError(Throwable t, Context cntx) {
		Weibo weibo = (Weibo) cntx.getApplicationContext();
		// Shows the not-connected toast and returns true only for ConnectException,
		// HttpHostConnectException and UnknownHostException. Any other throwable returns false
		// with no toast, which leaves the caller to show its own message.
		boolean result = false;
		if (t instanceof ConnectException || t instanceof HttpHostConnectException
				|| t instanceof UnknownHostException) {
			weibo.showToast(R.string.not_connect_internet);
			result = true;
		}
		return result;
	}

	public static void showOption(Fragment fragment, Context context, String... content) {
		Intent i = new Intent();
		// The varargs strings travel as a String[] under "data", and the result comes back to the
		// given fragment with OPTION_REQUEST_CODE.
		i.putExtra("data", content);
		i.setClass(context, ActivityOption.class);
		fragment.startActivityForResult(i, OPTION_REQUEST_CODE);
	}

	private static String fixWebUrl(String url) {
		String result = url;
		if (!(url.startsWith("http://") || url.startsWith("https://"))) {
			result = "http://" + url;
		}
		return result;
	}

	private static SimpleDateFormat getDateFormat() {
		if (sdf == null) {
			// Created on first use; the pattern has month, day, hour and minute but no year, and
			// it uses the default locale and time zone.
			sdf = new SimpleDateFormat("MM-dd HH:mm");
		}
		return sdf;
	}

	private static String getFeedbackContent(Context ctx) {

		// Builds a fixed mention and topic tag, then the app version name, device model, OS
		// release, and the active network's type and subtype names, or a no-network note. The
		// fields are comma-separated and the text ends with a space.
		StringBuilder str = new StringBuilder();
		str.append("@").append("示例账号").append(" ");
		str.append("#").append("AndroidTV客户端意见反馈").append("#");
		PackageManager pm = ctx.getPackageManager();
		PackageInfo info;
		try {
			// The lookup is for this app's own package name; a NameNotFoundException is rethrown
			// unchecked as RuntimeException.
			info = pm.getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		str.append("版本").append(info.versionName)
				.append(",");
		str.append("型号").append(Build.MODEL).append(",");
		str.append("系统").append(Build.VERSION.RELEASE)
				.append(",");

		ConnectivityManager manager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = manager.getActiveNetworkInfo();
		if (ni == null) {
			str.append("没有网络连接");
		} else {
			str.append(ni.getTypeName()).append(" ").append(ni.getSubtypeName());
		}
		str.append(" ");
		return str.toString();
	}

	private static String getPunctuation() {
		// Returns regex character-class content, not plain text: ASCII punctuation with class
		// metacharacters escaped, two single code points and three code-point ranges written as
		// escapes. atpattern splices it into a negated class, so each listed character ends a
		// mention.
		String punctuation = "`~!@#\\$%\\^&*()=+\\[\\]{}\\|/\\?<>,\\.:\\u00D7\\u00B7"
				+ "\\u2014-\\u2026\\u3001-\\u3011\\uFE30-\\uFFE5";
		return punctuation;
	}

	/*
	 * 退出应用程序
	 */
	public static void exitApplication(final Context context) {
		// On confirmation it only sends a broadcast with the SHUTDOWN_LAUNCHER action; nothing
		// here finishes an activity.
		setDialogText(context, "是否退出程序？", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(WeiboUtils.SHUTDOWN_LAUNCHER);
				context.sendBroadcast(intent);
			}
		});
	}

	/*
	 * 获取系统各个版本信息
	 */
	public static class SystemBuild {

		/**
		 * Build values are copied once, when this nested class is initialised; UNKNOWN is a fixed
		 * string and is not read from Build.
		 */
		final static String UNKNOWN = "unknown";
		static final String BOARD = Build.BOARD;
		static final String BOOTLOADER = Build.BOOTLOADER;
		static final String BRAND = Build.BRAND;
		static final String CPU_ABI = Build.CPU_ABI;
		static final String CPU_ABI2 = Build.CPU_ABI2;
		static final String DEVICE = Build.DEVICE;
		static final String DISPLAY = Build.DISPLAY;
		static final String FINGERPRINT = Build.FINGERPRINT;
		static final String HARDWARE = Build.HARDWARE;
		static final String HOST = Build.HOST;
		static final String ID = Build.ID;
		static final String MANUFACTURER = Build.MANUFACTURER;
		static final String MODEL = Build.MODEL;
		static final String PRODUCT = Build.PRODUCT;
		static final String RADIO = Build.RADIO;
		static final String SERIAL = Build.SERIAL;
		static final String TAGS = Build.TAGS;
		static final long TIME = Build.TIME;
		static final String TYPE = Build.TYPE;
		static final String USER = Build.USER;

		public static String getInformation() {
			StringBuffer str = new StringBuffer();
			// Writes one "NAME = value" line per field, each ending in a newline, with UNKNOWN
			// listed between TYPE and USER.
			str.append("BOARD = ").append(BOARD).append("\n").append("BOOTLOADER = ")
					.append(BOOTLOADER).append("\n").append("BRAND = ").append(BRAND).append("\n")
					.append("CPU_ABI = ").append(CPU_ABI).append("\n").append("CPU_ABI2 = ")
					.append(CPU_ABI2).append("\n").append("DEVICE = ").append(DEVICE).append("\n")
					.append("DISPLAY = ").append(DISPLAY).append("\n").append("FINGERPRINT = ")
					.append(FINGERPRINT).append("\n").append("HARDWARE = ").append(HARDWARE)
					.append("\n").append("HOST = ").append(HOST).append("\n").append("ID = ")
					.append(ID).append("\n").append("MANUFACTURER = ").append(MANUFACTURER)
					.append("\n").append("MODEL = ").append(MODEL).append("\n").append("PRODUCT = ")
					.append(PRODUCT).append("\n").append("RADIO = ").append(RADIO).append("\n")
					.append("SERIAL = ").append(SERIAL).append("\n").append("TAGS = ").append(TAGS)
					.append("\n").append("TIME = ").append(TIME).append("\n").append("TYPE = ")
					.append(TYPE).append("\n").append("UNKNOWN = ").append(UNKNOWN).append("\n")
					.append("USER = ").append(USER).append("\n");
			return str.toString();
		}

		public static String getModel() {
			return MODEL;
		}
	}
}
