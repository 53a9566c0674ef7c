/*
 * Produces a short description of a response for metric names, and parses a response body into a
 * result object within a ParserContext.
 */
package com.amazon.identity.auth.device;

import com.amazon.identity.kcpsdk.auth.ParseErrorException;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract interface ResponseParser
{
  public abstract String describe(HttpURLConnection connection);

  public abstract Object parse(ParserContext context, byte[] body)
    throws ParseErrorException, IOException;
}
