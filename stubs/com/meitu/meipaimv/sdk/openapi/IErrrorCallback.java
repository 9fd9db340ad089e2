// Stand-in for the Meipai share SDK (com.meitu.meipaimv.sdk.openapi.IErrrorCallback): told why a
// request could not be sent.
package com.meitu.meipaimv.sdk.openapi;

public interface IErrrorCallback {
    void errorCall(String message);
}
