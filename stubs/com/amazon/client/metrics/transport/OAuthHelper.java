// Stand-in for the metrics client's transport OAuthHelper (com.amazon.client.metrics.transport, not served by any registry): supplies the upload token.
package com.amazon.client.metrics.transport;

/**
 * Supplies the access token the metrics transport would send with an upload. The stand-in
 * uploads nothing; {@link com.amazon.client.metrics.AndroidMetricsFactoryImpl} only keeps it.
 */
public interface OAuthHelper {

    String getAccessToken() throws Exception;
}
