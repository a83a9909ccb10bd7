/*
 * Builds a parameter map for each of four server calls and starts a RequestTask carrying a type
 * number from 0 to 3. That number matches its endpoint's position in URLS. RequestBuilder and
 * ResponseParser switch on the same number: type 0 fetches ad info as a plain query and is the
 * only type whose response is parsed. Types 1 to 3 are reports sent as one encrypted para
 * parameter. Each map's keys must match the names RequestBuilder reads.
 */
package com.qihoo360.union.net.ad;

import android.content.Context;

import com.qihoo360.union.db.LogDao;
import com.qihoo360.union.db.LogRecord;
import com.qihoo360.union.net.ResponseListener;
import com.qihoo360.union.utils.SysUtil;

import java.util.HashMap;

public class AdRequester {
    /**
     * Index 0 fetches ad info; indexes 1 to 3 are the other, download and install reports,
     * matching the type numbers passed to RequestTask.
     */
    final static String[] URLS = {
        "http://ads.example/getAdInfo",
        "http://report.example/union/other.htm",
        "http://report.example/union/down.htm",
        "http://report.example/union/install.htm"
    };
    
    /**
     * Type 0 carries only the app key, which buildAppParams turns into app=<appCode>.
     */
    public static void request(Context context, ResponseListener listener, String appCode) {
        HashMap map = new HashMap(1);
        map.put("app", appCode);
        new RequestTask(context, 0, listener, map).execute();
   }
    
    /**
     * Type 1 report. When packageId is -1 nothing is sent and the listener is never called.
     */
    public static void reportOther(Context context, ResponseListener listener, int packageId, String packageNames) {
        HashMap map = new HashMap(12);
        if (packageId != -1) {
            // Keys must match those buildReportParams reads. Any key left out appears in the query
            // as the text null.
            map.put("packageId", packageId);
            map.put("pkgName", context.getPackageName());
            map.put("appKey", SysUtil.getAppKey(context));
            map.put("insPkg", packageNames);
            map.put("appVersion", SysUtil.getVersionName(context));
            map.put("sdkVersion", "0.1.6");
            map.put("deviceID", SysUtil.getDeviceId2(context));
            map.put("deviceModel", SysUtil.getModel());
            map.put("carrier", SysUtil.getOperatorName(context));
            map.put("access", SysUtil.getNetworkType(context));
            map.put("os", SysUtil.getRelease());
            // Milliseconds since the epoch, taken when the report is built, not when it is sent.
            map.put("timestamp", System.currentTimeMillis());
            
            new RequestTask(context, 1, listener, map).execute();
        }
    }
    
    public static void reportDownload(Context context, ResponseListener listener, String pkgName) {
        LogRecord log = null;
        HashMap map = new HashMap(11);
        
        // The stored LogRecord supplies packageId and appid. If no record exists or its packageId
        // is -1, nothing is sent.
        log = LogDao.findByPackageName(context, pkgName);
        if ((log != null) && (log.getPackageId() != -1)) {
            map.put("packageId", log.getPackageId());
            map.put("appid", log.getAppId());
            // This is the host app's own package name. The pkgName argument only selects the
            // LogRecord.
            map.put("pkgName", context.getPackageName());
            map.put("appVersion", SysUtil.getVersionName(context));
            map.put("sdkVersion", "0.1.6");
            map.put("deviceID", SysUtil.getDeviceId2(context));
            map.put("deviceModel", SysUtil.getModel());
            map.put("carrier", SysUtil.getOperatorName(context));
            map.put("access", SysUtil.getNetworkType(context));
            map.put("os", SysUtil.getRelease());
            map.put("timestamp", System.currentTimeMillis());
            
            new RequestTask(context, 2, listener, map).execute();
        }
    }
    
    public static void reportInstall(Context context, ResponseListener listener, String pkgName) {
        LogRecord log = null;
        HashMap map = new HashMap(11);
        
        // The lookup and guard are the same as in reportDownload.
        log = LogDao.findByPackageName(context, pkgName);
        if ((log != null) && (log.getPackageId() != -1)) {
            // The keys are the same as in reportDownload. The order of the puts does not matter,
            // because buildAdParams reads each value by name.
            map.put("appid", log.getAppId());
            map.put("packageId", log.getPackageId());
            map.put("pkgName", context.getPackageName());
            map.put("appVersion", SysUtil.getVersionName(context));
            map.put("sdkVersion", "0.1.6");
            map.put("deviceID", SysUtil.getDeviceId2(context));
            map.put("deviceModel", SysUtil.getModel());
            map.put("carrier", SysUtil.getOperatorName(context));
            map.put("access", SysUtil.getNetworkType(context));
            map.put("os", SysUtil.getRelease());
            map.put("timestamp", System.currentTimeMillis());

            new RequestTask(context, 3, listener, map).execute();
        }
    }
}
