package com.elvalio.xcyydeviceinfo;

import android.content.Context;

/**
 * Reads the Google advertising id through Play services. Must not run on the main thread.
 */
public class AdvertisingIdClient {
	public static String getGoogleAdId(Context context) throws Exception {
		return com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
	}
}
