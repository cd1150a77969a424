package com.mivorio.dev540217.app741831;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for Market215711. Which store the app is built for is fixed at build time.
 */
final class MarketLauncher {

	/** Built for the Amazon store: links need an ASIN */
	private static final boolean AMAZON_MARKET = false;
	/** Built for another store, whose links start with ALTERNATIVE_MARKET_PREFIX */
	private static final boolean ALTERNATIVE_MARKET = false;
	private static final String ALTERNATIVE_MARKET_PREFIX = "";

	private MarketLauncher() {
	}

	static boolean isAmazonMarket() {
		return AMAZON_MARKET;
	}

	static boolean isAlternativeMarket() {
		return ALTERNATIVE_MARKET;
	}

	/**
	 * The value of the sublink's asin parameter, e.g. "B00EXAMPLE" from "details?asin=B00EXAMPLE";
	 * "" when it has none.
	 */
	static String extractAsin(String sublink) {
		if (sublink != null) {
			for (String pair : sublink.substring(sublink.indexOf('?') + 1).split("&")) {
				if (pair.startsWith("asin=")) {
					return pair.substring(5);
				}
			}
		}
		return "";
	}

	/**
	 * The alternative store's link: its prefix followed by the sublink, or "" when no alternative
	 * store is configured.
	 */
	static String getAlternativeMarketLink(Context context, String sublink) {
		return ALTERNATIVE_MARKET_PREFIX.length() > 0 ? ALTERNATIVE_MARKET_PREFIX + sublink : "";
	}

	/**
	 * Views uri; when no app handles it, views fallbackHttpUri, and when nothing handles that
	 * either, says so in a toast.
	 */
	static void openMarketLink(Context context, String uri, String fallbackHttpUri) {
		try {
			view(context, uri);
		} catch (ActivityNotFoundException e) {
			try {
				view(context, fallbackHttpUri);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static void view(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
