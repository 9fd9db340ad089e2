/*
 * A horizontal panel for tuning the sub-levels of one face-shape effect. The adapter lists the
 * sub-items, and the DecorateFaceBar and TextView passed to bindFace show and change the selected
 * item's level. Each level change updates the EffectDataItem in memory, restarts a two-second
 * delayed save through the handler and notifies the FaceAdjustChangeListener. Back and reset save
 * at once. The same handler fades the level hint to half opacity two seconds after the last
 * interaction. bindFace must run before any selection, level change or reset, because those paths
 * use faceData, faceBar and levelText without null checks.
 */
package com.lemon.faceu.filter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemon.faceu.common.device.DevicePerformance;
import com.lemon.faceu.common.effect.EffectDataManager;
import com.lemon.faceu.common.events.HideSettingContentEvent;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.uimodule.view.DecorateFaceBar;
import com.lemon.faceu.uimodule.view.EffectsButton;
import com.lemon.faceu.uimodule.widget.ConfirmTitleDialog;
import com.lemon.faceuoversea.R;

import java.util.HashMap;
import java.util.Map;

public class FaceAdjustFilterLinearLayout extends LinearLayout {

    public static final int itemSpacing = CommonUtils.dpToPx(2);

    /**
     * Fits five and a half items across the screen minus two spacings. For example, with 1080 px
     * and a 6 px spacing: (1080 - 12) / 5.5 = 194 px.
     */
    private int itemWidth = (int) ((CommonUtils.getScreenWidth() - itemSpacing * 2) / 5.5f);

    View contentView;
    Context mContext;

    private EffectsButton backButton;
    private EffectsButton resetButton;
    private RecyclerView recyclerView = null;
    private FilterAdjustAdapter adapter = null;
    private EffectDataManager.EffectDataItem faceData = null;

    private long faceId;

    private DecorateFaceBar faceBar = null;
    private TextView levelText;

    private ConfirmTitleDialog resetDialog;

    private FaceAdjustChangeListener changeListener = null;

    /**
     * On Mali-T4 GPUs the width is divided by the adapter's compact count using integer division,
     * so a whole number of items fits. Other devices keep the 5.5 split.
     */
    private void computeItemWidth() {
        if (DevicePerformance.isMaliT4Gpu()) {
            itemWidth = (CommonUtils.getScreenWidth() - itemSpacing * 2) / FilterAdjustAdapter.getCompactCount();
        } else {
            itemWidth = (int) ((CommonUtils.getScreenWidth() - itemSpacing * 2) / 5.5f);
        }
    }

    public FaceAdjustFilterLinearLayout(Context context) {
        this(context, null);
    }

    public FaceAdjustFilterLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceAdjustFilterLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mContext = context;
        computeItemWidth();

        contentView = LayoutInflater.from(context).inflate(R.layout.sub_face_adjust_layout, this);
        backButton = (EffectsButton) contentView.findViewById(R.id.btn_face_adjust_back);
        resetButton = (EffectsButton) contentView.findViewById(R.id.btn_face_adjust_reset);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_face_adjust_items_list);
        // The adapter takes itemWidth here, so computeItemWidth must run before this line.
        adapter = new FilterAdjustAdapter(mContext, itemWidth, null);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        backButton.setOnClickEffectButtonListener(backButtonListener);
        resetButton.setOnClickEffectButtonListener(resetButtonListener);

        adapter.setOnItemSelectedListener(adapterListener);
        adapter.notifyDataSetChanged();
    }

    /**
     * Moves the bar to the newly selected item's level and updates the label and the default
     * marker. It also restarts the fade timer.
     */
    private FilterAdjustAdapter.OnItemSelectedListener adapterListener = new FilterAdjustAdapter.OnItemSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            faceBar.setFaceModelLevel(faceData.getLevel(position));
            levelText.setText(adapter.getSelectedName() + " " + faceData.getLevel(adapter.getSelectedResId()) + "%");
            faceBar.setDeafaultValue(EffectDataManager.getDefaultLevel(position));

            showLevelHint();
        }
    };

    /**
     * Saves at once, which also cancels any pending delayed save, before the listener is told.
     */
    private EffectsButton.EffectsButtonListener backButtonListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            EventPool.getInstance().publish(new HideSettingContentEvent());
            saveFaceData();
            if (changeListener != null) {
                changeListener.onBackClicked();
            }
        }
    };

    private EffectsButton.EffectsButtonListener resetButtonListener = new EffectsButton.EffectsButtonListener() {
        @Override
        public void onEffectFinished() {
            EventPool.getInstance().publish(new HideSettingContentEvent());
            showResetDialog();
        }
    };

    /**
     * The level goes into faceData right away, but saving is deferred. Each change replaces the
     * pending save, so a drag across many values saves once, two seconds after the last change.
     */
    private DecorateFaceBar.OnDecorateLevelListener faceBarListener = new DecorateFaceBar.OnDecorateLevelListener() {
        @Override
        public void onLevelChanged(int level) {
            levelText.setText(adapter.getSelectedName() + " " + level + "%");
            showLevelHint();

            faceData.setLevel(adapter.getSelectedResId(), level);
            scheduleSave(faceId, faceData);

            if (changeListener != null) {
                changeListener.onLevelChanged(faceId, adapter.getSelectedResId(), level);
            }
        }

        @Override
        public void onLevelChangeEnd(int level) {
            showLevelHint();
        }
    };

    /**
     * A pending delayed save is flushed first because saveFaceData reads the faceId and faceData
     * fields, which are replaced below.
     */
    public void bindFace(long faceId, DecorateFaceBar faceBar, TextView levelText) {
        if (handler.hasMessages(2)) {
            saveFaceData();
        }
        this.faceId = faceId;
        this.faceBar = faceBar;
        this.levelText = levelText;
        faceData = EffectDataManager.getEffectData(faceId);

        // Shows the level of the item already selected in the adapter, so the selection carries
        // over when switching faces.
        faceBar.setFaceModelLevel(faceData.getLevel(adapter.getSelectedResId()));
        levelText.setText(adapter.getSelectedName() + " " + faceData.getLevel(adapter.getSelectedResId()) + "%");
        faceBar.setOnLevelChangeListener(faceBarListener);

        showLevelHint();
        recyclerView.scrollToPosition(adapter.getSelectedPosition());
    }

    /**
     * Any earlier dialog is cancelled so only one reset dialog is shown at a time.
     */
    private void showResetDialog() {
        if (resetDialog != null) {
            resetDialog.cancel();
        }

        resetDialog = new ConfirmTitleDialog(mContext);
        resetDialog.setTitle(mContext.getString(R.string.str_conform_face_adjust_reset_title));
        resetDialog.setContent(mContext.getString(R.string.str_conform_face_adjust_content));
        resetDialog.setCancelListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetDialog.cancel();
            }
        });

        resetDialog.setConfirmListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports the restore with the face id under "shape", then clears the selection
                // and levels. It saves at once, refreshes the bar and label, and notifies the
                // listener.
                Map<String, String> map = new HashMap<>(1);
                map.put("shape", "" + faceId);
                StatisticsManager.peekInstance().reportTo("click_special_effect_shape_restore", map, new ReportType[]{ReportType.FACEU, ReportType.TOUTIAO});
                resetDialog.cancel();
                // The selection is reset before the bar and label read the selected id, so they
                // show the reset item's level.
                adapter.resetSelection();
                faceData.reset();
                saveFaceData();
                faceBar.setFaceModelLevel(faceData.getLevel(adapter.getSelectedResId()));
                levelText.setText(adapter.getSelectedName() + " " + faceData.getLevel(adapter.getSelectedResId()) + "%");

                adapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(adapter.getSelectedPosition());

                if (changeListener != null) {
                    changeListener.onReset(faceId);
                }
            }
        });

        resetDialog.setCanceledOnTouchOutside(false);
        resetDialog.show();
    }

    public void dismissResetDialog() {
        if (resetDialog != null && resetDialog.isShowing()) {
            resetDialog.cancel();
        }
    }


    /**
     * Restores full opacity and restarts the two-second fade. Removing message 1 first means
     * repeated calls keep pushing the fade back.
     */
    private void showLevelHint() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 2000);
        levelText.setAlpha(1);
        faceBar.setAlpha(1);
    }

    /**
     * Guarded because it runs from the handler and the views may not be bound yet.
     */
    private void fadeLevelHint () {
        if (levelText != null && faceBar != null) {
            levelText.setAlpha(0.5f);
            faceBar.setAlpha(0.5f);
        }
    }

    /**
     * The message carries the id and item as they are now, instead of reading the fields when it
     * fires.
     */
    private void scheduleSave(long id, EffectDataManager.EffectDataItem item) {
        handler.removeMessages(2);
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.obj = new PendingSave(id, item);
        handler.sendMessageDelayed(msg, 2000);
    }

    /**
     * Cancels the pending delayed save, because this immediate save covers it.
     */
    public void saveFaceData() {
        handler.removeMessages(2);
        EffectDataManager.saveEffectData(faceId, faceData);
    }


    /**
     * Message 1 fades the hint and message 2 runs a delayed save. The no-argument Handler uses the
     * looper of the thread that constructs the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                fadeLevelHint();
            } else if (msg.what == 2) {
                PendingSave pendingSave = (PendingSave) msg.obj;
                EffectDataManager.saveEffectData(pendingSave.faceId, pendingSave.data);
            }
        }
    };

    /**
     * Holds the face id and data for one delayed save.
     */
    static class PendingSave {
        long faceId;
        EffectDataManager.EffectDataItem data;

        PendingSave(long id, EffectDataManager.EffectDataItem in) {
            faceId = id;
            data = in;
        }
    }

    public interface FaceAdjustChangeListener {
        /**
         * Receives the face id, the selected item's resource id and the new level.
         */
        void onLevelChanged(long poseId, int subPose, int level);
        void onBackClicked();
        void onReset(long postId);
    }

    public void setOnFaceAdjustChangeListerner(FaceAdjustChangeListener listerner) {
        this.changeListener = listerner;
    }

    /**
     * Redraws the item list and keeps faceData and the selection unchanged.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();;
        }
    }


    /**
     * Returns the live object that level changes modify, or null before bindFace.
     */
    public EffectDataManager.EffectDataItem getCurItemData() {
        return faceData;
    }
}
