package com.sina.weibotv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片处理器
 * 
 */
interface ImageProcesser {
    /**
     * 处理流
     * 
     * @param is
     * @param os
     * @throws IOException
     */
    void process(InputStream is, OutputStream os) throws IOException;
}
