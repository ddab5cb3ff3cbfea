/*
 * Keeps the set of known accounts and the one currently logged in, saves both through
 * writeExternal and readExternal, and forwards each TimelineProvider call to the current user.
 * login either adds an unknown user and makes it current, or makes the stored equal instance
 * current. logout and remove take users out of the set. Each such change notifies the registered
 * User.Callback objects. login, logout, remove and getAllUserNames share the instance lock, while
 * the timeline getters read the volatile current user without locking.
 */
package com.sina.weibotv;

import com.clark.log.Log;
import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.MessageOpen;
import com.sina.openapi.entity.Status;
import com.sina.openapi.entity.UserShow;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 用户列表的相关信息
 *
 */
class UserInfo implements Cachable,TimelineProvider {

	private final static Log LOG = Log.getLog(UserInfo.class.getSimpleName());
	/**
	 * It is volatile so the unlocked timeline getters see the latest current user.
	 */
	private volatile User you;
	private Set<User> weiboUsers;
	/**
	 * Held in a HashSet, so registering an equal callback twice keeps a single entry.
	 */
	private Set<User.Callback> callbacks;
	
	UserInfo() {
		weiboUsers = new HashSet<User>();
		callbacks = new HashSet<User.Callback>();
	}
	
	public User getCurrentUser() {
		return you;
	}

	public synchronized boolean login(User user) {
		if(user == null) {
			LOG.e("UserInfo.login(User) 参数为 null");
			return false;
		}
		// Equality is by nickname, so a new User carrying an existing name takes the else branch.
		// The stored instance, with its timelines, becomes current and the argument is not kept.
		if(!weiboUsers.contains(user)) {
			LOG.i("用户列表中没有该用户" + user + " 需要添加");
			if (!weiboUsers.add(user)) {
				LOG.w("用户："+ user + "添加失败！");
				return false;
			}
			for(User.Callback callback:callbacks) {
				callback.onAdd(user);
			}
			// onAdd fires before you is updated, so a callback reading the current user during
			// onAdd still sees the previous one.
			you = user;
		} else {
			LOG.i("用户列表中有该用户" + user);
			// The set is scanned to fetch the stored instance, because a Set cannot return the
			// member equal to a key.
			for(User usr:weiboUsers) {
				if(usr.equals(user)) {
					you = usr;
				}
			}
		}
		
		// impossible error
		if(you == null) {
			throw new NullPointerException("当前用户不应该为null");
		}
		
		// This runs on both branches, after you has been set.
		for(User.Callback callback:callbacks) {
			callback.onLogin(you);
		}
		return true;
	}
	
	public synchronized boolean logout() {
		// Returns false when nobody is logged in or the current user is not in the set. Otherwise
		// the user leaves the set, not only the current slot, and each callback gets onRemove
		// before onLogout.
		if(you == null || !weiboUsers.remove(you)) {
			return false;
		}
		for(User.Callback callback:callbacks) {
			callback.onRemove(you);
			callback.onLogout(you);
		}
		LOG.d(you + " 用户登出！");
		you = null;
		return true;
	}

	public synchronized boolean remove(User user) {
		if(user == null) {
			return false;
		}
		// Removing the current user goes through logout, so callbacks also get onLogout and the
		// current user becomes null.
		if(user.equals(you)) {
			return logout();
		} else if(weiboUsers.remove(user)) {
			for(User.Callback callback:callbacks) {
				callback.onRemove(user);
			}
			return true;
		}
		return false;
	}
	
	public List<String> getAllUserNames() {
		// The same lock as login and remove, which change weiboUsers.
		synchronized (this) {
			// Names come out in HashSet iteration order, not in the order users were added.
			ArrayList<String> list = new ArrayList<String>(weiboUsers.size());
			for(User user:weiboUsers) {
				list.add(user.nickname);
			}
			return list;
		}
	}
	
	public void registeUserCallback(User.Callback callback) {
		callbacks.add(callback);
	}
	
	public void unregisteUserCallback(User.Callback callback) {
		callbacks.remove(callback);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput input) throws IOException,ClassNotFoundException {
		// These reads must follow writeExternal's order. The callbacks are not part of the saved
		// state and remain as registered.
		this.weiboUsers = (Set<User>)input.readObject();
		this.you = (User)input.readObject();
		LOG.i("读取用户列表信息：" + weiboUsers);
		LOG.i("读取当前用户信息:" + you);
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeObject(weiboUsers);
		output.writeObject(you);
		LOG.i("写入用户列表信息和当前用户信息成功！");
	}

	@Override
	public String getCacheID() {
		// The id depends only on the class name, so every UserInfo yields the same id.
		return MD5.hexdigest(getClass().getCanonicalName());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserInfo [weiboUsers=").append(weiboUsers)
				.append(", you=").append(you).append("]");
		return builder.toString();
	}

	@Override
	public List<Status> getFriendTimeline() {
		// Returns null when no user is logged in; the same holds for every timeline getter below. The
		// field is read once, so a logout on another thread cannot empty it between check and call.
		User user = you;
		return user == null ? null : user.getFriendTimeline();
	}

	@Override
	public List<Status> getAtMeTimeline() {
		User user = you;
		return user == null ? null : user.getAtMeTimeline();
	}

	@Override
	public List<CommentOpen> getCommentTimeline() {
		User user = you;
		return user == null ? null : user.getCommentTimeline();
	}

	@Override
	public List<MessageOpen> getMessageTimeline() {
		User user = you;
		return user == null ? null : user.getMessageTimeline();
	}

	@Override
	public List<Status> getMyStatusTimeline() {
		User user = you;
		return user == null ? null : user.getMyStatusTimeline();
	}

	@Override
	public List<Status> getMyFavTimeline() {
		User user = you;
		return user == null ? null : user.getMyFavTimeline();
	}

	@Override
	public List<UserShow> getMyFansTimeline() {
		User user = you;
		return user == null ? null : user.getMyFansTimeline();
	}

	@Override
	public List<UserShow> getMyFollowersTimeline() {
		User user = you;
		return user == null ? null : user.getMyFollowersTimeline();
	}
}
