/*
 * Turns a request type and its parameter map into an Apache request. createRequest picks GET for
 * types 1 to 3 and POST for anything else, and buildUrl builds the query. Type 0 sends app=<code>
 * unencrypted. Types 1 to 3 join their map into key=value pairs and Base64-encode the text.
 * CommonUtils.encodeWithKey then encodes it with a key made from a fixed prefix plus
 * SignatureVerifier.getKeyPrefix(). The URL-encoded result goes out as the single para parameter.
 */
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
    /**
     * Only the type decides the method: type 2 gives GET, while type 0 or any unlisted value gives
     * POST.
     */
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
        // For a type outside 0 to 3 this stays empty, and the empty payload still goes through the
        // encrypted branch.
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
        
        StringBuilder urlBuilder = new StringBuilder();
        if (adType == 0) {
            // Type 0 is not escaped: app code abc gives url?app=abc.
            urlBuilder.append(url).append("?").append(str);
        } else {
            String securityParams = encryptParams(str);
            // Escapes the encoded payload so any reserved characters in it stay within the one
            // para value.
            urlBuilder.append(url).append("?para=").append(URLEncoder.encode(securityParams));
        }
        
        return urlBuilder.toString();
    }
    
    private static String encryptParams(String str) {
        // getBytes uses the platform default charset, so the encoding of non-ASCII values such as
        // carrier names depends on it.
        String base64 = new String(Base64Codec.encode(str.getBytes()));
        
        // Changing either part of the key changes every encoded para value.
        String key = "YOUR_UNION_KEY_PREFIX" + SignatureVerifier.getKeyPrefix();
        return CommonUtils.encodeWithKey(base64, key);
    }
    
    private static String buildAppParams(Context context, Object param) {
        // param must be a HashMap. A null or other type yields null, which StringBuilder.append
        // writes as the text null.
        if (param == null) return null;
        
        String str = null;
        if (param instanceof HashMap) {
            HashMap map = (HashMap)param;
            str = "app" + "=" + map.get("app");
        }
        return str;
    }
    
    private static String buildAdParams(Context context, Object param) {
        // For types 1 to 3 a null result reaches encryptParams, whose getBytes call then throws
        // NullPointerException.
        if (param == null) return null;
        
        String str = null;
        if (param instanceof HashMap) {
            HashMap map = (HashMap)param;
            
            // Values are joined in a fixed key order without escaping. The whole string is escaped
            // only after encryption, in buildUrl.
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
            // Same as buildAdParams, but with appKey and insPkg in place of appid, matching the
            // map built by AdRequester.reportOther.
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
