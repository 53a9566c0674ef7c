package com.amazon.ihm.richard.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Xml;

import com.amazon.ihm.richard.FeatureManager;
import com.amazon.ihm.richard.R;
import com.amazon.ihm.richard.RichardApplication;
import com.amazon.ihm.richard.debug.DebugSettingsPreferences;
import com.amazon.ihm.richard.util.AndroidUtils;
import com.amazon.ihm.richard.util.WeblabHelper;
import com.amazon.ihm.richard.util.XmlResourcesUtil;
import com.amazon.ihm.richard.weblab.Weblab;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses and creates the navigation drawer items from the given XML menu resource.
 */
public class NavigationDrawerMenuInflater {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavigationDrawerMenuInflater.class);
    private final Context context;

    private final FeatureManager featureManager;
    private final WeblabHelper weblabHelper;
    private final DebugSettingsPreferences debugSettingsPreferences;

    /**
     * Standard constructor with context.
     */
    public NavigationDrawerMenuInflater(Context context) {
        this.context = context;

        RichardApplication appContext = RichardApplication.fromContext(context);
        this.featureManager = appContext.getFeatureManager();
        this.weblabHelper = appContext.getWeblabHelper();
        this.debugSettingsPreferences = appContext.getDebugSettingsPreferences();
    }

    /**
     * Processes and inflates the given (XML) menu resource.
     *
     * @param menuResourceId The resource id of the menu to inflate.
     * @return List of processed menu items.
     */
    public List<NavigationDrawerItem> inflate(int menuResourceId) {
        // Items keep their document order.
        final ImmutableList.Builder<NavigationDrawerItem> result = ImmutableList.builder();

        final XmlResourceParser parser = context.getResources().getXml(menuResourceId);
        final AttributeSet attributeSet = Xml.asAttributeSet(parser);

        try {
            int eventType = parser.getEventType();

            boolean lookingForEndOfMenu = false;
            // An item is accepted only inside a menu. A nested menu, an item outside any menu, or
            // any other tag throws IllegalArgumentException. End tags other than menu are ignored,
            // and after a menu closes another may open.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for non-tag events, but it is only read in the tag cases.
                final String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("menu") && !lookingForEndOfMenu) {
                            // Entered the menu; items are accepted until it ends
                            lookingForEndOfMenu = true;
                        } else if (name.equals("item") && lookingForEndOfMenu) {
                            result.add(readItem(attributeSet));
                        } else {
                            throw new IllegalArgumentException(
                                    "Unknown tag encountered in the menu resource: " + name);
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        if (name.equals("menu") && lookingForEndOfMenu) {
                            // Left the menu; any further item tag is rejected
                            lookingForEndOfMenu = false;
                        }

                        break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // Parser and IO failures become IllegalStateException. IllegalArgumentException from
            // an unknown tag or item type passes through unchanged.
            throw new IllegalStateException("Had trouble parsing the menu.", e);
        } catch (InvalidItemException e) {
            throw new IllegalArgumentException("Invalid menu content.", e);
        } finally {
            parser.close();
        }

        return result.build();
    }

    /**
     * Reads the menu data from the given menu attribute set and constructs a menu item for whatever
     * is defined in the current item tag.
     *
     * @param attributeSet the current position of the menu resource parser, which must be at the
     *                     start of an item tag.
     * @return menu item for the data that is being pointed out by the given attribute set.
     * @throws InvalidItemException if any of the attributes do not point out a valid menu item.
     */
    private NavigationDrawerItem readItem(AttributeSet attributeSet)
            throws InvalidItemException {
        // Attributes are read by index into the MenuItem styleable. Every read must happen before
        // recycle, and the array must not be used afterwards.
        final TypedArray typedArray =
                context.obtainStyledAttributes(attributeSet, R.styleable.MenuItem);

        final int itemId =
                XmlResourcesUtil.getAttributeId(
                        typedArray, 2, "id");

        final int itemType =
                XmlResourcesUtil.getAttributeIntValue(
                        typedArray, 21, "menuItemType");

        final String itemTitle = typedArray.getString(7);
        final Drawable itemIcon = typedArray.getDrawable(0);

        // 0 means the item has no update channel restriction.
        final int updateChannel = typedArray.getInt(25, 0);
        final String featureKey = typedArray.getString(18);
        final String weblab = typedArray.getString(26);

        typedArray.recycle();

        final NavigationDrawerItem.TitleProvider titleProvider =
                new DefaultTitleProvider(itemTitle);

        // An unknown menuItemType throws IllegalArgumentException out of inflate.
        final NavigationDrawerItemType itemTypeEnum =
                NavigationDrawerItemType.forIntValue(itemType);

        return new NavigationDrawerItem(itemTypeEnum, itemId, titleProvider, itemIcon, getVisibility(updateChannel, featureKey, weblab));
    }

    /**
     * Any decider reporting visible shows the item, and with no deciders the item is always
     * visible. An empty feature key is ignored, but weblab is only checked for null, so an empty
     * name reaches the lookup and is reported as unknown.
     */
    private NavigationDrawerItem.Visibility getVisibility(final int updateChannel, String feature, String weblab) {
        final ImmutableList.Builder<NavigationDrawerItem.Visibility> deciders = ImmutableList.builder();

        if (!Strings.isNullOrEmpty(feature)) {
            deciders.add(new NavigationDrawerItemFeatureFlagVisibility(featureManager, debugSettingsPreferences, feature));
        }

        if (updateChannel != 0) {
            deciders.add(new NavigationDrawerItemUpdateChannelVisibility(debugSettingsPreferences, updateChannel));
        }

        if (weblab != null) {
            final Optional<Weblab> weblabEnum = Enums.getIfPresent(Weblab.class, weblab);
            if (weblabEnum.isPresent()) {
                deciders.add(new WeblabItemVisibility(weblabEnum.get(), weblabHelper));
            } else {
                // The unknown weblab is skipped, so if it was the item's only condition the item
                // is always shown.
                AndroidUtils.dCheck(LOGGER, "Could not find value for weblab: {}", weblab);
            }
        }

        return new CompoundVisibility(deciders.build());
    }

    private static class CompoundVisibility implements NavigationDrawerItem.Visibility {
        private final List<NavigationDrawerItem.Visibility> deciders;
        private final boolean any;

        public CompoundVisibility(List<NavigationDrawerItem.Visibility> deciders) {
            this(deciders, true);
        }

        public CompoundVisibility(List<NavigationDrawerItem.Visibility> deciders, boolean any) {
            this.deciders = deciders;
            this.any = any;
        }

        /**
         * With any=true this is an OR and with any=false an AND. Both show the item when the list
         * is empty. For example, [hidden, visible] is visible under OR and hidden under AND.
         */
        @Override
        public boolean isVisible() {
            if (deciders.isEmpty()) {
                return true;
            }

            for(NavigationDrawerItem.Visibility d : deciders) {
                if (any && d.isVisible()) {
                    return true;
                }

                if (!any && !d.isVisible()) {
                    return false;
                }
            }

            return this.any ? false : true;
        }
    }

    /**
     * Extracts and returns the string of the item menu item title from the {@code title} attribute
     * of the item tag in the menu resources.
     */
    private static class DefaultTitleProvider implements NavigationDrawerItem.TitleProvider {
        private final String title;

        public DefaultTitleProvider(String title) {
            this.title = title;
        }

        @Override
        public String getTitle() {
            // This may be null when the title attribute is absent, and the binders then clear the
            // title text.
            return title;
        }
    }

    private static class InvalidItemException extends Exception {
        public InvalidItemException(String s) {
            super(s);
        }
    }
}
