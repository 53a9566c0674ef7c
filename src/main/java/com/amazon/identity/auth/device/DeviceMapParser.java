/*
 * Builds a device type to key-value map from a map element. Each element child names its device
 * type in a deviceType attribute and holds one child element per key, whose text becomes the
 * value. A key with a refDeviceType attribute is saved as a reference and resolved only after
 * every device type is read, so it may point at a type that appears later in the XML.
 */
package com.amazon.identity.auth.device;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the XML response, which represents the device type -> key-value map.
 */
public final class DeviceMapParser {


	public static Map<String, Map<String, String>> parseDeviceTypeMap(Element deviceTypeMapElement) {
		final Map<String, Map<String, String>> deviceTypeMap = new HashMap<String, Map<String, String>>();
		final List<DeviceReference> deviceReferences = new LinkedList<DeviceReference>();
		if (deviceTypeMapElement == null) {
			return deviceTypeMap;
		}

		final NodeList deviceTypeList = deviceTypeMapElement.getChildNodes();

		for (int i = 0; i < deviceTypeList.getLength(); i++) {
			final Node node = deviceTypeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				final Element deviceTypeNode = (Element) node;
				// Non-element nodes, such as whitespace text, and children without a deviceType
				// attribute are skipped.
				if (deviceTypeNode.hasAttribute("deviceType")) {
					final String deviceType = deviceTypeNode.getAttribute("deviceType");
					Map<String, String> tokensForDeviceType;
					// Repeated deviceType entries merge into the same inner map, and a later value
					// for a key overwrites the earlier one.
					if (deviceTypeMap.containsKey(deviceType)) {
						tokensForDeviceType = deviceTypeMap.get(deviceType);
					} else {
						tokensForDeviceType = new HashMap<String, String>();
						deviceTypeMap.put(deviceType, tokensForDeviceType);
					}

					final NodeList tokenList = node.getChildNodes();
					for (int j = 0; j < tokenList.getLength(); j++) {
						final Node tokenNode = tokenList.item(j);
						if (tokenNode.getNodeType() == Node.ELEMENT_NODE) {
							final Element tokenElement = (Element) tokenNode;

							if (tokenElement.hasAttribute("refDeviceType")) {
								final String refDeviceType = tokenElement.getAttribute("refDeviceType");
								deviceReferences.add(new DeviceReference(deviceType, tokenNode.getNodeName(), refDeviceType));
							} else {

								final String tokenValue = XmlUtil.getText(tokenElement);
								tokensForDeviceType.put(tokenNode.getNodeName(), tokenValue);
							}
						}
					}
				}
			}
		}

		// resolve all references
		for (DeviceReference deviceReference : deviceReferences) {
			final Map<String, String> refTokens = deviceTypeMap.get(deviceReference.getRefDeviceType());
			// A reference to a device type missing from the map is dropped, leaving the key unset.
			// Otherwise the referenced type's value for the same key is copied, or null if that
			// type lacks the key. References resolve in document order, so a reference to a key
			// that is itself a reference gets a value only if that key was resolved first.
			if (refTokens != null) {
				deviceTypeMap.get(deviceReference.getDeviceType()).put(deviceReference.getKey(), refTokens.get(deviceReference.getKey()));
			}
		}

		return deviceTypeMap;
	}





	static final class DeviceReference {

		private final String deviceType;
		private final String key;
		private final String refDeviceType;

		public DeviceReference(String deviceType, String key, String refDeviceType) {
			this.deviceType = deviceType;
			this.key = key;
			this.refDeviceType = refDeviceType;
		}

		public String getKey() {
			return key;
		}
		public String getRefDeviceType() {
			return refDeviceType;
		}
		public String getDeviceType() {
			return deviceType;
		}
	}

}
