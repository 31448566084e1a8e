package com.taltevel.common.imagecache;

/**
 * 图片加载失败的原因, failureImage() 可为每一种设置各自的图片
 */
public enum ErrorType {
    /** url 为空 */
    EmptyUrl,
    /** 没有网络 */
    NetNotConn,
    /** 服务器没有这个文件 (404) */
    HttpFileNotFound,
    /** 连接或读取超时 */
    HttpTimeout,
    /** 其他网络读写错误 */
    HttpIoError,
    /** 下载内容与给定的md5不符 */
    HttpMd5Error,
    /** 数据不是可解码的图片 */
    DecodeFailed
}
