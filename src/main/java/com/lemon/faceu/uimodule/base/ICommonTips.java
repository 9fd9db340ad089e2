/*
 * Contract for hosts that can display a tip message on screen.
 */
package com.lemon.faceu.uimodule.base;

public interface ICommonTips {
	void showTips(String message, int color, int duration, int id);
}
