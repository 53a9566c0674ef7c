/*
 * Writes cookie strings for a URL into the WebView CookieManager and syncs them through a
 * CookieSyncManager. That manager is created lazily from the application context.
 */
package com.amazon.identity.auth.device;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CookieHelper
{
  /**
   * Set by the first caller, so createInstance runs at most once per process.
   */
  private static final AtomicBoolean sInitialized = new AtomicBoolean(false);

  // Creates the CookieSyncManager once, then syncs it on every call.
  public static void ensureCookieSync(Context context)
  {
    if (sInitialized.compareAndSet(false, true))
      CookieSyncManager.createInstance(context.getApplicationContext());
    CookieSyncManager.getInstance().sync();
  }

  public static void setCookies(Context context, String url, String[] cookies)
  {
    // Cookies are synced before and after writing, and acceptance is switched on so the entries
    // are stored. An empty array just syncs twice.
    ensureCookieSync(context);
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    int count = cookies.length;
    int index = 0;
    while (true)
    {
      if (index >= count)
      {
        CookieSyncManager.getInstance().sync();
        return;
      }
      String cookie = cookies[index];
      cookieManager.setCookie(url, cookie);
      ++index;
    }
  }
}
