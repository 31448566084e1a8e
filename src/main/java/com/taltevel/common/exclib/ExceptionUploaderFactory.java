/*
 * Holds one process-wide IExceptionUploader in a static field; the getter returns null until the
 * setter has run.
 */
package com.taltevel.common.exclib;

public class ExceptionUploaderFactory {

    static IExceptionUploader exceptionUploader;

    public static IExceptionUploader getExceptionUploader() {
        return exceptionUploader;
    }

    public static void setExceptionUploader(IExceptionUploader exceptionUploader) {
        ExceptionUploaderFactory.exceptionUploader = exceptionUploader;
    }
}
