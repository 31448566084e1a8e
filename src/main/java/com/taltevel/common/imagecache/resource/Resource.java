package com.taltevel.common.imagecache.resource;

/**
 * 一次加载的结果 (Bitmap、Gif帧、输入流)
 */
public interface Resource<T> {

    T get();

    /**
     * 占用的内存字节数, 内存缓存按它计算大小
     */
    int getSize();

    /**
     * 不再使用时释放
     */
    void recycle();
}
