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
	
	public synchronized HttpClientWrapper getSdk(String dir) {
		HttpClientWrapper sdk = null;
		Object shared = null;
		if (sdkCache.containsKey("sdk")) {
			shared = sdkCache.get("sdk");
			sdk = (HttpClientWrapper)shared;
			if (sdk != null) {
				return sdk;
			}
		}
		HttpClientWrapper newSdk = HttpClientWrapper.create(dir);
		sdkCache.put("sdk", newSdk);
		sdk = newSdk;
        return sdk;
	}
}
