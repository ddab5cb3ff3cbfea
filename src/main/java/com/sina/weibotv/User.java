/*
 * Holds one account: a nickname, a password, an OAuth token and its secret, and eight timeline
 * lists. The TimelineProvider getters return the stored lists themselves, so changes a caller
 * makes show up in the user and in what is serialized. Serialization is custom. writeObject writes
 * the nickname and token as plain UTF, passes the password and token secret through DesEncrypt,
 * then writes the eight lists in a fixed order. readObject reads them back in the same order,
 * rebuilds the lists and the OAuth client through ensureLists, and then refills the lists.
 * Equality and hashing use only the nickname.
 */
package com.sina.weibotv;

import com.clark.log.Log;
import com.sina.openapi.RPCOpenAPI;
import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.MessageOpen;
import com.sina.openapi.entity.Status;
import com.sina.openapi.entity.UserShow;
import com.sina.openapi.net.OAuthHttpClient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class User implements Serializable,TimelineProvider{
	
	/** class UID */
	private static final long serialVersionUID = 7574999872861178911L;
	private final static Log LOG = Log.getLog(User.class.getSimpleName());
	
	/**
	 * This field is package-private so UserInfo.getAllUserNames can read it, and it is the only
	 * field equals and hashCode use.
	 */
	String nickname;
	private String password;
	private String token;
	private String tokenSecret;
	
	private List<Status> friendTimeline;
	private List<Status> atMeTimeline;
	private List<CommentOpen> commentTimeline;
	private List<MessageOpen> messageTimeline;
	private List<Status> myStatusTimeline;
	private List<Status> myFavTimeline;
	private List<UserShow> myFansTimeline;
	private List<UserShow> myFollowersTimeline;
	
	/**
	 * Serilizable 的类，OAuthHttpClient 不应当在持久序列化的范围之中
	 */
	private transient OAuthHttpClient oAuthHttpClient;
	/**
	 * This is not serialized; getOpenApi recreates it on first use after deserialization.
	 */
	private transient RPCOpenAPI rpcOpenAPI;
	
	public User(String nickname, String password, String token, String tokenSecret) {
		super();
		this.nickname = nickname;
		this.password = password;
		this.token = token;
		this.tokenSecret = tokenSecret;
		ensureLists();
	}
	
	/**
	 * Called from the constructor and from readObject. readObject skips default deserialization,
	 * so every field starts null there and is created here. The OAuth client is built from token
	 * and tokenSecret, so both must be set before this call.
	 */
	private void ensureLists() {
		if(friendTimeline == null) {
			friendTimeline = new ArrayList<Status>();
		}
		if(atMeTimeline == null) {
			atMeTimeline = new ArrayList<Status>();
		}
		if(commentTimeline == null) {
			commentTimeline =  new ArrayList<CommentOpen>();
		}
		if(messageTimeline == null) {
			messageTimeline = new ArrayList<MessageOpen>();
		}
		if(myStatusTimeline == null) {
			myStatusTimeline = new ArrayList<Status>();
		}
		if(myFavTimeline == null) {
			myFavTimeline = new ArrayList<Status>();
		}
		if(myFansTimeline == null) {
			myFansTimeline = new ArrayList<UserShow>();
		}
		if(myFollowersTimeline == null) {
			myFollowersTimeline = new ArrayList<UserShow>();
		}
		if (oAuthHttpClient == null) {
			oAuthHttpClient = new OAuthHttpClient(token, tokenSecret);
		}
	}

	/**
	 * Because this is synchronized, concurrent first calls create a single RPCOpenAPI. It relies
	 * on oAuthHttpClient already being set by ensureLists.
	 */
	public synchronized RPCOpenAPI getOpenApi() {
		if (rpcOpenAPI == null) {
			rpcOpenAPI = new RPCOpenAPI(oAuthHttpClient);
		}
		return rpcOpenAPI;
	}

	@Override
	public List<Status> getFriendTimeline() {
		return friendTimeline;
	}

	@Override
	public List<Status> getAtMeTimeline() {
		return atMeTimeline;
	}

	@Override
	public List<CommentOpen> getCommentTimeline() {
		return commentTimeline;
	}

	@Override
	public List<MessageOpen> getMessageTimeline() {
		return messageTimeline;
	}

	@Override
	public List<Status> getMyStatusTimeline() {
		return myStatusTimeline;
	}

	@Override
	public List<Status> getMyFavTimeline() {
		return myFavTimeline;
	}

	@Override
	public List<UserShow> getMyFansTimeline() {
		return myFansTimeline;
	}

	@Override
	public List<UserShow> getMyFollowersTimeline() {
		return myFollowersTimeline;
	}
	
	/**
	 * Only the nickname is hashed, to match equals; two User objects with the same name collide as
	 * one in a HashSet.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nickname == null) ? 0 : nickname.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (nickname == null) {
			if (other.nickname != null)
				return false;
		} else if (!nickname.equals(other.nickname))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("User [nickname=").append(nickname).append("]");
		return builder.toString();
	}
	
	/**
	 * The write order must match readObject exactly. Neither method calls the default mechanism,
	 * so the stream holds only what is written here. writeUTF rejects null, so nickname and token
	 * must be set.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		DesEncrypt desEncrypt = new DesEncrypt();
		stream.writeUTF(nickname);
		stream.writeUTF(desEncrypt.encode(password));
		stream.writeUTF(token);
		stream.writeUTF(desEncrypt.encode(tokenSecret));
		stream.writeObject(friendTimeline);
		stream.writeObject(atMeTimeline);
		stream.writeObject(commentTimeline);
		stream.writeObject(messageTimeline);
		stream.writeObject(myStatusTimeline);
		stream.writeObject(myFavTimeline);
		stream.writeObject(myFansTimeline);
		stream.writeObject(myFollowersTimeline);
		LOG.i(this + " 写入信息成功！");
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream stream) throws IOException,ClassNotFoundException {
		DesEncrypt desEncrypt = new DesEncrypt();
		nickname = stream.readUTF();
		password = desEncrypt.decode(stream.readUTF());
		token = stream.readUTF();
		tokenSecret = desEncrypt.decode(stream.readUTF());
		ensureLists();
		// Each stored list is read whole and appended into the empty ArrayList that ensureLists
		// just created, not assigned over it.
		friendTimeline.addAll((List<Status>)stream.readObject());
		atMeTimeline.addAll((List<Status>)stream.readObject());
		commentTimeline.addAll((List<CommentOpen>)stream.readObject());
		messageTimeline.addAll((List<MessageOpen>)stream.readObject());
		myStatusTimeline.addAll((List<Status>)stream.readObject());
		myFavTimeline.addAll((List<Status>)stream.readObject());
		myFansTimeline.addAll((List<UserShow>)stream.readObject());
		myFollowersTimeline.addAll((List<UserShow>)stream.readObject());
		LOG.i(this + " 读取信息成功！");
		debuginfo();
	}
	
	private void debuginfo() {
		LOG.i("nickname:" + nickname);
		// secrets are masked, never written to the log
		LOG.i("password:" + (password == null ? "null" : "***"));
		LOG.i("token:" + token);
		LOG.i("tokenSecret:" + (tokenSecret == null ? "null" : "***"));
		LOG.i("首页信息流:" + friendTimeline.size());
		LOG.i("@我信息流:" + atMeTimeline.size());
		LOG.i("评论信息流:" + commentTimeline.size());
		LOG.i("私信信息流:" + messageTimeline.size());
		LOG.i("我的微博信息流:" + myStatusTimeline.size());
		LOG.i("我的收藏信息流:" + myFavTimeline.size());
		LOG.i("我的粉丝信息流:" + myFansTimeline.size());
		LOG.i("我的关注信息流:" + myFollowersTimeline.size());
	}
	
	/**
	 * 回调函数
	 */
	public interface Callback {

		/**
		 * UserInfo calls these. onAdd fires when a login brings in a new user, and onLogin fires
		 * after every successful login. On logout each callback gets onRemove and then onLogout.
		 * remove() on a user that is not current fires onRemove alone.
		 */
		void onLogin(User user);
		
		void onLogout(User user);
		
		void onAdd(User user);
		
		void onRemove(User user);
		
	}

	
}
