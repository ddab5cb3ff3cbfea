/*
 * Global Android application object that owns the user state, system settings, bitmap pool,
 * network engine and an activity tracker, and starts and stops them as one unit. onCreate first
 * builds the modules and registers each under a text tag. It then calls onWeiboStart, which fans
 * the start call out to every registered module. Most other methods forward straight to userInfo
 * (login state and cached timelines) or to network (remote requests that carry a caller hashcode
 * and a NetworkCallback). Shutdown also fans out to every module, stops the account service and
 * ends the process, so the object is never restarted within the same process.
 */
package com.sina.weibotv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.clark.log.Log;
import com.sina.openapi.entity.CommentOpen;
import com.sina.openapi.entity.MessageOpen;
import com.sina.openapi.entity.Status;
import com.sina.openapi.entity.UserShow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局对象</br>
 * 主要封装用户信息, 网络引擎, 系统信息
 * 
 */
public class Weibo extends Application implements WeiboCallback, TimelineProvider {

    private static final Log LOG = Log.getLog(Weibo.class.getSimpleName());

    // 生命周期处理器
    private Map<String, WeiboCallback> weiboCallbackMap = new HashMap<String, WeiboCallback>(20);
    /**
     * Created in registeTable, so it is null until onCreate has run; every network-forwarding
     * method relies on that order.
     */
    private Network network;
    /**
     * Serves both as the Android activity callback and as a registered module; its activity list
     * exists only after its own onWeiboStart.
     */
    private ActivityLifeCycle activityLifecycles;

    // 用户信息
    private UserInfo userInfo = new UserInfo();

    // 系统数据
    private SystemInfo systemInfo = new SystemInfo();

    // 图片池
    private BitmapPool bitmapPool = new BitmapPool();

    // 全局弹出
    private Toast globalToast = null;

    // 微博开启状态标记
    private volatile boolean weiboStarted = false;

    /**
     * Modules must be registered before onWeiboStart runs, because start only reaches callbacks
     * already in the map.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registeTable();
        onWeiboStart();
    }

    /**
     * 注册主要的工作模块
     */
    private void registeTable() {

        // 缓存数据
        registerCallback("全局非图片缓存池", new CacheList(this, userInfo, systemInfo));
        // The same BitmapPool instance held in the field is registered, so the field and the
        // module entry share state.
        registerCallback("全局图片缓存池", bitmapPool);

        // 网络引擎
        network = new Network(this);
        // The network engine is handed to userInfo before it is registered as a module, so both
        // objects hold the same Network instance.
        userInfo.registeUserCallback(network);
        registerCallback("网络引擎", network);

        // 生命周期
        activityLifecycles = new ActivityLifeCycle();
        registerCallback("Activity生命周期", activityLifecycles);
    }

    @Override
    public void onTerminate() {
        onWeiboShutdown();
        super.onTerminate();
    }

    @Override
    public void onWeiboStart() {
        // Android begins delivering activity events to the tracker here, and the tracker's list is
        // created inside the loop just below.
        registerActivityLifecycleCallbacks(activityLifecycles);
        LOG.d("Weibo start running");
        // HashMap iteration order is unspecified, so modules do not necessarily start in the order
        // registeTable added them.
        for (WeiboCallback wc : weiboCallbackMap.values()) {
            wc.onWeiboStart();
        }
        // Set only after every module has started; volatile so that other threads reading
        // isWeiboStarted see the update. Nothing resets it, because shutdown ends the process.
        weiboStarted = true;
    }

    /**
     * Order: cancel the toast, let each module shut down (the tracker finishes its activities),
     * stop activity tracking, stop the account service, then exit. Code placed after a call to
     * this method never runs.
     */
    @Override
    public void onWeiboShutdown() {
        if (globalToast != null) {
            globalToast.cancel();
            globalToast = null;
        }
        for (WeiboCallback wc : weiboCallbackMap.values()) {
            wc.onWeiboShutdown();
        }
        unregisterActivityLifecycleCallbacks(activityLifecycles);

        // setPackage limits the intent to this app's own package, so only this app's account
        // service is stopped.
        Intent mIntent = new Intent(ServiceAccount.ACTION_ACCOUNT).setPackage(getPackageName());
        getApplicationContext().stopService(mIntent);
        // Terminates the JVM process with status 0, which is why weiboStarted and the module map
        // are never cleared.
        System.exit(0);
    }

    /**
     * 注册接口
     */
    private void registerCallback(String tag, WeiboCallback wc) {
        // A second registration under the same tag replaces the earlier callback, and only the
        // replacement is started or shut down.
        weiboCallbackMap.put(tag, wc);
    }

    /**
     * 获取接口
     */
    WeiboCallback getCallback(String mark) {
        // Returns null for a tag that was not registered; tags are the exact strings used in
        // registeTable.
        return this.weiboCallbackMap.get(mark);
    }

    /*************************************** 用户信息相关 ******************************************/

    /**
     * 登陆一个用户
     */
    boolean login(User user) {
        return userInfo.login(user);
    }

    /**
     * 自动登陆
     */
    public boolean autoLogin() {
        // Logs in again with whatever user userInfo reports as current. Callers can check
        // hasCurrentUser first to know whether that user is non-null.
        return userInfo.login(userInfo.getCurrentUser());
    }

    /**
     * 是否有可以登陆的用户
     */
    public boolean hasCurrentUser() {
        return userInfo.getCurrentUser() != null;
    }

    /**
     * 退出当前用户
     */
    public boolean logout() {
        return userInfo.logout();
    }

    // 关机
    public void shutdown() {
        // The broadcast has to go out first, because onWeiboShutdown exits the process and nothing
        // after it runs.
        sendBroadcast(new Intent().setAction(WeiboUtils.SHUTDOWN_INPUTMETHOD));
        onWeiboShutdown();
    }

    /***************************************************************************/

    public void showToast(CharSequence text) {
        // Cancelling the previous toast keeps at most one global toast on screen, so rapid calls
        // replace the message instead of queueing it. text must be non-null because toString is
        // called on it.
        if (globalToast != null)
            globalToast.cancel();
        globalToast = WeiboUtils.customToast(getApplicationContext(), text.toString(), Toast.LENGTH_SHORT);
        globalToast.show();
    }

    public void showToast(int id) {
        if (globalToast != null)
            globalToast.cancel();
        // id must name a string resource, otherwise getString throws Resources.NotFoundException
        // before the old toast is replaced.
        globalToast = WeiboUtils.customToast(getApplicationContext(), getResources().getString(id), Toast.LENGTH_SHORT);
        globalToast.show();
    }

    public boolean isWeiboStarted() {
        return weiboStarted;
    }

    boolean isSoundEnable() {
        return systemInfo.isSoundEnable();
    }

    void setSoundEnable(boolean enable) {
        systemInfo.setSoundEnable(enable);
    }

    /**
     * Cache-file removal belongs entirely to the network engine; this method only forwards.
     */
    void removeAllCacheFile() {
        network.removeAllCacheFile();
    }

    /*********************************************** 时间线 *********************************************/

    @Override
    public List<Status> getFriendTimeline() {
        // The timeline getters return whatever lists userInfo holds for the logged-in user; no
        // network request is made here.
        return userInfo.getFriendTimeline();
    }

    @Override
    public List<Status> getAtMeTimeline() {
        return userInfo.getAtMeTimeline();
    }

    @Override
    public List<CommentOpen> getCommentTimeline() {
        return userInfo.getCommentTimeline();
    }

    @Override
    public List<MessageOpen> getMessageTimeline() {
        return userInfo.getMessageTimeline();
    }

    @Override
    public List<Status> getMyStatusTimeline() {
        return userInfo.getMyStatusTimeline();
    }

    @Override
    public List<Status> getMyFavTimeline() {
        return userInfo.getMyFavTimeline();
    }

    @Override
    public List<UserShow> getMyFansTimeline() {
        return userInfo.getMyFansTimeline();
    }

    @Override
    public List<UserShow> getMyFollowersTimeline() {
        return userInfo.getMyFollowersTimeline();
    }

    public List<String> getAllUserNames() {
        return userInfo.getAllUserNames();
    }

    /*********************************************** 网络引擎相关 *********************************************/

    public void login(int hashcode, String name, String pass, NetworkCallback callback) {
        // Each request method in this section passes its arguments unchanged to network, including
        // the caller's hashcode and callback; results arrive through the callback.
        network.login(hashcode, name, pass, callback);
    }

    public Bitmap getImage(int hashcode, String url, ImageType type, NetworkCallback callback) {
        // The bitmap returned by getImageSync is passed straight back to the caller, and the
        // callback is forwarded as well.
        return network.getImageSync(hashcode, url, type, callback);
    }

    public void friendsTimeline(int hashcode, String since, String max, int count, NetworkCallback callback) {
        network.friendsTimeline(hashcode, since, max, count, callback);
    }

    public void atmeTimeline(int hashcode, String since, String max, int count, NetworkCallback callback) {
        network.atmeTimeline(hashcode, since, max, count, callback);
    }

    public void mystatueTimeline(int hashcode, String user_id, String since_id, String max_id, int count,
            NetworkCallback callback) {
        // Forwards to network.myStatuesTimeline, whose name is spelled differently from this
        // method.
        network.myStatuesTimeline(hashcode, user_id, since_id, max_id, count, callback);
    }

    public void myFavTimeline(int hashcode, int page, NetworkCallback callback) {
        network.myFavTimeline(hashcode, page, callback);
    }

    public void myFansTimeline(int hashcode, String uid, String user_id, String nickname, int cursor, int count,
            NetworkCallback callback) {
        network.myFansTimeline(hashcode, uid, user_id, nickname, cursor, count, callback);
    }

    public void myFollowsTimeline(int hashcode, String uid, String user_id, String nickname, int cursor, int count,
            NetworkCallback callback) {
        network.myFollowsTimeline(hashcode, uid, user_id, nickname, cursor, count, callback);
    }

    public void myInformation(int hashcode, NetworkCallback callback) {
        network.myInformation(hashcode, callback);
    }

    public void getFsCsCountsOfStatuses(int hashCode, String[] ids, NetworkCallback callback) {
        network.getFsCsCountsOfStatuses(hashCode, ids, callback);
    }

    public void myReceiveCommentTimeline(int hashCode, String sinceId, String maxId, int count, NetworkCallback callback) {
        network.myReceiveCommentTimeline(hashCode, sinceId, maxId, count, callback);
    }

    // 私信
    public void myMessageInteractionUser(int hashCode, int count, int cursor, NetworkCallback callback) {
        network.myMessageInteractionUser(hashCode, count, cursor, callback);
    }

    // 私信与某人
    public void myMessageWithSomebody(int hashCode, String userId, int count, String since, String max,
            NetworkCallback callback) {
        network.myMessageWithSomebody(hashCode, userId, count, since, max, callback);
    }

    // 显示用户信息
    public void showOneUser(int hashCode, String name, NetworkCallback callback) {
        network.showOneUser(hashCode, name, callback);
    }

    // 获取某个微博评论
    public void getCommentsOfTheStatus(int hashCode, String statusId, int count, int page, NetworkCallback callback,
            List<CommentOpen> comments) {
        // The caller's comments list is handed to network along with the paging values count and
        // page.
        network.getCommentsOfTheStatus(hashCode, statusId, count, page, callback, comments);
    }

    // 发送一个微博
    public void sendStatus(int hashCode, String text, NetworkCallback callback) {
        network.sendStatus(hashCode, text, callback);
    }

    // 转发一个微博
    public void repostStatus(int hashCode, String statusId, String text, int isComment, NetworkCallback callback) {
        network.repostStatus(hashCode, statusId, text, isComment, callback);
    }

    // 评论一条微博
    public void commentStatus(int hashCode, String statusId, String text, String commentId, int isRepost,
            NetworkCallback callback) {
        network.commentStatus(hashCode, statusId, text, commentId, isRepost, callback);
    }

    // 发送一条私信
    public void sendPrivateMessage(int hashCode, String targetName, String text, NetworkCallback callback) {
        network.sendPrivateMessage(hashCode, targetName, text, callback);
    }

    // 是否关注某用户
    public void showFriendshipBetween(int hashCode, String sourceId, String sourceName, String targetId,
            String targetName, NetworkCallback callback) {
        network.showFriendshipBetween(hashCode, sourceId, sourceName, targetId, targetName, callback);
    }

    // 关注某用户
    public void beFriendWithSomebody(int hashCode, String uid, String userId, String name, NetworkCallback callback) {
        network.beFriendWithSomebody(hashCode, uid, userId, name, callback);
    }

    // 取消关注
    public void cancelFriendshipWithSomebody(int hashCode, String id, String userId, String name,
            NetworkCallback callback) {
        network.cancelFriendshipWithSomebody(hashCode, id, userId, name, callback);
    }

    // 收藏微博
    public void createFavoritesStatus(int hashCode, String id, NetworkCallback callback) {
        network.createFavoritesStatus(hashCode, id, callback);
    }

    // 取消收藏
    public void destroyFavoriteStatus(int hashCode, String id, NetworkCallback callback) {
        network.destroyFavoriteStatus(hashCode, id, callback);
    }

    // 删除自己的评论
    public void destroyMyCommentOfOneStatus(int hashCode, String id, NetworkCallback callback) {
        network.destroyMyCommentOfOneStatus(hashCode, id, callback);
    }

    // 删除自己的私信
    public void destroyMessage(int hashCode, String id, NetworkCallback callback) {
        network.destroyMessage(hashCode, id, callback);
    }

    /**
     * 用来监听Activity的生命周期, 封装基础已经被启动的Activity
     * 
     */
    private class ActivityLifeCycle implements ActivityLifecycleCallbacks, WeiboCallback {

        // 当前已启动的Activity的集合
        private List<Activity> activities;

        /**
         * Activities are added on creation and removed on destruction, so the list holds those
         * created but not yet destroyed while tracking is on.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // ArrayList.remove drops only the first matching entry and does nothing if the
            // activity is absent.
            activities.remove(activity);
        }

        @Override
        public void onWeiboStart() {
            // A fresh list is made on each start, so nothing from an earlier list survives.
            activities = new ArrayList<Activity>();
        }

        /**
         * Asks each activity still in the list to finish. The owning shutdown then exits the
         * process right after the modules return.
         */
        @Override
        public void onWeiboShutdown() {
            // 关闭所有的Activity
            for (Activity activity : activities) {
                activity.finish();
            }
        }
    }
}
