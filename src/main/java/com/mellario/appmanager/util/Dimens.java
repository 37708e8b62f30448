/*
 * Pixel sizes converted once from density-independent values when the class is first loaded: 60
 * for icon and tile, 10 for padding and 100 for max width; columnWidth and rowHeight stay 0 here.
 */
package com.mellario.appmanager.util;

import com.mellario.session.Density;

public final class Dimens {
    public static int iconSize;
    public static int tileSize;
    public static int padding;
    public static int columnWidth;
    public static int rowHeight;
    public static int maxWidth;

    static {
        Dimens.iconSize = Density.dip.toPixels(60.0F);
        Dimens.tileSize = Density.dip.toPixels(60.0F);
        Dimens.padding = Density.dip.toPixels(10.0F);
        Dimens.maxWidth = Density.dip.toPixels(100.0F);
    }
}
