/*
 * Builds ACTION_VIEW intents for the support web page and for the app's listing on the Amazon and
 * Google Play stores. lite appends ".lite" to the package id, and useAppUri picks the store app's
 * own URI scheme instead of a web address. Every intent carries FLAG_ACTIVITY_NEW_TASK; AppDialogs
 * tries the app URI first and falls back to the web form when that start throws.
 */
package com.prilalio.audionote;

import android.content.Intent;
import android.net.Uri;

public class StoreIntents {
	public static Intent supportIntent() {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("http://vendor.example/support/"));
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return marketIntent;
	}

	public static Intent amazonIntent(boolean lite, boolean useAppUri) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		String addr;
		// Both branches share the query string and differ only in scheme and host.
		if (!useAppUri) {
			addr = "http://www.amazon.com/gp/mas/dl/android?p=com.prilalio.audionote" + (lite ? ".lite" : "") +
				"&ie=UTF8&tag=YOUR_ASSOCIATE_TAG&linkCode=as2&camp=217145&creative=399373&creativeASIN=B004XIPF4G";
		} else {
			addr = "amzn://apps/android?p=com.prilalio.audionote" + (lite ? ".lite" : "") +
				"&ie=UTF8&tag=YOUR_ASSOCIATE_TAG&linkCode=as2&camp=217145&creative=399373&creativeASIN=B004XIPF4G";
		}
		marketIntent.setData(Uri.parse(addr));
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return marketIntent;
	}
	public static Intent marketIntent(boolean lite, boolean useAppUri) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		if (useAppUri) {
			marketIntent.setData(Uri.parse("market://details?id=com.prilalio.audionote" + (lite ? ".lite" : "")));
		} else {
			marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.prilalio.audionote" + (lite ? ".lite" : "")));
		}
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return marketIntent;
	}
}
