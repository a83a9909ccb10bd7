package com.qihoo360.union.net.ad;

import android.content.Context;

import com.qihoo360.union.codec.Base64Codec;
import com.qihoo360.union.utils.CommonUtils;
import com.qihoo360.union.utils.SignatureVerifier;

import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class RequestBuilder {
    public static HttpUriRequest createRequest(String url, int adType, Context context) {
        switch (adType) {
            case 1:
            case 2:
            case 3:
                return new HttpGet(url);
        }
        
        return new HttpPost(url);
    }
    
    public static String buildUrl(Context context, int adType, String url, Object param) {
        String str = "";
        
        switch (adType) {
            case 0:
                str = buildAppParams(context, param);
                break;
            case 1:
                str = buildReportParams(context, param);
                break;
            case 2:
            case 3:
                str = buildAdParams(context, param);
                break;
        }
        
        StringBuilder url_builder = new StringBuilder();
        if (adType == 0) {
            url_builder.append(url).append("?").append(str);
        } else {
            String securityParams = encryptParams(str);
            url_builder.append(url).append("?para=").append(URLEncoder.encode(securityParams));
        }
        
        return url_builder.toString();
    }
    
    private static String encryptParams(String str) {
        char[] base64_encrypt = Base64Codec.encode(str.getBytes());
        String tmpStr = new String(base64_encrypt);
        
        String key = "YOUR_UNION_KEY_PREFIX" + SignatureVerifier.getKeyPrefix();
        return CommonUtils.encodeWithKey(tmpStr, key);
    }
    
    private static String buildAppParams(Context context, Object param) {
        if (param == null) return null;
        
        String str = null;
        if (param instanceof HashMap) {
            HashMap map = (HashMap)param;
            str = "app" + "=" + map.get("app");
        }
        return str;
    }
    
    private static String buildAdParams(Context context, Object param) {
        if (param == null) return null;
        
        String str = null;
        if (param instanceof HashMap) {
            HashMap map = (HashMap)param;
            
            str =  "packageId" + "=" + map.get("packageId")
                    + "&"
                    + "appid" + "=" + map.get("appid")
                    + "&"
                    + "pkgName" + "=" + map.get("pkgName")
                    + "&"
                    + "appVersion" + "=" + map.get("appVersion")
                    + "&"
                    + "sdkVersion" + "=" + map.get("sdkVersion")
                    + "&"
                    + "deviceID" + "=" + map.get("deviceID")
                    + "&"
                    + "deviceModel" + "=" + map.get("deviceModel")
                    + "&"
                    + "carrier" + "=" + map.get("carrier")
                    + "&"
                    + "access" + "=" + map.get("access")
                    + "&"
                    + "os" + "=" + map.get("os")
                    + "&"
                    + "timestamp" + "=" + map.get("timestamp");
        }
        return str;
    }
    
    private static String buildReportParams(Context context, Object param) {
        if (param == null) return null;
        
        String str = null;
        if (param instanceof HashMap) {
            HashMap map = (HashMap)param;
            str =  "packageId" + "=" + map.get("packageId")
                    + "&"
                    + "pkgName" + "=" + map.get("pkgName")
                    + "&"
                    + "appKey" + "=" + map.get("appKey")
                    + "&"
                    + "insPkg" + "=" + map.get("insPkg")
                    + "&"
                    + "appVersion" + "=" + map.get("appVersion")
                    + "&"
                    + "sdkVersion" + "=" + map.get("sdkVersion")
                    + "&"
                    + "deviceID" + "=" + map.get("deviceID")
                    + "&"
                    + "deviceModel" + "=" + map.get("deviceModel")
                    + "&"
                    + "carrier" + "=" + map.get("carrier")
                    + "&"
                    + "access" + "=" + map.get("access")
                    + "&"
                    + "os" + "=" + map.get("os")
                    + "&"
                    + "timestamp" + "=" + map.get("timestamp");
        }
        
        return str;
    }
}
