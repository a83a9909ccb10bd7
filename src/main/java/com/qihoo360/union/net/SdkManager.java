/*
 * Hands out one shared HttpClientWrapper: getInstance lazily creates the singleton, and getSdk
 * returns the cached wrapper stored under the fixed key "sdk" or builds and caches a new one.
 */
package com.qihoo360.union.net;

import java.util.WeakHashMap;

public class SdkManager {
	private static SdkManager instance = null;
	private WeakHashMap sdkCache = null;
	
	private SdkManager() {
		synchronized (this) {
				sdkCache = new WeakHashMap(2);
		}
	}
	
	public static SdkManager getInstance(){
		if (instance == null) {
			instance = new SdkManager();
		}
		return instance;
	}
	
	public synchronized HttpClientWrapper getSdk(String userAgent) {
		HttpClientWrapper sdk = null;
		// A cached wrapper is returned whatever userAgent is passed, so only the user agent given
		// when the entry was created takes effect.
		if (sdkCache.containsKey("sdk")) {
			sdk = (HttpClientWrapper)sdkCache.get("sdk");
			if (sdk != null) {
				return sdk;
			}
		}
		sdk = HttpClientWrapper.create(userAgent);
		sdkCache.put("sdk", sdk);
        return sdk;
	}
}
