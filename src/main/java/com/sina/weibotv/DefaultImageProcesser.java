/*
 * Copies the downloaded image bytes unchanged to the cache file, flushing so they are written
 * before the caller decodes it.
 */
package com.sina.weibotv;

import com.clark.func.Functions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 默认的图片处理器,直接把输入流拷贝到输出流
 */
class DefaultImageProcesser implements ImageProcesser {

    @Override
    public void process(InputStream is, OutputStream os) throws IOException {
        Functions.copyLarge(is, os);
        os.flush();
    }

}
