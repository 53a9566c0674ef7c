package com.amazon.ihm.richard.weblab;

/**
 * getName() values go to the weblab client as written. Each constant is registered with default C.
 */
public enum Weblab {
  BAGS_ASSET_AB_TESTING("IHM_DT_BAGS_ASSET_AB_TESTING_181165"),
  DRAWER_MENU_LABEL_AB_TESTING("IHM_DT_MENU_LABEL_AB_TESTING_188131"),
  NOTIFICATIONS_OPT_OUT("IHM_DMT_NOTIFICATIONS_OPT_OUT_197245"),
  ;

  /** The weblab name. */
  private final String name;
  /**
   * Weblab name to MW
   * @param name the weblab name available in Weblab portal for QE to add the flight
   */
  Weblab(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
