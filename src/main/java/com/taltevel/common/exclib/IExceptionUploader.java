package com.taltevel.common.exclib;

/**
 * One implementation is registered for the whole process through
 * ExceptionUploaderFactory.setExceptionUploader.
 */
public interface IExceptionUploader {
    /**
     * 当异常发生时执行
     * @param e
     */
    void onException(Throwable e);
}
