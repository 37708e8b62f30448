package com.mellario.appmanager.remote;

import com.mellario.net.HttpUtils;
import com.mellario.net.NetworkException;
import com.mellario.session.PacketWriter;

/**
 * Posts a request, trying a second time if the first attempt fails.
 */
final class RequestSender {

    /**
     * Makes at most two attempts; if both throw, the second exception is rethrown. A successful
     * null response is returned as is.
     */
    public static byte[] request(String url, PacketWriter writer) throws NetworkException {
        NetworkException lastException = null;
        for (int i = 0; i < 2; i++) {
            try {
                return HttpUtils.postToServer(url, writer);
            } catch (NetworkException e) {
                lastException = e;
            }
        }
        throw lastException;
    }
}
