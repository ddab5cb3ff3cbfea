/*
 * Keeps up to 20 decoded bitmaps in memory, keyed by image url, with a list recording the order
 * they were added so the oldest can be dropped in batches when full. Both collections exist only
 * after onWeiboStart, so add and get must not run before it; shutdown empties both.
 */
package com.sina.weibotv;

import android.graphics.Bitmap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * bitmap内存缓冲池
 */
class BitmapPool implements WeiboCallback {
	/** 最大缓存Bitmap数目 **/
	private static final int MAX_SIZE = 20;
	/** 每次Bitmap缓冲池清除数目 **/
	private static final int REDUCE_SIZE = 5;

	/** 该缓冲池的索引集合 **/
	private List<String> bmpids;
	/** 缓冲池集合，支持回收的弱引用 **/
	private Map<String, Bitmap> bitmaps;

	/**
	 * 内存缓存池添加图片
	 * 
	 * <pre>
	 * 1. 以图片url为索引
	 * 2. 当满员时，删除最早加入的{@link #REDUCE_SIZE}个
	 * </pre>
	 * 
	 * @param id
	 *            图片url
	 * @param bmp
	 *            图片
	 */
	public synchronized void add(String id, Bitmap bmp) {
		// 判断是否已经存在，防止重复添加
		if (bitmaps.get(id) == null) {
			// When the pool is full at exactly 20, the five oldest ids are dropped first, so
			// adding a 21st image leaves 15 entries plus the new one, 16 in all.
			if (MAX_SIZE == bitmaps.size()) {
				// 将最早加入的清除
				for (int i = 0; i < REDUCE_SIZE; i++) {
					String rmid = bmpids.remove(0);
					bitmaps.remove(rmid);
				}
			}
			bmpids.add(id);
			bitmaps.put(id, bmp);
		}
	}

	/**
	 * 从缓冲池中取出bitmap(仅从对应的路径找寻,不进行文件读取)
	 * 
	 * <pre>
	 * 1. 仅查找缓冲池,没有不进行读取
	 * 2. 如果没有找到，清除该索引
	 * </pre>
	 * 
	 * @param imagepath
	 *            图片路径
	 * @return 图片缓冲池对象，不存在返回null
	 */
	public synchronized Bitmap get(String imagepath) {
		Bitmap temp = bitmaps.get(imagepath);

		// 图片不存在或已被回收，清除对应的索引
		if (temp == null) {
			// A miss also clears any leftover id from the order list, so that id is not later
			// evicted as if it still held an image.
			bitmaps.remove(imagepath);
			bmpids.remove(imagepath);
		}
		return temp;
	}

	/**
	 * 释放所有bitmap所占用的内存
	 */
	public synchronized void freeAll() {
		if (bitmaps != null) {
			bitmaps.clear();
		}
		if (bmpids != null) {
			bmpids.clear();
		}
	}

	@Override
	public void onWeiboStart() {
		bmpids = new LinkedList<String>();
		bitmaps = new WeakHashMap<String, Bitmap>(MAX_SIZE + 30);
	}

	@Override
	public void onWeiboShutdown() {
		freeAll();
	}
}
