package com.sina.weibotv;

import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.MessageOpen;
import com.sina.openapi.entity.Status;
import com.sina.openapi.entity.UserShow;

import java.util.List;

/**
 * 能够提供微博相关的数据结构
 * 
 */
public interface TimelineProvider {
	
	/**
	 * 首页微博列表
	 */
	public List<Status> getFriendTimeline();
	
	/**
	 * 提到我的微博列表
	 */
	public List<Status> getAtMeTimeline();
	
	/**
	 * 获取评论列表
	 */
	public List<CommentOpen> getCommentTimeline();
	
	/**
	 * 获取私信列表
	 */
	public List<MessageOpen> getMessageTimeline();
	
	/**
	 * 获取粉丝列表
	 */
	public List<UserShow> getMyFansTimeline();
	
	/**
	 * 获取我的微博列表
	 */
	public List<Status> getMyStatusTimeline();
	
	/**
	 * 获取微博的收藏列表
	 */
	public List<Status> getMyFavTimeline();
	
	/**
	 * 获取关注的用户列表
	 */
	public List<UserShow> getMyFollowersTimeline();
}
