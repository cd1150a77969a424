/*
 * Implementation of b whose a() sets package_name through a.a(String, String), then sends an
 * app_launch event carrying the same value.
 */
package com.mivorio.dev540217.app741831;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AnalyticsCallback
  implements b
{
  @Override
  public final void a()
  {
    a.a("package_name", "com.mivorio.dev540217.app741831");
    Map<String, String> localHashMap = new HashMap<>();
    localHashMap.put("package_name", "com.mivorio.dev540217.app741831");
    a.a("app_launch", localHashMap);
  }
}
