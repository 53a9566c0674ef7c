// Stand-in for the metrics client's clickstream UsageInfo (com.amazon.client.metrics.clickstream, not served by any registry): what a page hit describes.
package com.amazon.client.metrics.clickstream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The page a clickstream event describes: its type, hit type, team and site variant, plus the
 * optional fields the setters add. Each setter returns this, so calls can be chained.
 */
public class UsageInfo {
    private final Map<String, String> fields = new LinkedHashMap<>();

    public UsageInfo(final String pageType, final String hitType, final String teamName, final String siteVariant) {
        fields.put("pageType", pageType);
        fields.put("hitType", hitType);
        fields.put("teamName", teamName);
        fields.put("siteVariant", siteVariant);
    }

    public UsageInfo setPageAction(final String pageAction) {
        fields.put("pageAction", pageAction);
        return this;
    }

    public UsageInfo setSubPageType(final String subPageType) {
        fields.put("subPageType", subPageType);
        return this;
    }

    public UsageInfo setPageTypeID(final String pageTypeId) {
        fields.put("pageTypeID", pageTypeId);
        return this;
    }

    public UsageInfo setTabID(final String tabId) {
        fields.put("tabID", tabId);
        return this;
    }

    public UsageInfo setASINData(final String asin, final Long price) {
        fields.put("asin", asin);
        fields.put("asinPrice", String.valueOf(price));
        return this;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
