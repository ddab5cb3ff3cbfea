/*
 * Builds the five-button bottom tab bar and turns a newly checked button into one call on the
 * hosting activity's MainTabCallback. onCreateView inflates the layout and registers this fragment
 * on each button; onActivityCreated then fetches the callback and clicks the first button so the
 * home tab opens at start. Checked changes are filtered so re-checking the current tab does
 * nothing.
 */
package com.sina.weibotv.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.sina.weibotv.R;

/**
 * MainTab底部导航条。
 * 管理MainTab导航条，回调activity中已定义好的内容。
 */
public class FragmentMainTab extends Fragment implements CompoundButton.OnCheckedChangeListener{


	static final String TAG = FragmentMainTab.class.getSimpleName();
	
	/**
	 * 底部导航条5个标签
	 */
	private RadioButton radioButtons[] = new RadioButton[5];
	/**
	 * 上一次点击的RadioButton ID,防止重复点击
	 */
	private int lastActiveRadioId = 0;
	
	private MainTabCallback mainTabCallback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//加载布局文件
		View mainTabView = inflater.inflate(R.layout.fragment_maintab, null);
		//布局文件中的5个RadioButton id
		int ids[] = new int[] {R.id.index_radio, R.id.at_radio, R.id.comment_radio, R.id.message_radio, R.id.profile_radio};
		// Button i gets ids[i], so index 0 is the home tab clicked in onActivityCreated.
		int len = ids.length;
		for(int i=0; i<len; i++) {
			//获得布局文件中的RadioButton
			radioButtons[i] = (RadioButton)mainTabView.findViewById(ids[i]);
			//设置监听器
			radioButtons[i].setOnCheckedChangeListener(this);
		}
		
		return mainTabView;
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The host activity must implement MainTabCallback or the cast below throws
		// ClassCastException; the callback must be set before the simulated click, which calls
		// back at once.
		super.onActivityCreated(savedInstanceState);
		/**
		 * 前提：所在Activity实现了{@link MainTabCallback}接口
		 */
		
		mainTabCallback = (MainTabCallback)getActivity();
		
		/*模拟点击首页图标*/
		radioButtons[0].performClick();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			int id = buttonView.getId();
			// lastActiveRadioId starts at 0, which no generated resource id equals, so the first
			// check always passes; checking the same button again returns early.
			if(lastActiveRadioId != id) {
				lastActiveRadioId = id;
			} else {
				return;
			}
			switch (buttonView.getId()) {
			case R.id.index_radio:
				mainTabCallback.onFriendTimelineCallback();
				break;
			case R.id.at_radio:
				mainTabCallback.onAtmeTimelineCallback();
				break;
			case R.id.comment_radio:
				mainTabCallback.onCommentTimelineCallback();
				break;
			case R.id.message_radio:
				mainTabCallback.onMessageTimelineCallback();
				break;
			case R.id.profile_radio:
				mainTabCallback.onMyInfomationCallback();
				break;
			default:
				break;
			}
		}
	}
}
