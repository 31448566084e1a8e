/*
 * A checked exception with no message or cause; its type alone signals the failure.
 */
package com.taltevel.common;

/**
 * 磁盘缓存未能打开 (目录不可用或空间不足) 时抛出, 调用方改为不经磁盘缓存直接下载
 */
public class DiskCacheInitFailedException extends Exception {

    private static final long serialVersionUID = -4402178021537431610L;

    public DiskCacheInitFailedException() {
    }
}
