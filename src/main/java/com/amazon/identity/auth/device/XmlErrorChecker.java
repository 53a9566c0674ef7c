package com.amazon.identity.auth.device;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Finds the error an XML response reports: a root element named "error", or an "error" element
 * under the root. The error's "code" child (or else its text) names it.
 */
final class XmlErrorChecker {

    private XmlErrorChecker() {
    }

    /**
     * The reported error code, "" for an error without one, or null when the response reports no
     * error.
     */
    static String check(final Document document) {
        final Element root = document.getDocumentElement();
        if (root == null) {
            return null;
        }
        final Element error = "error".equals(root.getNodeName()) ? root : XmlUtil.findChild(root, "error");
        if (error == null) {
            return null;
        }
        final Element code = XmlUtil.findChild(error, "code");
        final String text = XmlUtil.getText(code != null ? code : error);
        return text == null ? "" : text;
    }
}
