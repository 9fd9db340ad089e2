/*
 * Empty marker type that FuFragment implements to tag its fragments.
 */
package com.lemon.faceu.uimodule.base;

public interface FragmentMarker {
}
