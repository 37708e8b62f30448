package com.mellario.appmanager.remote;

/**
 * Empty marker interface.
 */
public interface RemoteMarker {
}
