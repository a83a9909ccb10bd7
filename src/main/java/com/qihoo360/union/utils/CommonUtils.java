/*
 * Stateless static helpers used by the other classes here: listing packages, hashing and keyed
 * encoding through CryptoUtils, reading HTTP bodies, installing APKs, escaping text for URLs,
 * formatting sizes and counts, and lenient number and UTF-8 parsing. Most helpers turn null or bad
 * input into an empty string, zero or null instead of throwing.
 */
package com.qihoo360.union.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.union.util.CryptoUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class CommonUtils {

    public static List<String> getInstalledPackageNames(android.content.Context context) {

        PackageManager pm = context.getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(0);

        List<String> names = new ArrayList<String>();
        for (PackageInfo packageInfo : installedPackages) {
            // Keeps only packages without FLAG_SYSTEM, so preinstalled system apps are left out.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                names.add(packageInfo.packageName);
            }
        }

        // The fixed base name and base1 through base19 are always appended. The list therefore has
        // 20 more entries than the installed apps, even on a device with none.
        names.add("com.example.qihoo360.union");
        for (int idx = 1; idx < 20; idx++) {
            names.add("com.example.qihoo360.union" + idx);
        }
        return names;
    }

    public static String encodeBytes(byte[] value) {
        // A null array returns the empty string without reaching CryptoUtils; encodeString below
        // follows the same rule.
        if (value == null) {
            return "";
        }
        return CryptoUtils.md5Hex(value);
    }

    public static String encodeString(String value) {
        if (value == null) {
            return "";
        }
        return CryptoUtils.md5HexOfText(value);
    }

    /**
     * Both arguments go straight to CryptoUtils.desEncrypt with no null guard here.
     */
    public static String encodeWithKey(String value, String key) {
        return CryptoUtils.desEncrypt(value, key);
    }

    /**
     * Returns null both when the response has no entity and when reading the body fails, so
     * callers cannot tell the two cases apart.
     */
    public static String getStringResponse(HttpResponse response, Context context) {

        final HttpEntity entity = response.getEntity();
        String jsonStr = null;
        try {
            jsonStr = entity == null ? null : EntityUtils.toString(response.getEntity());
        } catch (ParseException e) {
            Log.d("Utils", "getStringResponse meet ParseException", e);
        } catch (IOException e) {
            Log.d("Utils", "getStringResponse meet IOException", e);
        }
        return jsonStr;
    }

    public static Object getSystemServiceOf(Context context, String serviceName) {
        return context.getApplicationContext().getSystemService(serviceName);
    }

    /**
     * Opens the package installer for the file at path. NEW_TASK is required when the context is
     * not an Activity. Any failure, such as no matching activity, is only printed.
     */
    public static void installApk(Context context, String path) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Divides as a float and passes the result to the string resource qihoo_download_10_thousand,
     * looked up by name. For example, 25000 gives 2.5 as the format argument.
     */
    public static String formatDownloadCount(Context context, int downCnt) {
        return context.getString(context.getResources().getIdentifier("qihoo_download_10_thousand", "string", context.getPackageName()), downCnt / 10000f);
    }

    /**
     * Each run of characters in U+4E00 to U+9FA5 becomes its UTF-8 percent encoding. That output
     * holds only '%', digits and letters, so appendReplacement takes it literally. A null src
     * throws from matcher.
     */
    public static String encodeChineseChars(String src) {
        Pattern pt = Pattern.compile("([\u4e00-\u9fa5]+)");
        Matcher mc = pt.matcher(src);
        StringBuffer sb = new StringBuffer();
        while (mc.find()) {
            try {
                mc.appendReplacement(sb, URLEncoder.encode(mc.group(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        mc.appendTail(sb);
        return sb.toString();
    }

    /**
     * Only the plain space character becomes %20; tabs and other whitespace are copied unchanged.
     */
    public static String encodeSpaces(String src) {
        Pattern pt = Pattern.compile("([ ])");
        Matcher mc = pt.matcher(src);
        StringBuffer sb = new StringBuffer();
        while (mc.find()) {
            mc.appendReplacement(sb, "%20");
        }
        mc.appendTail(sb);
        return sb.toString();
    }

    /**
     * Chooses the unit by the 1 MiB and 1 GiB thresholds: 512000 gives 500K and 1572864 gives
     * 1.5M. K values round to whole numbers, and sizes under 1024 show as 0K or 1K.
     */
    public static String formatFileSize(long size) {
        if (size < 1048576) {
            return new DecimalFormat("##0").format(size / 1024f) + "K";
        } else if (size < 1073741824) {
            return new DecimalFormat("###0.##").format(size / 1048576f) + "M";
        } else {
            return new DecimalFormat("#######0.##").format(size / 1073741824f) + "G";
        }
    }

    /**
     * Whitespace is trimmed before parsing. Null, non-numeric or out-of-range text gives 0, so a
     * real 0 looks the same as a failure.
     */
    public static long parseLongOrZero(String s) {
        if (s == null) {
            return 0;
        }
        long result = 0;
        try {
            result = Long.parseLong(s.trim());
        } catch (NumberFormatException ex) {
            result = 0;
        }
        return result;
    }

    /**
     * Same contract as parseLongOrZero but for int, with empty text caught before trimming: " 42 "
     * gives 42 and "4.2" gives 0.
     */
    public static int parseIntOrZero(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        int result;

        try {
            result = Integer.parseInt(s.trim(), 10);
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }

    /**
     * Decodes the given bytes as a UTF-8 string.
     */
    public static String bytesToString(byte[] value) {
        if (value == null) {
            return "";
        }
        return decodeUtf8(value, 0, value.length);
    }

    /**
     * Returns a UTF-8 string from given bytes.
     */
    public static String decodeUtf8(byte[] value, int offset, int byteCount) {
        // offset and byteCount must lie within value; only a null array or an unsupported charset
        // is turned into the empty string.
        if (value == null) {
            return "";
        }
        try {
            return new String(value, offset, byteCount, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

}
