/*
 * Saves a fixed set of Cachable objects to the app's internal cache directory. At start each
 * object reads its state from a file named by its cache id, and at shutdown each writes itself
 * back to the same file. A failure on one object is logged and the loop goes on to the next.
 */
package com.sina.weibotv;

import android.content.Context;

import com.clark.func.Functions;
import com.clark.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.LinkedList;
import java.util.List;

/**
 * 缓存管理
 * 
 */
class CacheList implements WeiboCallback {
    private File cacheDir;
    private List<Cachable> cachables;
    private Log log;

    CacheList(Context context, Cachable... cachables) {
        this.log = Log.getLog(this);
        this.cacheDir = context.getCacheDir();
        this.cachables = new LinkedList<Cachable>();
        // A null array and null elements are both skipped, so the loops below never see a null
        // cachable.
        if (cachables != null) {
            for (Cachable cachable : cachables) {
                if (cachable != null) {
                    this.cachables.add(cachable);
                }
            }
        }
    }

    @Override
    public void onWeiboStart() {
        ObjectInputStream ois = null;
        for (Cachable cachable : cachables) {
            try {
                ois = new ObjectInputStream(new FileInputStream(new File(
                        cacheDir, cachable.getCacheID())));
                cachable.readExternal(ois);
                log.d("加载缓存:" + cachable);
            } catch (StreamCorruptedException e) {
                // A half-written file is skipped like a missing one and is written anew at shutdown.
                log.w("", e);
            } catch (FileNotFoundException e) {
                log.w("", e);
            } catch (IOException e) {
                log.w("", e);
            } catch (ClassNotFoundException e) {
                // A missing class is not tolerated: the exception leaves the loop, so the
                // cachables after this one are not loaded.
                throw new RuntimeException(e);
            } finally {
                Functions.closeQuietly(ois);
                // Resetting the field means a later failure to open the next file does not close
                // this stream a second time.
                ois = null;
            }
        }
    }

    @Override
    public void onWeiboShutdown() {
        ObjectOutputStream oos = null;
        for (Cachable cachable : cachables) {
            try {
                // Opening the file truncates any earlier content, so the object's previous state
                // is replaced rather than appended to.
                oos = new ObjectOutputStream(new FileOutputStream(new File(
                        cacheDir, cachable.getCacheID())));
                cachable.writeExternal(oos);
                log.d("写入缓存:" + cachable);
            } catch (FileNotFoundException e) {
                log.w("", e);
            } catch (IOException e) {
                log.w("", e);
            } finally {
                Functions.closeQuietly(oos);
                oos = null;
            }
        }
    }
}
