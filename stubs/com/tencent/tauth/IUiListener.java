// Stand-in for the QQ connect SDK (com.tencent.tauth.IUiListener): receives the answer of a
// sign-in or profile request.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
