package com.amazon.identity.auth.device;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Collects an XML body chunk by chunk and parses it as a whole.
 */
class XmlBuffer {
    private static final String TAG = "XmlBuffer";

    private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

    void append(final byte[] bytes, final long length) {
        mBytes.write(bytes, 0, (int) length);
    }

    /**
     * The parsed body, or null when it is not well-formed XML.
     */
    Document getDocument() {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(mBytes.toByteArray()));
        } catch (Exception e) {
            Logger2.warn(TAG, "Body is not XML: %s", e);
            return null;
        }
    }
}
