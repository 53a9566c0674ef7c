/*
 * Stores authentication headers as string entries in a nested Bundle kept under the "auth.headers"
 * key of a caller's Bundle, and reads them back out as a map.
 */
package com.amazon.identity.auth.device;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class AuthHeaders
{
  /**
   * 20 seconds converted to milliseconds, so 20000.
   */
  public static final long TIMEOUT_MS = TimeUnit.MILLISECONDS.convert(20L, TimeUnit.SECONDS);

  public static void addHeader(Bundle bundle, String name, String value)
  {
    // The nested bundle is created on first use, and later calls add to it. A repeated name
    // overwrites the earlier value.
    Bundle headerBundle = bundle.getBundle("auth.headers");
    if (headerBundle == null)
    {
      headerBundle = new Bundle();
      bundle.putBundle("auth.headers", headerBundle);
    }
    headerBundle.putString(name, value);
  }

  public static Map<String, String> getHeaders(Bundle bundle)
  {
    HashMap<String, String> headers = new HashMap<String, String>();
    Bundle headerBundle = bundle.getBundle("auth.headers");
    // With no headers stored, the result is an empty map, never null.
    if (headerBundle == null)
      return headers;
    Iterator<String> names = headerBundle.keySet().iterator();
    while (true)
    {
      if (!names.hasNext())
        return headers;
      String name = names.next();
      headers.put(name, headerBundle.getString(name));
    }
  }
}
