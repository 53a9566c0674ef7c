/*
 * Parses a link string into a scheme, an action taken from the URI authority, a destination taken
 * from the path and a map of decoded query arguments. The constructor is private, so
 * getLinkProtocol is the only way to build an instance. On a malformed string, an unknown scheme
 * or an amazongo link without a path, getLinkProtocol logs the problem and returns null instead of
 * throwing.
 */
package com.amazon.ihm.richard.deeplinking;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LinkProtocol contains all the abstracted information from a compliant Uri received by
 * DeepLinking. This is then used to determine the correct action for deep linking.
 */
public final class LinkProtocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinkProtocol.class);

    /**
     * Constants must match the upper-cased URI scheme, because getLinkProtocol resolves the scheme
     * with valueOf; adding a constant makes that scheme accepted.
     */
    public enum Scheme {
        HTTP,
        HTTPS,
        AMAZONGO,
    }
    private final Scheme scheme;
    private final String action;
    private final String destination;
    private final Map<String, String> queryArgs;

    private LinkProtocol(Scheme scheme,
                         String action,
                         String destination,
                         Map<String, String> queryArgs) {
        this.scheme = Preconditions.checkNotNull(scheme);
        this.action = Preconditions.checkNotNull(action);
        // Only amazongo paths lose their leading slash, so an https path such as "/dp/X" keeps it.
        this.destination = destination;
        this.queryArgs = queryArgs;
    }

    /**
     * Check and parse the provided Uri string of the form
     * "<scheme>://<action>/<destination>?query_args", where the scheme is one of
     * http, https or amazongo. For amazongo a destination is required.
     *
     * @return the parsed protocol, or null if the Uri is not valid
     */
    public static LinkProtocol getLinkProtocol(String thisUri) {
        try {
            final URI uri = new URI(thisUri);

            // The authority becomes the action, so an opaque string like "amazongo:nav" has no
            // authority and is rejected here.
            if (Strings.isNullOrEmpty(uri.getScheme()) || Strings.isNullOrEmpty(uri.getAuthority())) {
                LOGGER.error("Scheme and Authority in link protocol cannot be null or " +
                        "empty for {}", thisUri);
                return null;
            }

            final Scheme scheme;

            try {
                // Locale.US keeps the device locale's casing rules from changing the constant name
                // being looked up.
                scheme = Scheme.valueOf(uri.getScheme().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                LOGGER.error("Invalid scheme in Marketing notification URI {} ", thisUri);
                return null;
            }

            String uriPath = uri.getPath();

            if (Scheme.AMAZONGO.equals(scheme)) {
                if (Strings.isNullOrEmpty(uriPath) || Strings.isNullOrEmpty(uriPath.substring(1))) {
                    LOGGER.error("Destination in amazongo link protocol cannot be null or empty for {}", thisUri);
                    return null;
                }
                // slice to get rid of the "/" in the beginning
                uriPath = uriPath.substring(1);
            }

            final Map<String, String> queryArgs = new HashMap<>();

            if (uri.getRawQuery() != null) {
                // The raw query is split before decoding so that an encoded "%26" inside a value
                // does not split it into two args.
                for (String arg : uri.getRawQuery().split("&")) {
                    try {
                        final String decoded = URLDecoder.decode(arg, "UTF-8");
                        // A limit of 2 keeps later "=" in the value: "a=b=c" gives key "a" and
                        // value "b=c", while a bare "flag" is logged and skipped.
                        final String[] keyVals = decoded.split("=", 2);
                        if (keyVals.length < 2) {
                            LOGGER.error("Unable to process query args '{}'", arg);
                            continue;
                        }
                        // For a repeated key, the last occurrence wins.
                        queryArgs.put(keyVals[0], keyVals[1]);
                    } catch (UnsupportedEncodingException e) {
                        // No way to handle this reasonably
                        LOGGER.error("Unable to process query args '{}'", arg);
                    }
                }
            }

            return new LinkProtocol(scheme, uri.getAuthority(), uriPath, queryArgs);
        } catch (URISyntaxException e) {
            LOGGER.error("Unable to parse the uri {}", thisUri, e);
            return null;
        }
    }

    public Scheme getScheme() {
        return scheme;
    }

    public String getAction() {
        return action;
    }

    public String getDestination() {
        return destination;
    }

    public Map<String, String> getQueryArgs() {
        return queryArgs;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("LinkProtocol")
                   .add("scheme", scheme)
                   .add("action", action)
                   .add("destination", destination)
                   .add("queryArgs", queryArgs)
                   .toString();
    }
}
