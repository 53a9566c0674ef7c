package com.amazon.identity.auth.device;

import com.amazon.identity.kcpsdk.auth.DeregisterDeviceErrorType;
import com.amazon.identity.kcpsdk.common.ParseError;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import org.w3c.dom.Document;

/**
 * Buffers the XML body and produces a DeregisterDeviceResult once the whole body is parsed.
 */
public class DeregisterDeviceResponseParser extends WebResponseParser {

    private final XmlBuffer xmlBuffer = new XmlBuffer();
    private DeregisterDeviceResult result;


    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public Object getParseResult() {
        return getResult();
    }


    public DeregisterDeviceResponseParser() {
        super("com.amazon.identity.kcpsdk.auth.DeregisterDeviceResponseParser");
    }


    /**
     * Used to get the result of parsing the response body.
     * @return The result if the parse was successful, can only be called after successful completion
     * of the {@link #parseResponseBody()} method.
     */
    public DeregisterDeviceResult getResult() {
        return result;
    }


    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    protected void parseBodyChunk(byte[] bytes, long amountParsed) {
        xmlBuffer.append(bytes, amountParsed);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    protected void parseResponseBody() {
        // The document is built only after every chunk has been appended.
        final Document doc = xmlBuffer.getDocument();
        // An unparseable body sets a parse error and leaves the result null.
        if (doc == null) {
            setParseError(ParseError.ParseErrorMalformedBody);
            return;
        }

        final DeregisterDeviceResult deregisterDeviceResult = new DeregisterDeviceResult();

        // The specific error is not kept; every error response maps to the Failed type.
        if (XmlErrorChecker.check(doc) != null) {
            // Any error in the response is reported as a generic failure
            final DeregisterDeviceError deregisterDeviceError = new DeregisterDeviceError(DeregisterDeviceErrorType.DeregisterDeviceErrorTypeFailed);
            deregisterDeviceResult.setError(deregisterDeviceError);
        }

        // Set even on success, where the result simply has a null error.
        this.result = deregisterDeviceResult;
    }
}
