/*
 * Stand-in for Tencent's WeChat SDK: makes the IWXAPI. WeChat itself is a host program and is not
 * rebuilt: a share is logged and kept as the last request; a pay request is answered unpaid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	/** The last request handed to the stand-in. */
	public static BaseReq lastReq;

	private static boolean payConfirmed;

	/** Only a test calls this: makes the stand-in confirm the next payments. */
	public static void confirmPaymentsForTest(boolean confirmed) {
		payConfirmed = confirmed;
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				Log.i("WXAPI", "sendReq " + req.getClass().getSimpleName() + " " + req.transaction);
				if (req instanceof PayReq) {
					return payConfirmed;
				}
				return true;
			}
		};
	}
}
