/*
 * Callback that SdcardChangeReciver invokes with true on mount and false on removal or unmount.
 */
package com.mellario.appmanager.receiver;

public interface SdcardStateListener {
    void onStateChanged(boolean isMounted);
}
