/*
 * Judges the outcome of one HTTP attempt for the retry framework. It reads the response code,
 * times and names a metric for it, and returns a Result. That Result asks for a backoff or a
 * retry, carries the IOException, or is empty when there is nothing to retry. retryCount
 * accumulates across calls on the same instance and feeds the retry metrics on the empty-result
 * path. An optional parser adds a response description to the metric name.
 */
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
  private int retryCount;

  static
  {
    TAG = "com.amazon.identity.auth.device.iq";
  }

  public HttpRetryLogic(Context context, ResponseParser responseParser)
  {
    this.retryCount = 0;
    this.parser = responseParser;
    this.mContext = context;
  }

  @Override
  public RetryLogic.Result evaluate(HttpURLConnection connection, int attempt, AuthConfig config)
  {
    // The count goes up before anything can fail, so every evaluation is counted unless the catch
    // below undoes it.
    ++this.retryCount;
    URL url = connection.getURL();
    try
    {
      MetricCounter metricCounter = config.createMetricCounter(MetricsUtils.getTimerName(url));
      // Sends the request if it has not been sent yet. A network failure surfaces here as an
      // IOException, handled below.
      int responseCode = connection.getResponseCode();
      metricCounter.markResponseReceived();
      String responseDescription = null;
      // Without a parser, the description stays null in the metric name.
      if (this.parser != null)
        responseDescription = this.parser.describe(connection);
      metricCounter.setMetricName(MetricsUtils.getResponseMetricName(url, responseCode, responseDescription));
      metricCounter.stop();
      if (isRetryableResponseCode(responseCode))
      {
        // A backoff takes precedence over a plain server-error retry.
        if (RetryLogic.shouldBackoff(url))
        {
          return new RetryLogic.Result(RetryLogic.RetryErrorMessageFromServerSide.BackoffError);
        }
        Logger2.warn(TAG, "Got response code %d. Retrying", responseCode);
        return new RetryLogic.Result(RetryLogic.RetryErrorMessageFromServerSide.ServerInternalError);
      }
    }
    catch (IOException e)
    {
      // Failures without network connectivity do not count as a retry attempt.
      if (!MetricsUtils.hasNetworkConnection(this.mContext))
        --this.retryCount;
      Logger2.warn(TAG, "IOException : ", e);
      String networkErrorMetric = MetricsUtils.getNetworkErrorMetricName(url);
      Logger2.recordMetric(TAG, config, networkErrorMetric, networkErrorMetric);
      String exceptionMetric = MetricsUtils.getExceptionMetricName(url, e, this.mContext);
      Logger2.recordMetric(TAG, config, exceptionMetric, exceptionMetric);
      // The caller receives the exception itself rather than a server-side error kind.
      return new RetryLogic.Result(e);
    }
    // Reached for every response code that is not retryable, client errors included.
    RetryLogic.recordRetryMetrics(this.retryCount, url, config);
    // Only a positive attempt records the retry-success metric.
    if (attempt > 0)
    {
      String retrySuccessMetric = MetricsUtils.getRetrySuccessMetricName(url);
      Logger2.recordMetric(TAG, config, retrySuccessMetric, retrySuccessMetric);
    }
    return new RetryLogic.Result();
  }
}
