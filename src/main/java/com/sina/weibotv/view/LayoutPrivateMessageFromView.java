/*
 * A row view for a private message from the other party. It inflates its layout into itself,
 * updateView fills in the message text and its formatted time, and recycleRes resets both to
 * placeholders.
 */
package com.sina.weibotv.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clark.log.Log;
import com.sina.openapi.entity.MessageOpen;
import com.sina.weibotv.R;
import com.sina.weibotv.WeiboUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * 对方发来的会话
 */
class LayoutPrivateMessageFromView extends LinearLayout {

	private static final Log LOG = Log.getLog(LayoutPrivateMessageFromView.class
			.getSimpleName());

	private TextView text;

	private TextView time;

	public LayoutPrivateMessageFromView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(
				R.layout.layout_private_message_from, this);

		text = (TextView) findViewById(R.id.content);
		time = (TextView) findViewById(R.id.time);
	}

	public void updateView(MessageOpen message) {
		text.setText(message.getText());
		try {
			time.setText(WeiboUtils.formatDate(getContext(), message.getCreated_at()));
		} catch (ParseException e) {
			// An unparsable date leaves the time blank instead of keeping the time of a previously
			// shown message.
			time.setText("");
			LOG.e("", e);
		}
	}

	public void recycleRes() {
		text.setText("N/A");
		// The placeholder time is the current moment.
		time.setText(WeiboUtils.formatDate(getContext(), new Date()));
	}
}
