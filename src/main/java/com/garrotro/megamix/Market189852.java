package com.garrotro.megamix;

import android.content.Context;
import android.widget.Toast;

public class Market189852 {
    public void runIntent(Context context) {
        String uri = context.getApplicationContext().getResources().getString(R.string.Market189852_sublink);
        if (StoreLauncher.isAmazonDevice()) {
            String amazonId = StoreLauncher.getAmazonAppId(uri);
            // An empty Amazon id shows a toast instead of opening anything.
            if (amazonId.length() > 0) {
                StoreLauncher.openUrl(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLauncher.isSamsungDevice()) {
            String samsungLink = StoreLauncher.getSamsungStoreLink(context, uri);
            // A null or empty Samsung link does nothing, with no toast.
            if ((samsungLink != null) && (!samsungLink.equals(""))) {
                StoreLauncher.openUrl(context, samsungLink, samsungLink);
            }
        } else {
            // Default to the Play Store, with a web fallback URL.
            final String playStoreUrl;
            if (uri.startsWith("details?") || uri.startsWith("developer?")) {
                playStoreUrl = "http://play.google.com/store/apps/" + uri;
            } else if (uri.startsWith("dev?")) {
                playStoreUrl = "https://play.google.com/store/apps/" + uri;
            } else {
                playStoreUrl = "http://play.google.com/store/" + uri;
            }
            StoreLauncher.openUrl(context, "market://" + uri, playStoreUrl);
        }
    }
}
