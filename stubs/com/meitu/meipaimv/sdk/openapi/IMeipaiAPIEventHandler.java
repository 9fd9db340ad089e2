// Stand-in for the Meipai share SDK (com.meitu.meipaimv.sdk.openapi.IMeipaiAPIEventHandler):
// receives Meipai's answer to a share.
package com.meitu.meipaimv.sdk.openapi;

import com.meitu.meipaimv.sdk.modelbase.BaseResponse;

public interface IMeipaiAPIEventHandler {
    void onResponse(BaseResponse response);
}
