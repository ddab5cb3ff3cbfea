/*
 * Turns a downloaded image into a square portrait with rounded corners and writes it as PNG. The
 * size and corner radius are fixed in density-independent pixels when the object is built. Each
 * call decodes the input, draws it clipped into a new bitmap, encodes the result and frees both
 * bitmaps.
 */
package com.sina.weibotv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.clark.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 用户头像处理器
 * 
 */
class PortraitProcesser implements ImageProcesser {
    /** 标准日志打印对象 **/
    private static final Log LOG = Log.getLog(PortraitProcesser.class
            .getSimpleName());
    static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width;
    private int height;
    private int round;

    /**
     * 构造函数
     * <p>
     * 读取头像的大小，圆角值等配置
     */
    PortraitProcesser(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixel sizes are truncated: at density 1.5, 165dp is 247.5 and becomes 247 px, and 20dp
        // becomes 30 px.
        int widthpx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 165, metrics);
        int roundpx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        width = widthpx;
        height = width;
        round = roundpx;
    }

    @Override
    public void process(InputStream is, OutputStream os) throws IOException {
        // 处理图片，添加圆角等效果
        Bitmap srcbmp = null;
        Bitmap destBmp = null;
        try {
            srcbmp = BitmapFactory.decodeStream(is);
            if (srcbmp == null) {
                LOG.w("[头像处理]图片解析失败");
                // Nothing is written on this path, so the cache file stays empty; its later decode
                // then fails and BitmapFileCache deletes it.
                return;
            }
            destBmp = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            if (destBmp == null) {
                LOG.w("[头像处理]图片创建失败");
                return;
            }
            Canvas canvas = new Canvas(destBmp);
            Path path = new Path();
            RectF rect = new RectF(0, 0, width, height);
            path.addRoundRect(rect, round, round, Path.Direction.CW);
            canvas.clipPath(path);
            // A null source rectangle draws the whole image stretched to the square, so a
            // non-square picture loses its aspect ratio.
            canvas.drawBitmap(srcbmp, null, rect, paint);
            // PNG keeps the transparent corners outside the clip, and because it is lossless it
            // ignores the quality value.
            destBmp.compress(Bitmap.CompressFormat.PNG,
                    100, os);
            os.flush();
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
