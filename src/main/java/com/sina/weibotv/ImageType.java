package com.sina.weibotv;

/**
 * 图片类型
 * 
 */
public enum ImageType {
    /** 用户头像 **/
    PORTRAIT_PIC,
    /** 原始图片 **/
    DEFAULT_PIC,
    /** 缩略图 **/
    THUMBNAIL_PIC,
}
