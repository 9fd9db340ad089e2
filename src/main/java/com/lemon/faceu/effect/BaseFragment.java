/*
 * Base class for effect panel fragments that holds two collaborators. A PanelListener is told
 * about effect pause, resume, stop and release, button clicks and bar visibility. A PanelCallback
 * is told about filter lists, face levels and effect choices. Either can be injected with
 * setListener or setCallback. When view state is restored, each one still null falls back to the
 * parent fragment if that fragment implements the interface. Subclasses use the protected fields
 * directly, so both stay null until one of these paths fills them.
 */
package com.lemon.faceu.effect;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lemon.faceu.common.database.EffectInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.plugin.camera.misc.FilterParams;

public abstract class BaseFragment extends Fragment {

    public final static String TAG = BaseFragment.class.getSimpleName();
    protected BaseFragment.PanelListener listener;
    protected PanelCallback callback;
    /**
     * Defaults to "other" until setSource replaces it; any string passed in, including null, is
     * stored as given.
     */
    private String source = "other";
    /**
     * Read once when the instance is constructed and not refreshed by this class afterwards.
     */
    protected boolean featureEnabled = AppContext.getInstance().isNewTipEnabled();

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // the hosting activity implements both interfaces
        Fragment parent = getParentFragment();
        // With no parent fragment the instanceof test is false, so the field stays null.
        if (listener == null && parent instanceof PanelListener) {
            listener = (PanelListener) parent;
        }
        // Keeps anything passed to setListener or setCallback; the parent fragment is used only
        // when nothing was set and it implements the interface.
        if (callback == null && parent instanceof PanelCallback) {
            callback = (PanelCallback) parent;
        }
        super.onViewStateRestored(savedInstanceState);
    }

    public void setCallback(PanelCallback callback) {
        this.callback = callback;
    }

    public void setListener(BaseFragment.PanelListener listener) {
        this.listener = listener;
    }

    public interface PanelListener {
        void pauseEffects();
        void resumeEffects();
        void stopEffects();
        void releaseEffects();
        void onEffectOrFilterBtnClick(int clickBtnType, boolean isShowContent);
        void onEffectsStateChanged();
        void onBarVisibilityChanged(boolean isVisible);
    }

    public interface PanelCallback {
        void updateFilterDataList(FilterParams[] filterShowDatas, int resetIndex);
        void onFaceLevelChanged(int level);
        void onFaceLevel0Changed(int level);
        void onFaceLevel1Changed(int level);
        void onFaceLevel2Changed(int level);
        void onFaceLevel3Changed(int level);
        void onFaceLevel4Changed(int level);
        void onFaceLevel5Changed(int level);
        void onFaceLevel6Changed(int level);
        void onLevelReset();
        void onFilterIdChanged(long filterId);
        void onEffectNameChanged(String effectName, String effectGroupName);
        void onEffectInfoSelected(EffectInfo info);

        boolean isFaceTipAllowed();
    }
}
