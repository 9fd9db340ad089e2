/*
 * Shows a horizontal picker of three capture modes (long video, shot, motion emoji) in a
 * RecyclerView padded by empty spacers at both ends. Label taps, lifting the finger and the list
 * going idle all lead to scrollToType, which smooth-scrolls the chosen label to the centre and
 * reports a changed mode through OnCameraTypeListener. Adapter positions 1, 2 and 3 map to mode
 * numbers 2, 0 and 1, and setCurrentType maps the other way. setLightTheme swaps the indicator dot
 * and label colours, and setTouchAble blocks both touch scrolling and mode changes.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class CameraTypeView extends RelativeLayout {
    /**
     * Receives the new mode number (0 shot, 1 motion emoji, 2 long video) after scrollToType
     * settles on a different label.
     */
    public interface OnCameraTypeListener{
        void onTypeChanged(int type);
    }

    RecyclerView recyclerView;
    CameraTypeAdapter typeAdapter;
    Context mContext;
    OnCameraTypeListener chooseTypeListener;

    LinearLayout.LayoutParams itemLayoutParams;
    LinearLayout.LayoutParams emptyLayoutParams;

    /**
     * Main-thread handler used to defer snapping out of touch and scroll callbacks.
     */
    Handler mainHandler;
    /**
     * Text shadow for labels: the dark one in the light theme, the transparent one otherwise.
     */
    int shadowColorDark;
    int shadowColorLight;

    ImageView tipImage;

    TextView selectedTextView;

    /**
     * Width of every label; scroll offsets of 0, 1 and 2 item widths centre positions 1, 2 and 3.
     */
    static final int itemWidth = CommonUtils.dpToPx(70);
    int currentType = 0; //0 拍摄  1 表情 2 长视频
    boolean isLightTheme = true;
    /**
     * Adapter position of the chosen label, starting at 2 (shot) to match currentType 0;
     * scrollToType changes it at once, before the scroll runs.
     */
    int selectedType = 2;

    int shotTextColor;
    int longVideoTextColor;
    int motionEmojiTextColor;


    /**
     * When false, touches are swallowed and scrollToType returns at once, so setCurrentType has no
     * effect either.
     */
    boolean touchEnabled = true;

    public CameraTypeView(Context context) {
        super(context);
        init(context);
    }

    public CameraTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setChooseCameraTypeLsn(OnCameraTypeListener lsn) {
        chooseTypeListener = lsn;
    }

    void init(Context context) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.layout_camera_type, this);

        shadowColorDark = ContextCompat.getColor(mContext, R.color.black_forty_percent);
        shadowColorLight = ContextCompat.getColor(mContext, R.color.transparent);

        recyclerView = (RecyclerView) findViewById(R.id.rv_layout_camera_type);
        tipImage = (ImageView) findViewById(R.id.iv_layout_camera_type_tip);
        mainHandler = new Handler(Looper.getMainLooper());

        typeAdapter = new CameraTypeAdapter(mContext);
        LinearLayoutManager manager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(typeAdapter);

        recyclerView.setOnTouchListener(scrollTouchListener);
        recyclerView.addOnScrollListener(scrollListener);
        itemLayoutParams = new LinearLayout.LayoutParams(itemWidth, LayoutParams.MATCH_PARENT);
        itemLayoutParams.topMargin = CommonUtils.dpToPx(14);

        // Each end spacer is half the screen width less one item, so in a screen-wide list the
        // first and last labels can still reach the centre. On a 360dp screen the spacers are
        // 145dp, and position 1 is centred at scroll offset 0.
        emptyLayoutParams = new LinearLayout.LayoutParams((CommonUtils.getScreenWidth() - itemWidth) / 2, LayoutParams.MATCH_PARENT);
        // Places the shot label one spacer width from the left edge, centring it without animation
        // before any input.
        manager.scrollToPositionWithOffset(selectedType, (CommonUtils.getScreenWidth() - itemWidth) / 2);
    }

    // type is the adapter position: 1 long video, 2 shot, 3 motion emoji
    void scrollToType(final int type) {
        if (!touchEnabled) {
            return;
        }

        selectedType = type;
        // Posted to the main looper, so the scroll starts after the current touch or scroll
        // callback returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Scrolls by the difference between the offset that centres the label and the
                // current offset; type 3 from an offset of 40dp targets 140dp and scrolls 100dp.
                int targetOffset = (type - 1) * itemWidth;
                int currentOffset = recyclerView.computeHorizontalScrollOffset();
                recyclerView.smoothScrollBy(targetOffset - currentOffset, 0);

                // Converts the adapter position to the mode number: 2 to 0 (shot), 1 to 2 (long
                // video), and 3 or anything else to 1 (motion emoji).
                int newType = 0;
                if (type == 2) {
                    newType = 0;
                } else if (type == 1) {
                    newType = 2;
                } else if (type == 3) {
                    newType = 1;
                } else {
                    newType = 1;
                }
                // Reports only a real change; currentType is updated only when a listener is
                // registered, so without one the next call compares against the old mode.
                if (currentType != newType) {
                    if (chooseTypeListener != null) {
                        currentType = newType;
                        chooseTypeListener.onTypeChanged(currentType);
                    }
                }
            }
        });

    }

    /**
     * Snaps to the nearest label when the finger lifts. Returning true while disabled consumes the
     * event so the list cannot be dragged; returning false otherwise leaves scrolling to the
     * RecyclerView.
     */
    OnTouchListener scrollTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!touchEnabled) {
                return true;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Thresholds sit halfway between label offsets: up to 35dp picks position 1,
                    // up to 105dp position 2 and up to 175dp position 3; beyond that nothing is
                    // posted.
                    if (recyclerView.computeHorizontalScrollOffset() <= itemWidth / 2) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollToType(1);
                            }
                        });

                    } else if (recyclerView.computeHorizontalScrollOffset() <= itemWidth + itemWidth / 2) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollToType(2);
                            }
                        });

                    } else if (recyclerView.computeHorizontalScrollOffset() <= itemWidth * 2 + itemWidth / 2) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollToType(3);
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Snaps again once scrolling stops, which covers flings that go on after the finger lifts. The
     * smooth scroll from scrollToType also ends here and then snaps to the same label with a
     * zero-length scroll and no listener call.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 0 is RecyclerView.SCROLL_STATE_IDLE.
            if (newState == 0) {
                if (CameraTypeView.this.recyclerView.computeHorizontalScrollOffset() <= itemWidth / 2) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToType(1);
                        }
                    });

                } else if (CameraTypeView.this.recyclerView.computeHorizontalScrollOffset() <= itemWidth + itemWidth / 2) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToType(2);
                        }
                    });

                } else if (CameraTypeView.this.recyclerView.computeHorizontalScrollOffset() <= itemWidth * 2 + itemWidth / 2) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToType(3);
                        }
                    });
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

        }
    };

    public void setLightTheme(boolean isLight) {
        isLightTheme = isLight;

        // The local flag is the inverse of the theme. In the light theme the dot is 11dp with a
        // 3dp bottom margin and ic_camera_type_point; in the dark theme it is 6dp with a 6dp
        // margin and camera_type_point.
        boolean isLightTheme = !this.isLightTheme;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tipImage.getLayoutParams();
        lp.width = isLightTheme ? CommonUtils.dpToPx(6) : CommonUtils.dpToPx(11);
        lp.height = isLightTheme ? CommonUtils.dpToPx(6) : CommonUtils.dpToPx(11);
        lp.bottomMargin = isLightTheme ? CommonUtils.dpToPx(6) : CommonUtils.dpToPx(3);
        tipImage.setLayoutParams(lp);
        tipImage.setBackgroundResource(isLightTheme ? R.drawable.camera_type_point : R.drawable.ic_camera_type_point);


        // The current mode's label gets full white or black, and the other two get 80% white or
        // 50% black; these colours are recomputed only in this method.
        if (currentType == 0) {
            shotTextColor = ContextCompat.getColor(mContext, this.isLightTheme ? R.color.white : R.color.black);
            motionEmojiTextColor = ContextCompat.getColor(mContext, this.isLightTheme ? R.color.white_eighty_percent : R.color.black_fifty_percent);
            longVideoTextColor = ContextCompat.getColor(mContext, this.isLightTheme ? R.color.white_eighty_percent : R.color.black_fifty_percent);
        }
        else if (currentType == 1) {
            shotTextColor = ContextCompat.getColor(mContext, this.isLightTheme ? R.color.white_eighty_percent : R.color.black_fifty_percent);
            motionEmojiTextColor = ContextCompat.getColor(mContext, this.isLightTheme ? R.color.white : R.color.black);
            longVideoTextColor = ContextCompat.getColor(mContext, this.isLightTheme ? R.color.white_eighty_percent : R.color.black_fifty_percent);
        }
        else if (currentType == 2) {
            shotTextColor = ContextCompat.getColor(mContext, this.isLightTheme ? R.color.white_eighty_percent : R.color.black_fifty_percent);
            motionEmojiTextColor = ContextCompat.getColor(mContext, this.isLightTheme ? R.color.white_eighty_percent : R.color.black_fifty_percent);
            longVideoTextColor = ContextCompat.getColor(mContext, this.isLightTheme ? R.color.white : R.color.black);
        }

        if (typeAdapter != null) {
            // Rebinding applies the new colours and text shadow to every visible label.
            typeAdapter.notifyDataSetChanged();
        }
    }

    public void setTouchAble(boolean touchAble) {
        touchEnabled = touchAble;
    }

    /**
     * Takes a mode number and scrolls to its label: 2 to position 1, 0 to position 2 and 1 to
     * position 3; other numbers are ignored.
     */
    public void setCurrentType(int type) {
        if (type == currentType) {
            return;
        }

        if (type == 2) {
            scrollToType(1);
        } else if (type == 0) {
            scrollToType(2);
        } else if (type == 1) {
            scrollToType(3);
        }
    }

    /**
     * Serves five items: spacers at positions 0 and 4 around the three labels.
     */
    class CameraTypeAdapter extends RecyclerView.Adapter {
        Context context;

        public CameraTypeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder is a bare TextView; text, colour, width and click handling are set per
            // position in onBindViewHolder, so recycled views are fully reconfigured.
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setLines(1);
            view.setEllipsize(TextUtils.TruncateAt.END);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            view.setTextColor(ContextCompat.getColor(context, R.color.white));
            view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            return new TypeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // All labels share one LayoutParams instance of item width. Positions 0 and 4 fall to
            // the last branch, which blanks the text, clears any click listener left on a recycled
            // holder and applies the spacer width.
            if (position == 2) {
                ((TypeViewHolder) holder).label.setText(R.string.str_shot);
                ((TypeViewHolder) holder).label.setTextColor(shotTextColor);
                ((TypeViewHolder) holder).label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTraceEngine.onClickEventEnter(v, this);
                        // Clicking the label that is already selected does nothing.
                        if (selectedType != 2) {
                            scrollToType(2);
                        }
                        NBSEventTraceEngine.onClickEventExit();
                    }
                });
                ((TypeViewHolder) holder).label.setLayoutParams(itemLayoutParams);
            } else if (position == 1) {
                ((TypeViewHolder) holder).label.setText(R.string.str_long_video);
                ((TypeViewHolder) holder).label.setTextColor(longVideoTextColor);
                ((TypeViewHolder) holder).label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTraceEngine.onClickEventEnter(v, this);
                        if (selectedType != 1) {
                            scrollToType(1);
                        }
                        NBSEventTraceEngine.onClickEventExit();
                    }
                });
                ((TypeViewHolder) holder).label.setLayoutParams(itemLayoutParams);
                selectedTextView = ((TypeViewHolder) holder).label;
            }  else if (position == 3) {
                ((TypeViewHolder) holder).label.setText(R.string.str_motion_emoji);
                ((TypeViewHolder) holder).label.setTextColor(motionEmojiTextColor);
                ((TypeViewHolder) holder).label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTraceEngine.onClickEventEnter(v, this);
                        if (selectedType != 3) {
                            scrollToType(3);
                        }
                        NBSEventTraceEngine.onClickEventExit();
                    }
                });
                ((TypeViewHolder) holder).label.setLayoutParams(itemLayoutParams);
                selectedTextView = ((TypeViewHolder) holder).label;
            } else {
                ((TypeViewHolder) holder).label.setText("");
                ((TypeViewHolder) holder).label.setOnClickListener(null);
                ((TypeViewHolder) holder).label.setLayoutParams(emptyLayoutParams);
            }
            ((TypeViewHolder) holder).label.setShadowLayer(CommonUtils.dpToPx(5), 0.0f, 0.0f, isLightTheme ? shadowColorDark : shadowColorLight);
        }

        @Override
        public int getItemCount() {
            // Two spacers plus three labels.
            return 5;
        }

        class TypeViewHolder extends RecyclerView.ViewHolder{
            TextView label;
            public TypeViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView;
            }
        }
    }
}
