/*
 * Shows one sent private message as a content line and a formatted send time, inflating its own
 * layout once in the constructor and refilling both text views on each updateView call.
 */
package com.sina.weibotv.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clark.log.Log;
import com.sina.openapi.entity.MessageOpen;
import com.sina.weibotv.R;
import com.sina.weibotv.WeiboUtils;

import java.text.ParseException;
import java.util.Date;

//发送时间/发送内容 模板界面
class LayoutPrivateMessageToView extends RelativeLayout{

	private static final Log LOG = Log.getLog(LayoutPrivateMessageToView.class.getSimpleName());
	
	private TextView text,time;
	
	public LayoutPrivateMessageToView(Context context) {
		super(context);
		
		LayoutInflater.from(getContext()).inflate(R.layout.layout_private_message_to, this);
		text=(TextView) findViewById(R.id.content);
		time=(TextView) findViewById(R.id.time);
		LOG.i("LayoutPrivateMessageToView");
	}
	
	public void updateView(MessageOpen message){
		text.setText(message.getText());
		try {
			time.setText(WeiboUtils.formatDate(getContext(), message.getCreated_at()));
		} catch (ParseException e) {
			// A creation time that cannot be parsed leaves the time blank.
			time.setText("");
		}
	}
	
	public void recycleRes(){
		// Replaces the message with placeholder text and shows the current time instead of the
		// message's own time.
		text.setText("N/A");
		time.setText(WeiboUtils.formatDate(getContext(), new Date()));
	}
}
