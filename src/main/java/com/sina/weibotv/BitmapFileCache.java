package com.sina.weibotv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.clark.func.Functions;
import com.clark.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 图片对应url的编码作为文件名存储 首先检查缓存池是否有图片，没有则获取文件，文件不存在就下载并加入缓存池，文件存在就读取返回。
 */
class BitmapFileCache {
	/** 标准日志打印对象 **/
	private static final Log LOG = Log.getLog(BitmapFileCache.class
			.getSimpleName());
	/** 请求超时，超过就不再请求 **/
	private static final int TIME_OUT = 10000;

	/** 图片缓存目录 **/
	private File imageCacheDir;
	/** bitmap缓存池 **/
	private BitmapPool bitmapPool;
	/** 正在缓存的文件 **/
	private Set<String> cachingFilesPath;

	/**
	 * 构造函数
	 * <p>
	 * 读取默认的缓存目录
	 */
	public BitmapFileCache(Context context) {
		// Prefers the app cache directory on mounted external storage. It falls back to
		// context.getCacheDir() when that lookup gives null or no usable directory. Images always
		// go in an "image" subdirectory.
		File cacheDir = null;
		// 获取外部存储卡
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 获取外部存储上的应用缓存目录
			cacheDir = getExternalStorageAppCacheDirectory(context);
			if (cacheDir != null) {
				// mkdirs also returns false when the directory already exists, so a "创建失败" log
				// does not mean the directory is unusable. The existence check below decides.
				boolean rc = cacheDir.mkdirs();
				LOG.d(cacheDir.getAbsolutePath() + (rc ? " 创建成功" : " 创建失败"));
			}
		}
		// 外部存储卡存在 且不为空 且为目录，则读取外部存储路径，否则读取内部存储
		if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory()) {
			LOG.w("没有检测到外部存储空间，使用内部存储空间进行Cache");
			cacheDir = context.getCacheDir();
		} else {
			LOG.i("使用外部存储空间Cache");
		}
		imageCacheDir = new File(cacheDir, "image");
		boolean rc = imageCacheDir.mkdirs();
		LOG.d(imageCacheDir.getAbsolutePath() + (rc ? " 创建成功" : " 创建失败"));

		cachingFilesPath = new HashSet<String>();
		// The context must be a Weibo, or the cast throws ClassCastException. The pool is found by
		// its callback name.
		bitmapPool = (BitmapPool) ((Weibo) context)
				.getCallback("全局图片缓存池");
	}

	/**
	 * Returns null on any reflection failure, such as the method being absent. The constructor
	 * then falls back to internal storage.
	 */
	private File getExternalStorageAppCacheDirectory(Context context) {
		File dir = null;
		try {
			// 通过反射调用Environment中的getExternalStorageAppCacheDirectory方法
			Method getCacheMethod = Environment.class.getDeclaredMethod(
					"getExternalStorageAppCacheDirectory", String.class);
			if (getCacheMethod != null) {
				dir = (File) getCacheMethod.invoke(null, context
						.getPackageName());
			}
		} catch (IllegalArgumentException e) {
			LOG.e("", e);
		} catch (NoSuchMethodException e) {
			LOG.e("", e);
		} catch (IllegalAccessException e) {
			LOG.e("", e);
		} catch (InvocationTargetException e) {
			LOG.e("", e);
		}
		return dir;
	}

	/**
	 * 根据url初始化文件对象
	 * 
	 * @param url
	 * @return
	 */
	private File init(String url) {
		LOG.i("缓存文件 url:" + url);
		// 判断URL的最后是否含有文件格式
		String endname = "";
		int indexpos = url.lastIndexOf('.');
		if (indexpos > -1 && indexpos + 1 < url.length() - 1
				&& url.substring(indexpos + 1).contains("/")) {
			// 最后一个.字符之后还有/，说明不是文件格式
		} else if (indexpos > 0 && indexpos != url.length() - 1) {
			// 标准的后缀格式，有.字符，且.后面有字符，且.不在最后一位
			endname = url.substring(indexpos);
		}
		// The MD5 covers the whole url, so urls that differ only in their query string map to
		// different files.
		String fileName = MD5.hexdigest(url) + endname;
		fileName.replace('/', '.');
		LOG.i("缓存文件 magicNum:" + fileName);
		File file = new File(imageCacheDir, fileName);
		LOG.i("缓存文件完整路径:" + file.getAbsolutePath());
		return file;
	}

	/**
	 * 获取url对应的InputStream
	 * 
	 * @param url
	 * @param client
	 * @return InputStream
	 * @throws IOException
	 */
	private InputStream getContent(String url, HttpClient client)
			throws IOException {
		HttpGet myget = new HttpGet(url);
		HttpResponse res = client.execute(myget);
		return res.getEntity().getContent();
	}

	/**
	 * 获取HttpClient对象
	 * 
	 * @return
	 */
	private HttpClient getHttpClient() {
		HttpClient res = new DefaultHttpClient();
		final HttpParams httpParams = res.getParams();
		HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT);
		HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT);// 请求超时
		return res;
	}

	/**
	 * 关闭HttpClient对象
	 * 
	 * @param client
	 */
	private void closeClient(HttpClient client) {
		client.getConnectionManager().shutdown();
	}

	/**
	 * 转换出图片
	 * <p>
	 * 为避免阻塞线程，此方法只查找缓存池，不读取缓存文件
	 * @param imgurl
	 * @return 图片，不存在返回null
	 */
	public Bitmap cacheSync(String imgurl) {
		return bitmapPool.get(imgurl);
	}

	/**
	 * 缓存图片，并且返回Bitmap对象
	 * 
	 * @param imgurl
	 * @return 图片，失败返回null
	 * @throws IOException
	 */
	public Bitmap cache(String imgurl, ImageProcesser processer)
			throws IOException {
		// 从缓冲池中取
		Bitmap img = bitmapPool.get(imgurl);
		// On a pool miss, wait while another thread downloads the same url, then read the file or
		// download it.
		if (img == null) {
			// 缓冲池中的图片已清除，再次尝试从文件夹中取
			File imgFile = init(imgurl);
			boolean exists;
			// 判断图片是否正在下载
			while (true) {
				// 正在下载的就循环等待，直到下载标记被去掉
				synchronized (cachingFilesPath) {
					// Loops until the downloading thread removes the url in its finally block.
					if (cachingFilesPath.contains(imgurl)) {
						continue;
					} else {
						// The file is checked and a download marked under the same lock, so only
						// one thread downloads a url and no other reads its file half written.
						exists = imgFile.exists();
						if (!exists) {
							// 标记文件正处于下载状态，使可能的并发线程阻塞
							cachingFilesPath.add(imgurl);
						}
						// 跳出循环
						break;
					}
				}
			}
			// 判断图片是否存在
			if (exists) {
				img = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				// An undecodable file is deleted so the next call downloads it again. This call
				// returns null.
				if (img == null) {
					// 数据异常,删除数据,重新下载
					imgFile.delete();
				} else {
					// 确保缓存中有数据
					bitmapPool.add(imgurl, img);
				}
			} else {
				// 请求连接
				HttpClient client = null;
				InputStream is = null;
				OutputStream outstream = null;
				// The mark is set before the try, and the finally always clears it and closes the
				// streams and the connection, even when the download throws, so waiting threads
				// can leave the loop.
				try {
					// 准备文件对象
					client = getHttpClient();
					is = getContent(imgurl, client);
					outstream = Functions.openOutputStream(imgFile);
					// The processer decides what is written. The bitmap decoded below is the
					// processed file, for example the rounded portrait, not the raw download.
					processer.process(is, outstream);
					// 关闭资源
					Functions.closeQuietly(is);
					Functions.closeQuietly(outstream);
					closeClient(client);
					// 从缓存文件中取图片，如果解析成功则放入缓存池
					img = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				} finally {
					// A download that throws closes them here; closing again is harmless.
					Functions.closeQuietly(is);
					Functions.closeQuietly(outstream);
					if (client != null) {
						closeClient(client);
					}
					// 取得图片后去掉缓存标记
					synchronized (cachingFilesPath) {
						cachingFilesPath.remove(imgurl);
					}
				}
				// A failed decode deletes the written file, so a broken download is not reused.
				if (img == null) {
					// 数据异常,删除数据,return
					imgFile.delete();
				} else {
					// 缓存文件下载完毕并且图片解析成功，放入缓存池
					bitmapPool.add(imgurl, img);
				}
			}
		}
		return img;
	}

	/**
	 * 删除所有的缓存文件,但并没有删除Bitmap池中的数据
	 * <p>
	 * 图片缓存文件均保存在同一目录下
	 */
	public void removeAllCacheFile() {
		// 先检查该目录是否存在
		if (imageCacheDir.exists()) {
			// listFiles returns null on an I/O error.
			File[] listfile = imageCacheDir.listFiles();
			if (listfile != null) {
				for (File f : listfile) {
					f.delete();
				}
			}
		}
	}

}
