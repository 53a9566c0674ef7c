package com.amazon.ihm.richard.util;

/**
 * Used by activities to determine what action bar items should be added if this is the active fragment
 */

public interface ActionBarAwareFragment
{
	/**
	 * Returns the resource Id of the actionBarItems menu to reference
	 *
	 * @return Integer resource id or null
	 */
	Integer getActionBarMenu();
}
