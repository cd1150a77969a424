package com.mivorio.dev540217.app741831;

import android.content.Context;
import android.widget.Toast;

/**
 * Class for handling clicks on Markets in the sidebar.
 */
public class Market215711 {
	
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market215711_sublink);
		
		if (MarketLauncher.isAmazonMarket()) {
			String asin = MarketLauncher.extractAsin(sublink);
			// With an empty ASIN no link is built, and a toast reports the failure instead.
			if (asin.length() > 0) {
				MarketLauncher.openMarketLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketLauncher.isAlternativeMarket()){
			String asin = MarketLauncher.getAlternativeMarketLink(context, sublink);
			if (asin != null && !asin.equals("")) {
				MarketLauncher.openMarketLink(context, asin, asin);
			}
		}
		else {
			String uri = "market://" + sublink;
			String httpUri;
			if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
				httpUri = "http://play.google.com/store/apps/" + sublink;
			else if (sublink.startsWith("dev?"))
				httpUri = "https://play.google.com/store/apps/" + sublink;
			else
				httpUri = "http://play.google.com/store/" + sublink;
			MarketLauncher.openMarketLink(context, uri, httpUri);
		}
	}
}
