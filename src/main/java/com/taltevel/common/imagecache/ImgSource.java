package com.taltevel.common.imagecache;

/**
 * 图片的来源
 */
public enum ImgSource {
    /** 内存缓存 */
    MemCache,
    /** 默认 (主) 磁盘缓存 */
    DiskCache,
    /** 自定义 (第二) 磁盘缓存 */
    DiskCustom,
    /** 网络 */
    Http
}
