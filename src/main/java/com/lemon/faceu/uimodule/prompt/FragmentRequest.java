/*
 * Pairs a fragment class with the argument Bundle it should be started with.
 */
package com.lemon.faceu.uimodule.prompt;

import android.os.Bundle;

import com.lemon.faceu.uimodule.base.FuFragment;

public interface FragmentRequest {
    Class<? extends FuFragment> getFragmentClass();
    Bundle getParams();
}
