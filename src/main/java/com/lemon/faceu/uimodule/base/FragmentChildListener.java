/*
 * Lets a host learn when a child fragment attaches or detaches.
 */
package com.lemon.faceu.uimodule.base;

public interface FragmentChildListener {
	void onChildAttached(FuFragment childFragment);

	void onChildDetached();
}
