/*
 * Shows another user's profile, taken from the "usershow" argument, and lets the viewer follow or
 * unfollow them. Each onResume asks for the relationship between the two users. onSuccess routes
 * each result by callback id to handlers that set the follow button background, isFollow and the
 * system bar labels. The follow button, the green key and menu option 1 all go through
 * executeFollowAction, which picks follow or unfollow from isFollow. Whether messaging is offered
 * is kept in canMessage, which is static and so shared by every instance of the class.
 */
package com.sina.weibotv.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.clark.log.Log;
import com.sina.openapi.WeiboOpenAPIException;
import com.sina.openapi.entity.Relationship;
import com.sina.openapi.entity.UserShow;
import com.sina.weibotv.NetworkCallback;
import com.sina.weibotv.R;
import com.sina.weibotv.WeiboUtils;

public class FragmentOthersInformation  extends AbstractUserInfoFragment implements View.OnClickListener, NetworkCallback  {
	private static final Log LOG = Log.getLog(FragmentOthersInformation.class.getSimpleName());
	private UserShow userShow;
	private static final int SEND_GET_RELATION_ID = 102;
	private static final int SEND_ADD_RELATION_ID = 103;
	private static final int SEND_DEL_RELATION_ID = 104;
	/**
	 * Holds whether the viewer follows this user; it stays false until a relationship result
	 * arrives.
	 */
	private boolean isFollow;
	private Button follow;
	/**
	 * Being static, a value set while viewing one user remains for the next instance until its own
	 * relationship result replaces it.
	 */
	private static boolean canMessage = false;
	
	@Override
	public void onResume() {
		super.onResume();
		// The relationship is asked for on every resume, so the follow state is read again after
		// returning from another screen.
		weibo.showFriendshipBetween(SEND_GET_RELATION_ID, "", "", userShow.getId(), userShow.getScreen_name(), this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.userShow = (UserShow) getArguments().getSerializable("usershow");
		LOG.e("FragmentOthersInformation onViewCreated!!" + this.userShow);
		if(this.userShow == null) {
			throw new NullPointerException();
		}
		LOG.i(this.userShow + "");
		// initData runs only after the null check, so the base class never receives a missing
		// user.
		super.initData(this.userShow);
	}

	@Override
	public void onClick(View v) {
		if(userShow == null) {
			weibo.showToast(R.string.no_userdata);
			return;
		}
		Bundle extras = new Bundle();
		// The opened screen gets a layer one higher than this one, together with the user under
		// the key "data".
		extras.putInt("layer", getLayer() + 1);
		extras.putString("data_name", "usershow");
		extras.putSerializable("data", userShow);
		
		switch (v.getId()) {
		// The fav entry does nothing here; customerConfigureView also hides its labels and makes
		// it neither focusable nor clickable.
		case R.id.fav: return;
		case R.id.blog: extras.putString("fragment_classname", FragmentOtherStatues.class.getCanonicalName());break;
		case R.id.follow: extras.putString("fragment_classname", FragmentOtherFollowersGrid.class.getCanonicalName());break;
		case R.id.fans: extras.putString("fragment_classname", FragmentOtherFansGrid.class.getCanonicalName());break;
		// Any other view id routed to this listener is treated as an error and throws.
		default : throw new RuntimeException("FragmentOthersInformation.onClick Error!!");
		}
		Intent intent = new Intent().putExtras(extras);
		startActivity(intent.setClassName(getActivity(), ActivityAddAnimation.class
				.getCanonicalName()));
	}
	
	@Override
	void customerConfigureView() {
		LOG.e("FragmentOthersInformation customerConfigureView");
		View view = getView();
		view.findViewById(R.id.fav_font).setVisibility(View.INVISIBLE); 
		view.findViewById(R.id.fav_count).setVisibility(View.INVISIBLE);
		View fav_container = view.findViewById(R.id.fav);
		fav_container.setFocusable(false);
		fav_container.setClickable(false);
		
		// Clicks on this button go to executeFollowAction, the same path as the green key and menu
		// option 1.
		follow = (Button) view.findViewById(R.id.attention);
		follow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				executeFollowAction();
			}
		});
	}
	
	private void executeFollowAction() {
		// Before any relationship result isFollow is false, so a press at that point sends a
		// follow request.
		if(isFollow) {
			/* 取消关注 */
			weibo.cancelFriendshipWithSomebody(SEND_DEL_RELATION_ID, "", userShow.getId(), userShow.getScreen_name(), this);
		}else {
			/* 添加关注 */
			weibo.beFriendWithSomebody(SEND_ADD_RELATION_ID, "", userShow.getId(), userShow.getScreen_name(), this);
		}
	}

	@Override
	public void onSuccess(int callBackId, Object obj) {
		LOG.i("AbstractUserInfoFragment.onSuccess()");
		// A result arriving after the view is gone is dropped, because the handlers below change
		// views.
		if(getView() == null) return;
		switch(callBackId) {
			// Neither id is requested in this class; onException logs failures for the
			// same two ids.
			case GET_IMAGE_ASYNC_ID: updateUserImage((Bitmap)obj);break;
			// newDatas keeps the refreshed user, and the display is rebuilt from it.
			case REFRESH_MYINFORMATION_ASYNC_ID: newDatas = (UserShow)obj;this.initData(newDatas); break;
			// afterGetRelation must run first, because setSystembar reads the isFollow value it
			// sets.
			case SEND_GET_RELATION_ID: afterGetRelation(obj);setSystembar(obj);break;
			case SEND_ADD_RELATION_ID: afterAddRelation(obj);break;
			case SEND_DEL_RELATION_ID: afeterDelRelation(obj);break;
			default: throw new RuntimeException("FragmentMyInFormation Error");
		}
	}
	
	private void afterGetRelation(Object obj) {
		if(obj != null) {
			Relationship relationShip = (Relationship) obj;
			// When the target side reports isFollowed_by, the button shows the unfollow background
			// and isFollow becomes true; otherwise it shows follow.
			if (relationShip.getTarget().isFollowed_by()) {
				follow.setBackgroundResource(R.drawable.bk_cancle_follow);
				isFollow = true;
			} else {
				follow.setBackgroundResource(R.drawable.bk_follow);
				isFollow = false;
			}
			follow.setVisibility(View.VISIBLE);
		}
	}

	private void setSystembar(Object obj) {
		if(obj != null) {
			Relationship relationShip = (Relationship) obj;
			/* 当前Fragment中button的操作都和事件有关系 */
			/* 必须根据不同的系统选项传递不同的参数 */
			if(relationShip.getSource().isFollowed_by()) {
				// When the source side reports isFollowed_by, the fourth label is "发私信" and
				// canMessage becomes true; otherwise that label is "" and messaging is left out.
				validateSystembar(this, "刷新", isFollow?"取消关注":"关注", "@Ta", "发私信");
				canMessage = true;
			} else {
				validateSystembar(this, "刷新", isFollow?"取消关注":"关注", "@Ta", "");
				canMessage = false;
			}
		}
	}
	
	private void afterAddRelation(Object obj) {
		if(obj != null) {
			follow.setBackgroundResource(R.drawable.bk_cancle_follow);
			isFollow = true;
			weibo.showToast(R.string.follow_success);
			// The bar is rebuilt with the toggled second label and the messaging label from the
			// last relationship result.
			validateSystembar(this, "刷新", isFollow?"取消关注":"关注", "@Ta", canMessage?"发私信":"");
		}
		
	}

	private void afeterDelRelation(Object obj) {
		if(obj != null) {
			follow.setBackgroundResource(R.drawable.bk_follow);
			isFollow = false;
			weibo.showToast(R.string.cancel_follow_success);
			validateSystembar(this, "刷新", isFollow?"取消关注":"关注", "@Ta", canMessage?"发私信":"");
		}
	}

	@Override
	public void onException(int callbackId, Throwable throwable) {
		// API errors show the server message; other errors go to showNetConnectError, and only
		// when it returns false is the generic toast shown.
		if(throwable instanceof WeiboOpenAPIException) {
			weibo.showToast(throwable.getMessage());
		}else if(!WeiboUtils.showNetConnectError(throwable, getActivity())) {
			weibo.showToast(R.string.error_unknown);
		}
		
		// Failures are only logged, so isFollow and the button keep their previous state.
		if(callbackId == REFRESH_MYINFORMATION_ASYNC_ID){
			LOG.e("读取个人信息失败");
		}
		if(callbackId == GET_IMAGE_ASYNC_ID) {
			LOG.e("读取个人信息中头像失败");
		}
		
		if(callbackId == SEND_GET_RELATION_ID) {
			LOG.e("获取关注信息失败");
		}
		
		if(callbackId == SEND_ADD_RELATION_ID) {
			LOG.e("添加关注失败");
		}
		
		if(callbackId == SEND_DEL_RELATION_ID) {
			LOG.e("取消关注失败");
		}
		LOG.e(throwable + "");
	}


	
	@Override
	public void onClick(int which) {
		// Red refreshes, green toggles follow, yellow starts an @ mention and blue opens a private
		// message to this user.
		if(which == AbstractSystembarActivity.KEY_RED) {
			super.initData(userShow);
		}else if(which == AbstractSystembarActivity.KEY_GREEN) {
			executeFollowAction();
		}else if(which == AbstractSystembarActivity.KEY_YELLOW) {
			WeiboUtils.executeAtSomebody(this,userShow);
		}else if(which == AbstractSystembarActivity.KEY_BLUE) {
			WeiboUtils.executeSendingMessage(this, userShow.getScreen_name());
		}else if(which == AbstractSystembarActivity.KEY_MENU ){
			// The menu list has three or four entries, picked from isFollow and canMessage, in the
			// same order as the cases of onActivityResult.
			if(isFollow) {
				/* 取消关注 */
				if(canMessage) {
					WeiboUtils.showOption(this, getActivity(), new String[]{"刷新","取消关注", "@Ta", "发私信"});
				} else {
					WeiboUtils.showOption(this, getActivity(), new String[]{"刷新","取消关注", "@Ta"});
				}
			} else {
				if(canMessage) {
					WeiboUtils.showOption(this, getActivity(), new String[]{"刷新","关注", "@Ta", "发私信"});
				}else {
					WeiboUtils.showOption(this, getActivity(), new String[]{"刷新","关注", "@Ta"});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both operands are plain booleans, so & gives the same result as &&.
		boolean result = requestCode == WeiboUtils.OPTION_REQUEST_CODE & resultCode == Activity.RESULT_OK;
		if(!result) return ;
		// A missing "position" extra yields -1, which falls to the default and throws.
		int pos = data.getIntExtra("position", -1);
		switch(pos) {
			case 0:super.initData(userShow);break;
			case 1:executeFollowAction();break;
			case 2:WeiboUtils.executeAtSomebody(this, userShow);break;
			case 3:WeiboUtils.executeSendingMessage(this, userShow.getScreen_name());break;
			default:throw new RuntimeException("Option位置错误!! position = " + data.getIntExtra("position", -1));
		}
	}
	
	

}
