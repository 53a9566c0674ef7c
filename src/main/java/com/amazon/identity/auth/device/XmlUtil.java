package com.amazon.identity.auth.device;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * The first child element with the name, or null (also for a null parent).
     */
    static Element findChild(final Element parent, final String name) {
        if (parent == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * The element's text without surrounding white space, or null for a null element.
     */
    static String getText(final Element element) {
        if (element == null) {
            return null;
        }
        final String text = element.getTextContent();
        return text == null ? null : text.trim();
    }
}
