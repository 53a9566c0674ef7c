/*
 * Sends each chunk of response bytes to a primary parser, which may be null, and to a
 * ResponseBuffer that is always present. Each one is fed only while it reports itself active. The
 * primary's errors take precedence over the buffer's, the parse result comes only from the
 * primary, and isSecondaryDone reports whether the buffer has finished.
 */
package com.amazon.identity.auth.device;

import com.amazon.identity.kcpsdk.common.ParseError;

public class CompositeResponseParser implements ResponseParser2 {
	private ResponseParser2 primaryHandler = null;
	private ResponseBuffer secondaryHandler = null;


	public CompositeResponseParser(ResponseParser2 parser) {
		this.primaryHandler = parser;
		secondaryHandler = new ResponseBuffer();
	}
	
	
	@Override
    public void setContext(ParserContext context) {
		if (primaryHandler != null) {
			primaryHandler.setContext(context);
		}
		secondaryHandler.setContext(context);
	}
	
	
	
	@Override
	public ParseError feed(byte[] bytes, int length) {
		// do not keep parsing the data if we have an error
		if (primaryHandler != null  &&  primaryHandler.isActive()) {
			primaryHandler.feed(bytes, length);
		}
		if (secondaryHandler.isActive()) {
			secondaryHandler.feed(bytes, length);
		}
		return getError();
	}

	@Override
	public ParseError finish() {
		if (primaryHandler != null) {
			primaryHandler.finish();
		}
		secondaryHandler.finish();
		return getError();
	}
	
	@Override
	public boolean isActive() {
		return ((primaryHandler != null  &&  primaryHandler.isActive())  ||
				 secondaryHandler.isActive());
	}


	@Override
	public ParseError getError() {
		// A primary error hides any buffer error; the buffer's error is returned only when the
		// primary is absent or reports no error.
		if (primaryHandler != null  &&  primaryHandler.getError() != ParseError.ParseErrorNoError) {
			return primaryHandler.getError();
		}
		return secondaryHandler.getError();
	}
	
	
	@Override
	public Object getResult() {
		// With no primary parser nothing produces a result, so null is returned.
		if (primaryHandler == null)
			return null;

		return primaryHandler.getResult();
	}
	
	
	public boolean isSecondaryDone() {
		return secondaryHandler.isSecondaryDone();
	}
}
