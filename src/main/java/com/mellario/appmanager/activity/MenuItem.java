/*
 * Labelled entry in DownloadActivity's dialog menu; its action defaults to ACTION_DELETE.
 */
package com.mellario.appmanager.activity;

final class MenuItem {
    public static final int ACTION_DELETE = 0;

    public String label;

    public int action = ACTION_DELETE;

    public MenuItem(String label) {
        this.label = label;
    }
}
