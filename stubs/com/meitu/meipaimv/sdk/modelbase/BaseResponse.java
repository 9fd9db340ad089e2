// Stand-in for the Meipai share SDK (com.meitu.meipaimv.sdk.modelbase.BaseResponse): Meipai's
// answer to a share, with its error code (0 shared, -2 cancelled, below that failed).
package com.meitu.meipaimv.sdk.modelbase;

public class BaseResponse {
    public int errCode;
    public String errStr;
}
