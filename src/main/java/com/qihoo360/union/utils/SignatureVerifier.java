/*
 * Guards entry points by requiring that some package under the calling Binder UID has a signing
 * certificate whose derived hash matches an expected string. checkCaller skips the check when
 * running in the fixed package. Otherwise it calls enforceCaller, which throws SecurityException
 * when no caller package matches. getSignatureHash builds the derived value, which
 * matchesSignature encodes once more before comparing.
 */
package com.qihoo360.union.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.text.TextUtils;

public class SignatureVerifier {

    public static void checkCaller(Context context, String classLabel, String signature) {
        // Nothing is checked when the running package has the fixed name.
        if (!context.getPackageName().equals("com.example.qihoo360.union")) {
            enforceCaller(classLabel, context.getPackageManager(), signature);
        }
    }

    public static String getKeyPrefix() {
        return "bile%";
    }

    private static void enforceCaller(String classLabel, PackageManager pm, String signature) {
        // Binder.getCallingUid is the remote caller only during an incoming Binder call; elsewhere
        // it is this process's own UID. One matching package under that UID is enough, and no
        // packages or no match throws.
        String[] packageNames = pm.getPackagesForUid(Binder.getCallingUid());

        if (packageNames != null && packageNames.length > 0) {
            for (String packageName : packageNames) {
                if (matchesSignature(pm, packageName, signature)) {
                    return;
                }
            }

        }
        throw new SecurityException("Permission denied: invoke this method of the " + classLabel + ".");
    }

    private static boolean matchesSignature(PackageManager pm, String packageName, String signature) {
        String signatures = getSignatureHash(pm, packageName);
        // Fails if either side is empty; otherwise the expected value must equal encodeString of
        // the computed hash.
        if (TextUtils.isEmpty(signatures) || TextUtils.isEmpty(signature) || !signature.equals(CommonUtils.encodeString(signatures))) {
            return false;
        }
        return true;
    }

    /**
     * Only the first signature whose encodeBytes result is non-empty is used. That result is
     * joined with the package name and passed to encodeWithKey. Unknown packages and any other
     * exception give null.
     */
    public static String getSignatureHash(PackageManager pm, String packageName) {
        String signatureHash = null;
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (pi == null) {
                return signatureHash;
            }
            Signature[] signatures = pi.signatures;
            if (signatures == null || signatures.length <= 0) {
                return signatureHash;
            }
            for (Signature signature : signatures) {
                String encodedBytes = CommonUtils.encodeBytes(signature.toByteArray());
                if (!TextUtils.isEmpty(encodedBytes)) {
                    signatureHash = CommonUtils.encodeWithKey(encodedBytes + packageName, "YOUR_SIGNATURE_KEY").toString();
                    break;
                }
            }
        } catch (Exception ex) {
            return signatureHash;
        }
        return signatureHash;
    }
}
