package com.mellario.appmanager;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Robolectric's network info has no type name, which a device's always has and which
 * HttpUtils.updateNetworkState reads: it gives the name of the network's type.
 */
@Implements(NetworkInfo.class)
public class ShadowNamedNetworkInfo extends ShadowNetworkInfo {

    @Implementation
    protected String getTypeName() {
        // The name is derived from the type number, so it always follows whatever type the shadow
        // was given.
        return ConnectivityManager.getNetworkTypeName(getType());
    }
}
