package com.amazon.identity.auth.device;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class AuthHeaders
{
  /**
   * 20 seconds expressed in milliseconds, i.e. 20000.
   */
  public static final long TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(20L, TimeUnit.SECONDS);

  /**
   * Headers live in a nested bundle under "auth.headers", created on first use. Adding the same
   * name again replaces the earlier value.
   */
  public static void addHeader(Bundle paramBundle, String paramString1, String paramString2)
  {
    Bundle localBundle = paramBundle.getBundle("auth.headers");
    if (localBundle == null)
    {
      localBundle = new Bundle();
      paramBundle.putBundle("auth.headers", localBundle);
    }
    localBundle.putString(paramString1, paramString2);
  }

  /**
   * Always returns a fresh map, which is empty when no header was ever added.
   */
  public static Map<String, String> getHeaders(Bundle paramBundle)
  {
    HashMap<String, String> localHashMap = new HashMap<String, String>();
    Bundle localBundle = paramBundle.getBundle("auth.headers");
    if (localBundle == null)
      return localHashMap;
    Iterator<String> localIterator = localBundle.keySet().iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return localHashMap;
      String str = localIterator.next();
      localHashMap.put(str, localBundle.getString(str));
    }
  }
}
