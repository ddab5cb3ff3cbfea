package com.sina.weibotv;

import java.io.Externalizable;

/**
 * 是否支持缓存
 * 
 * <pre>
 * 1. 写入，调用{@link Externalizable#writeExternal}
 * 2. 读取的时候，需要显式地调用{@link Externalizable#readExternal}
 * </pre>
 * 
 */
interface Cachable extends Externalizable {
    /**
     * @return 获得当前对象的缓存id,不能出现两个或更多的id相同的缓存对象
     */
    String getCacheID();
}
