/*
 * Pairs a menu label with an action code; MainActivity's onClick switches on that code to install,
 * delete the package, or open the app.
 */
package com.mellario.appmanager.activity;

final class ActionMenuItem {
    
	public static final int ACTION_OPEN_APP = 2;
	
	public static final int ACTION_DELETE_APK = 1;
    /**
     * 免流量安装
     */
    public static final int ACTION_INSTALL_FREE_FLOW = 0;

    public int            action;
    public String         label;

    public ActionMenuItem(int action, String label) {
        this.action = action;
        this.label = label;
    }
}
