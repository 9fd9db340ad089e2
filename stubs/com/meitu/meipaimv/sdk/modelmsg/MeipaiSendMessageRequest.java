// Stand-in for the Meipai share SDK (com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest):
// the share request with its message, transaction id and scene.
package com.meitu.meipaimv.sdk.modelmsg;

public class MeipaiSendMessageRequest {
    private MeipaiMessage message;
    private String transaction;
    private int scene;

    public void setMessage(MeipaiMessage message) {
        this.message = message;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }
}
