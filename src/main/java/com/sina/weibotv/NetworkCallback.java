package com.sina.weibotv;

/**
 * 网络请求回调
 * 
 */
public interface NetworkCallback {
    /**
     * 网络请求成功
     * 
     * @param msgwhat
     *            请求的消息标识
     * @param data
     *            请求成功返回的数据
     */
    void onSuccess(int msgwhat, Object data);

    /**
     * 网络请求出错
     * 
     * @param msgwhat
     *            请求的消息标识
     * @param e
     *            请求错误的类型
     */
    void onException(int msgwhat, Throwable e);
}
