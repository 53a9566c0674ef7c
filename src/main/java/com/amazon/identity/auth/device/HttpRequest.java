/*
 * Read-and-write view of an outgoing HTTP request: its verb, URI and body, all headers, and single
 * headers by name.
 */
package com.amazon.identity.auth.device;

import android.net.Uri;

import java.util.List;
import java.util.Map;

public abstract interface HttpRequest
{
  public abstract byte[] getBody();

  public abstract String getHeader(String name);

  public abstract Map<String, List<String>> getHeaders();

  public abstract String getHttpVerb();

  public abstract Uri getUri();

  public abstract void setHeader(String name, String value);
}
