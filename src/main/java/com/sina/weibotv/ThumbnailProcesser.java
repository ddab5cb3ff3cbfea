/*
 * Decodes an image stream and crops the centred square whose side is the image's shorter side. It
 * scales that square to a square of 200 dp per side, at the device's density, and writes the
 * result as PNG to the output stream. Both bitmaps are recycled in finally, whether the method
 * succeeds, returns early or throws. If the stream does not decode, nothing is written.
 */
package com.sina.weibotv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.clark.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 一个缩略图制作程序，保存成正方形的图片
 * 
 */
class ThumbnailProcesser implements ImageProcesser {

	private static final Log LOG = Log.getLog(ThumbnailProcesser.class
			.getSimpleName());

	/**
	 * One anti-aliasing paint is shared by every instance.
	 */
	static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int width, height;

	ThumbnailProcesser(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 200 dp in pixels; at density 1.5 this gives 300 px, used as both width and height.
		height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 200f, dm);
		width = height;
		
	}

	@Override
	public void process(InputStream inputStream, OutputStream outputStream)
			throws IOException {
		Bitmap srcbmp = null, destBmp = null;
		try {
			srcbmp = BitmapFactory.decodeStream(inputStream);
			if (srcbmp == null) {
				LOG.w("[微博图像]图片解析失败");
				return;
			}
			int srcw = srcbmp.getWidth(), srch = srcbmp.getHeight();
			Rect srcRect = new Rect();
			// For an 800x600 source, start = (800-600)/2 = 100, so the crop is (100,0)-(700,600),
			// a 600x600 square.
			if (srcw >= srch) {
				int start = (srcw - srch) / 2;
				srcRect.set(start, 0, srch + start, srch);
			} else {
				int start = (srch - srcw) / 2;
				srcRect.set(0, start, srcw, srcw + start);
			}

			destBmp = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			if (destBmp == null) {
				LOG.w("[微博图像]图片创建失败");
				return;
			}
			Canvas canvas = new Canvas(destBmp);
			canvas.drawBitmap(srcbmp, srcRect,
					new RectF(0, 0, width, height), paint);
			// The quality argument has no effect for PNG, which is lossless.
			destBmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			outputStream.flush();
		} finally {
			if (srcbmp != null) {
				srcbmp.recycle();
			}
			if (destBmp != null) {
				destBmp.recycle();
			}
		}
	}
}
