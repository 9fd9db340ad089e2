/*
 * Builds the argument Bundle for a ConfirmFragment. Each setter writes one value under a fixed
 * key. The object itself is the FragmentRequest, pairing the fragment class with that Bundle.
 */
package com.lemon.faceu.uimodule.prompt;

import android.os.Bundle;
import android.text.Html;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.widget.ConfirmFragment;

public class AlertDialogParams implements FragmentRequest {
    Bundle params = new Bundle();

    public void setTitle(String title) {
        params.putString("prompfragment:title", title);
    }

    /**
     * The three parts are wrapped in font tags coloured #000000, #32dac3 and #000000, then parsed
     * into styled text, so only the middle part stands out. For example, ("Was ", "9", " now")
     * yields one text with three coloured runs.
     */
    public void setColoredContent(CharSequence oldContent, CharSequence price, CharSequence nowcontent){
        String content1 = "<font color=\"#000000\">" + oldContent + "</font>";
        String content2 = "<font color=\"#32dac3\">" + price + "</font>";
        String content3 = "<font color=\"#000000\">" + nowcontent + "</font>";

        params.putCharSequence("promptfragment:content", Html.fromHtml(content1 + content2 + content3));
    }

    public void setContent(CharSequence content) {
        params.putCharSequence("promptfragment:content", content);
    }

    public void setNegativeButton(String label, Boolean bold, int color) {
        params.putString("promptfragment:negative", label);
        params.putBoolean("promptfragment:cancel_bold", bold);
        params.putInt("promtfragment:cancel_color", color);
    }

    public void setNeedAnimation(boolean needAnimation) {
        params.putBoolean("promptfragment:needanim", needAnimation);
    }

    public void setHeightSelfAdaption(boolean heightSelfAdaption) {
        params.putBoolean("heightSelfAdption", heightSelfAdaption);
    }

    /**
     * Uses the app text colour and a non-bold label. The colour is read through the application
     * context, not an activity.
     */
    public void setNegativeText(String label) {
        setNegativeButton(label, false, AppContext.getInstance().getContext().getResources().getColor(R2.ColorResources.app_text));
    }

    public void setCancelable(boolean cancelable) {
        params.putBoolean("promptfragment:cancelable", cancelable);
    }

    public void setPositiveText(String label) {
        params.putString("promptfragment:positive", label);
    }

    /**
     * Returns this same instance, and getParams hands out the live Bundle. So setter calls made
     * later still change what the request carries.
     */
    public FragmentRequest toProvider() {
        return this;
    }

    @Override
    public Class<? extends FuFragment> getFragmentClass() {
        return ConfirmFragment.class;
    }

    @Override
    public Bundle getParams() {
        return params;
    }
}
