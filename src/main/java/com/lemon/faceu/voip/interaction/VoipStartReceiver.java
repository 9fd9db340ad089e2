/*
 * Handles a VoipStartEvent by showing a toast, opening a network dialog or starting the call.
 * Below Android JELLY_BEAN_MR2 it only shows an API-limit toast. Otherwise it reports the start
 * source and checks airplane mode and network state. For modes 1 and 2 it opens
 * VoipDialogActivity, with dialog type 0 for a settings prompt or type 1 when the network state is
 * 1; every other case calls VoipLogic.startVoip directly. onEvent returns true on every path,
 * including events with another id.
 */
package com.lemon.faceu.voip.interaction;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.lemon.faceu.activity.VoipDialogActivity;
import com.lemon.faceu.common.events.VoipStartEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.NetworkUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;

import java.util.HashMap;
import java.util.Map;

public class VoipStartReceiver extends EventListener {

    @Override
    public boolean onEvent(BaseEvent event) {
        VoipStartEvent e = null;
        // The id is checked before the cast, so other events leave e null and only reach the final
        // return.
        if ("VoipStartEvent".equals(event.getId())) {
            e = (VoipStartEvent) event;
        }

        if (e != null) {
            boolean isGreaterJellybeanMR2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
            if (!isGreaterJellybeanMR2) {
                Toast.makeText(AppContext.getInstance().getContext(), AppContext.getInstance().getContext().getString(R.string.str_video_api_limit), Toast.LENGTH_SHORT).show();
                return true;
            }
            reportStartSource(e.callType);


            String titleStr = AppContext.getInstance().getContext().getString(R.string.str_network_dialog_title);
            String contentText = "";
            String contentSecond = "";

            String subTitle = "";
            boolean needSetting = false;
            int networkState = NetworkUtils.getNetworkState(AppContext.getInstance().getContext());
            // Airplane mode alone prompts to turn it off. A network state of 0 or -1 then
            // overwrites these texts: with airplane mode also on, the first line asks for wifi,
            // the second for airplane mode.
            if (CommonUtils.isAirplaneModeOn()) {
                contentText = AppContext.getInstance().getContext().getString(R.string.str_airplane_mode_setting);
                subTitle = AppContext.getInstance().getContext().getString(R.string.str_stop_airplane_mode);
                needSetting = true;
            }
            if (networkState == 0 || networkState == -1) {
                if (CommonUtils.isAirplaneModeOn()) {
                    contentText = AppContext.getInstance().getContext().getString(R.string.str_wifi_network_setting);
                    contentSecond = AppContext.getInstance().getContext().getString(R.string.str_airplane_mode_setting);
                    subTitle = AppContext.getInstance().getContext().getString(R.string.str_stop_airplane_mode_or_open_wifi);
                    needSetting = true;
                } else {
                    contentText = AppContext.getInstance().getContext().getString(R.string.str_wifi_network_setting);
                    contentSecond = AppContext.getInstance().getContext().getString(R.string.str_mobile_network_setting);
                    subTitle = AppContext.getInstance().getContext().getString(R.string.str_use_network);
                    needSetting = true;
                }
            }

            // The prompt only appears for modes 1 and 2; other modes fall through to startVoip
            // even when settings are needed.
            if (needSetting && (e.mode == 1 || e.mode == 2)) {
                Intent intent = new Intent(AppContext.getInstance().getContext(), VoipDialogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("dialog_type", 0);
                bundle.putString("voip_dialog_title", titleStr);
                bundle.putString("voip_dialog_sub_title", subTitle);
                bundle.putString("voip_dialog_content", contentText);
                bundle.putString("voip_dialog_content_second", contentSecond);
                intent.putExtras(bundle);

                // NEW_TASK is required because the activity is started from an application
                // context, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getInstance().getContext().startActivity(intent);
            } else if (networkState == 1 && (e.mode == 1 || e.mode == 2)) {
                Intent intent = new Intent(AppContext.getInstance().getContext(), VoipDialogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("dialog_type", 1);
                // Type 1 carries the mode and member ids instead of texts.
                bundle.putInt("start_status", e.mode);
                bundle.putStringArrayList("voip_fuids", e.names);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppContext.getInstance().getContext().startActivity(intent);
            } else {
                // Reached for modes other than 1 and 2, or when no settings are needed and the
                // network state is not 1.
                VoipLogic.getInstance().startVoip(e.mode, e.caller, e.callee, e.names, true);
            }
        }
        return true;
    }

    /**
     * callType 0–3 map to contact list, session page, chat page and recall; any other value leaves
     * fromType empty and nothing is reported.
     */
    void reportStartSource(int type) {
        String fromType = "";
        if (type == 0) {
            fromType = "from_contact_list";
        } else if (type == 1) {
            fromType = "from_session_page";
        } else if (type == 2) {
            fromType = "from_chat_page";
        } else if (type == 3) {
            fromType = "from_recall";
        }

        if (!StringUtils.isEmpty(fromType)) {
            Map<String, String> attr = new HashMap<>();
            attr.put("fromType", fromType);
            StatisticsManager.getInstance().reportTo("voip_start_from", attr, 1, new ReportType[0]);
        }
    }

}
