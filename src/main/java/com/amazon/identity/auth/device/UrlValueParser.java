/*
 * Turns each element child of a list element into a UrlValuePair, reading the text of its url and
 * value children through XmlUtil.
 */
package com.amazon.identity.auth.device;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a response where a list of url values is provided.
 */
public class UrlValueParser {


	public List<UrlValuePair> parseEntries(final Element urlValueListElement) {
		final List<UrlValuePair> result = new ArrayList<UrlValuePair>();
		// A null element gives an empty list, not null.
		if (urlValueListElement == null) {
			return result;
		}

		final NodeList domainList = urlValueListElement.getChildNodes();

		for (int i = 0; i < domainList.getLength(); i++) {
			final Node node = domainList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				final Element urlValueListNode = (Element) node;
				final Element domainElement = XmlUtil.findChild(urlValueListNode, "url");
				final Element valueElement = XmlUtil.findChild(urlValueListNode, "value");
				final String url = XmlUtil.getText(domainElement);
				final String value = XmlUtil.getText(valueElement);
				final UrlValuePair pair = new UrlValuePair();
				// The setters' results are ignored, so an entry whose url or value is rejected is
				// still added with that field null.
				pair.setUrl(url);
				pair.setValue(value);
				result.add(pair);
			}
		}
		return result;
	}
}
