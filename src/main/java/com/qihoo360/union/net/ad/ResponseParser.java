/*
 * Turns the HTTP response to the ad-info request (type 0) into nested maps. The body is read as a
 * string and parsed as JSON. The result always holds errno. When errno is 0 it also holds errmsg,
 * timestamp, packageId and a data list with one map per app. Any other errno adds only errmsg. An
 * empty body, or any other type, gives null.
 */
package com.qihoo360.union.net.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.union.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    public static Object parseResponse(Context context, int adType,
            HttpResponse response, String packageName) {
        String str = null;
        
        if (adType == 0) {
            // The body is read through CommonUtils. A null or empty string ends parsing with a
            // null result.
            str = CommonUtils.getStringResponse(response, context);

            if (TextUtils.isEmpty(str)) {
                return null;
            }
        }

        // Only type 0 reads a body; for other types str stays null and the result is null.
        return parseAppData(context, str);
    }
    
    private static HashMap parseAppData(Context context, String appData) {
        HashMap map = null;
        if (appData == null) return null;
        
        // A missing field or wrong type throws JSONException, which is caught below. The map
        // returned then holds whatever was put before the failure: only errno if errmsg is
        // missing, or null if errno itself fails.
        try {
            JSONObject json = new JSONObject(appData);
            int errno = json.getInt("errno");
            map = new HashMap();
            map.put("errno", errno);
            if (errno == 0) {
                map.put("errmsg", json.getString("errmsg"));
                map.put("timestamp", json.getString("timestamp"));
                map.put("packageId", json.getString("packageId"));
                
                // data is required even when errno is 0. A zero-length array gives an empty list,
                // not null.
                JSONArray data = json.getJSONArray("data");
                int data_size = data.length();

                ArrayList lst = new ArrayList();
                if (data_size <= 0) {
                } else {
                    for (int i = 0; i < data_size; i++) {
                        HashMap app_map = new HashMap();
                        JSONObject app_json = data.getJSONObject(i);
                        app_map.put("appName", app_json.getString("appName"));
                        // downloadCount arrives as a string. It is parsed with parseIntOrZero and
                        // stored as whatever formatDownloadCount returns, not as the raw number.
                        app_map.put("downloadCount", CommonUtils.formatDownloadCount(
                                context,
                                CommonUtils.parseIntOrZero(app_json.getString("downloadCount"))));
                        app_map.put("md5", app_json.getString("md5"));
                        app_map.put("appType", app_json.getString("appType"));
                        app_map.put("appDesp", app_json.getString("appDesp"));
                        app_map.put("apkUrl", app_json.getString("apkUrl"));
                        app_map.put("pkg_icon_url", app_json.getString("pkg_icon_url"));
                        // The other fields, including apkSize and appId, stay strings. getString
                        // converts JSON numbers to their text form.
                        app_map.put("apkSize", app_json.getString("apkSize"));
                        app_map.put("pkgName", app_json.getString("pkgName"));
                        app_map.put("appVersion", app_json.getString("appVersion"));
                        app_map.put("appId", app_json.getString("appId"));
                        
                        lst.add(app_map);
                    }
                }
                // data is added only after every entry has parsed. A failure in any entry leaves
                // data out entirely.
                map.put("data", lst);   
            } else {
                map.put("errmsg", json.getString("errmsg"));
            }
        } catch (JSONException e) {
            // Only logged at debug level. The partial map is still returned below.
            Log.d("ApiResponseFactory", "parseJsonAppData error :" + e);
        }
        
        return map;
     }
}
