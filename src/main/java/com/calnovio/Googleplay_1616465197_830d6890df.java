package com.calnovio;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1616465197_830d6890df {
  public void runIntent(Context context) {
      String subLink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1616465197_830d6890df_sublink);

      if (StoreLauncher.isAmazon()) {
          String amazonId = StoreLauncher.getAmazonId(subLink);
          // An empty id shows a short toast and opens nothing.
          if (amazonId.length() > 0) {
              StoreLauncher.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
          } else {
              Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
          }
      } else if (StoreLauncher.isAlternateStore()) {
          String intentLink = StoreLauncher.resolveStoreId(context, subLink);
          // A null or empty resolved link silently does nothing.
          if (intentLink != null && !intentLink.equals("")) {
              StoreLauncher.openLink(context, intentLink, intentLink);
          }
      } else {
          String httpLink = "http://play.google.com/store/";
          if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
              httpLink = "http://play.google.com/store/apps/";
          } else if (subLink.startsWith("dev?")) {
              // Only "dev?" links get the https base.
              httpLink = "https://play.google.com/store/apps/";
          }
          StoreLauncher.openLink(context, "market://" + subLink, httpLink + subLink);
      }
  }
}
