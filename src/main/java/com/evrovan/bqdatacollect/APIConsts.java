/*
 * Holds the endpoint strings that BQAnalysisConfig chooses between when it builds upload URLs in
 * debug or release mode.
 */
package com.evrovan.bqdatacollect;

public class APIConsts {
    
    static String HOST_UIGS_TEMPLATE = "http://pb.analytics.example/pv.gif?uigs_productid=%s&send=android&log=%s";
    static String HOST_UIGS_DEBUG = "http://203.0.113.10/logs/novel/applog.php?";
    static String HOST_UIGS_CRASH_DEBUG = "http://203.0.113.10/logs/crash/crash.php?";

}
