package com.amazon.identity.auth.device;

/**
 * Receives parser setup, response chunks and the final outcome of a request.
 */
public interface ResponseListener {
	public void onParsed(ParserContext context);
	// Called when response comes from the server
	public void onData(byte[] responseBuffer, int bytesRead);
	public void onSuccess();
	public void onFailure();
	public void onNetworkError();
}
