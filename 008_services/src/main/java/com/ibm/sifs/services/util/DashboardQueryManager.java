/*
 * Exposes one shared SIDB2QueryManager built from the dashboardSQL resource bundle. The bundle is
 * loaded once during class initialization, and getInstance returns that object.
 */
package com.ibm.sifs.services.util;

import com.ibm.sifs.services.common.util.SIDB2QueryManager;

import java.util.ResourceBundle;

public class DashboardQueryManager extends SIDB2QueryManager {
    private static DashboardQueryManager SINGLE_INSTANCE = new DashboardQueryManager();
    private DashboardQueryManager() {
        super(ResourceBundle.getBundle("com.ibm.sifs.services.util.dashboardSQL"));
    }

    public static DashboardQueryManager getInstance() {
        return SINGLE_INSTANCE;
    }
}
