/*
 * Callback that receives a finished fragment's request code, result and data.
 */
package com.lemon.faceu.uimodule.base;

import android.os.Bundle;

public interface FragmentResultListener {
	void onFragmentResult(int reqCode, int result, Bundle args, Bundle resultData);
}
