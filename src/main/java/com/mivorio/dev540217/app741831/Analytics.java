/*
 * Static helpers gated on a.a() returning true: two send named events carrying package_name to
 * a.a(String, Map), and endSession calls a.b().
 */
package com.mivorio.dev540217.app741831;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics
{
  public static void trackPageView(String activityType)
  {
    if (a.a())
    {
      Map<String, String> parameters = new HashMap<>();
      parameters.put("package_name", "com.mivorio.dev540217.app741831");
      // A null or empty activityType leaves activity_type out, so the event carries only
      // package_name.
      if ((activityType != null) && (!activityType.equals(""))) {
        parameters.put("activity_type", activityType);
      }
      a.a("page_view", parameters);
    }
  }

  public static boolean isEnabled() {
      return a.a();
  }

  public static void endSession()
  {
    if (a.a()) {
      a.b();
    }
  }

  public static void trackBannerAd() {
    if (a.a()) {
      Map<String, String> parameters = new HashMap<>();
      parameters.put("package_name", "com.mivorio.dev540217.app741831");
      a.a("banner_ad", parameters);
    }
  }
}
