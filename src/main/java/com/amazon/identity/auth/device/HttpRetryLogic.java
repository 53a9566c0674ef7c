package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.framework.RetryLogic;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRetryLogic extends RetryLogic
{
  private static final String TAG;
  private Context mContext;
  private ResponseParser parser;
  /**
   * Counts evaluations made by this instance, reported through recordRetryMetrics once a response
   * needs no retry.
   */
  private int retryCount;

  static
  {
    TAG = "com.amazon.identity.auth.device.iq";
  }

  public HttpRetryLogic(Context paramContext, ResponseParser paramResponseParser)
  {
    this.retryCount = 0;
    this.parser = paramResponseParser;
    this.mContext = paramContext;
  }

  @Override
  public RetryLogic.Result evaluate(HttpURLConnection paramHttpURLConnection, int paramInt, AuthConfig paramAuthConfig)
  {
    // Counted before the outcome is known; the IOException path takes it back when there is no
    // network.
    ++this.retryCount;
    URL localURL = paramHttpURLConnection.getURL();
    try
    {
      // The timer starts under a URL-based name and is renamed after the response, so the metric
      // carries the status code and the parser's description.
      MetricCounter localMetricCounter = paramAuthConfig.createMetricCounter(MetricsUtils.getTimerName(localURL));
      // May perform the request itself and throws IOException on network failure, which is handled
      // below.
      int i = paramHttpURLConnection.getResponseCode();
      localMetricCounter.markResponseReceived();
      String localResponseDescription = null;
      if (this.parser != null)
        localResponseDescription = this.parser.describe(paramHttpURLConnection);
      localMetricCounter.setMetricName(MetricsUtils.getResponseMetricName(localURL, i, localResponseDescription));
      localMetricCounter.stop();
      // A retryable code yields a backoff error when the URL is under backoff, otherwise a server
      // error.
      if (isRetryableResponseCode(i))
      {
        if (RetryLogic.shouldBackoff(localURL))
        {
          RetryLogic.Result locala2 = new RetryLogic.Result(RetryLogic.RetryErrorMessageFromServerSide.BackoffError);
          return locala2;
        }
        String str = TAG;
        Object[] arrayOfObject = new Object[1];
        Integer localInteger = Integer.valueOf(i);
        arrayOfObject[0] = localInteger;
        Logger2.warn(str, "Got response code %d. Retrying", arrayOfObject);
        RetryLogic.Result locala1 = new RetryLogic.Result(RetryLogic.RetryErrorMessageFromServerSide.ServerInternalError);
        return locala1;
      }
    }
    catch (IOException localIOException)
    {
      // Failures without network connectivity do not count as a retry attempt.
      if (!MetricsUtils.hasNetworkConnection(this.mContext))
        --this.retryCount;
      Logger2.warn(TAG, "IOException : ", localIOException);
      String str2 = MetricsUtils.getNetworkErrorMetricName(localURL);
      Logger2.recordMetric(TAG, paramAuthConfig, str2, str2);
      String str3 = MetricsUtils.getExceptionMetricName(localURL, localIOException, this.mContext);
      String str4 = TAG;
      Logger2.recordMetric(str4, paramAuthConfig, str3, str3);
      // The result carries the exception itself rather than a server-side error kind.
      RetryLogic.Result locala3 = new RetryLogic.Result(localIOException);
      return locala3;
    }
    // Reached for any code that is not retryable, including client errors; the returned result
    // carries no error.
    RetryLogic.recordRetryMetrics(this.retryCount, localURL, paramAuthConfig);
    // Only a positive paramInt records the retry-success metric.
    if (paramInt > 0)
    {
      String str1 = MetricsUtils.getRetrySuccessMetricName(localURL);
      Logger2.recordMetric(TAG, paramAuthConfig, str1, str1);
    }
    return new RetryLogic.Result();
  }
}
