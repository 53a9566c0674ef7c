/*
 * Implements HttpRequest over an HttpURLConnection. It reads the verb, URL and request properties
 * from the connection and writes headers back as request properties. Subclasses supply the body
 * and reach the connection through getUrlConnection.
 */
package com.amazon.identity.auth.device;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public abstract class HttpRequestAdapter<T extends HttpURLConnection>
  implements HttpRequest
{
  private final T connection;

  public HttpRequestAdapter(T connection)
  {
    this.connection = connection;
  }

  public String getHeader(String name)
  {
    return this.connection.getRequestProperty(name);
  }

  public abstract byte[] getBody();

  public String getHttpVerb()
  {
    return this.connection.getRequestMethod();
  }

  public Map<String, List<String>> getHeaders()
  {
    return this.connection.getRequestProperties();
  }

  protected T getUrlConnection()
  {
    return this.connection;
  }

  public Uri getUri()
  {
    // Converts the java.net URL to an Android Uri by way of its string form.
    return Uri.parse(this.connection.getURL().toString());
  }

  public void setHeader(String name, String value)
  {
    // Replaces any earlier value for this name. HttpURLConnection rejects this once the connection
    // is made.
    this.connection.setRequestProperty(name, value);
  }
}
