// Stand-in for the author's logging utility (com.clark.log), which no registry serves:
// a named logger that hands every call on to android.util.Log under its tag.
package com.clark.log;

public class Log {

    private final String tag;

    private Log(String tag) {
        this.tag = tag;
    }

    public static Log getLog(String tag) {
        return new Log(tag);
    }

    public static Log getLog(Object owner) {
        return new Log(owner.getClass().getSimpleName());
    }

    public void d(String msg) {
        android.util.Log.d(tag, msg);
    }

    public void i(String msg) {
        android.util.Log.i(tag, msg);
    }

    public void w(String msg) {
        android.util.Log.w(tag, msg);
    }

    public void w(String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
    }

    public void e(String msg) {
        android.util.Log.e(tag, msg);
    }

    public void e(String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
