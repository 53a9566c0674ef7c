package com.amazon.ihm.richard.navigation;

import com.amazon.ihm.richard.util.WeblabHelper;
import com.amazon.ihm.richard.weblab.Weblab;
import com.google.common.base.Preconditions;

/**
 * Visibility for a menu item that appears if the user has opt'ed in to
 * a weblab's treatment group.
 */
class WeblabItemVisibility implements NavigationDrawerItem.Visibility {

    private final Weblab weblab;
    private final WeblabHelper weblabHelper;

    /**
     * Ctor.
     *
     * @param weblab The weblab the user must have opt'ed into.
     * @param weblabHelper Weblab helper to determine if the user is in the opt'ed in group.
     */
    public WeblabItemVisibility(final Weblab weblab, final WeblabHelper weblabHelper) {
        // Null arguments fail here rather than at the first visibility check.
        this.weblab = Preconditions.checkNotNull(weblab);
        this.weblabHelper = Preconditions.checkNotNull(weblabHelper);
    }

    @Override
    public boolean isVisible() {
        // This is evaluated on every call, not cached, so visibility follows the user's current
        // treatment group.
        return weblabHelper.isCurrentUserInTreatmentGroup(weblab);
    }
}
