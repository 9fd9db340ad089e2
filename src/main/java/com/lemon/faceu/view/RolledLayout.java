/*
 * Shows a number as a row of rolling digit views inside a container inflated from
 * score_rolled_layout. setNumbers clears the row and adds one RolledNumberView per digit, each
 * given a start and a target digit. attachEndListener then hooks rollEndCallback onto the digit
 * with the longest roll time, so the registered OnRollEndListener fires when the slowest digit
 * finishes. paintAlpha is kept so that digits created later get the same alpha as those already
 * shown. restart and attachEndListener work on digitViews, so setNumbers must have run first.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;

import java.util.Random;

public class RolledLayout extends RelativeLayout {
    RolledNumberView[] digitViews;
    LinearLayout rollContainer;
    Context mContext;
    int paintAlpha = 0;

    public interface OnRollEndListener {
        void onRollEnd();
    }
    OnRollEndListener animEndListener;
    /**
     * Forwards the end of the slowest digit's animation to the listener set by setAnimEndLsn, if
     * there is one.
     */
    RolledNumberView.RolledViewAnimEndListener rollEndCallback = new RolledNumberView.RolledViewAnimEndListener() {
        @Override
        public void onAnimEnd() {
            if(animEndListener != null) animEndListener.onRollEnd();
            Logger.d("RolledLayout", "rolled number end");
        }
    };
    public RolledLayout(Context context) {
        this(context, null);
    }
    public RolledLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public RolledLayout(Context context, AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.score_rolled_layout, this);
        rollContainer = (LinearLayout) findViewById(R.id.ll_score_rolled_layout);
    }

    /**
     * 从m到n中随机取k个不重复的数
     * @param m 范围下限
     * @param n 范围上限
     * @param k 取数个数
     * @return 结果数组，范围无效时为null
     */
    public static int[] randomSample(int m, int n, int k) {
        // Size of the inclusive range; the pool holds every value from m to n.
        int len = n - m + 1;

        if (n < m || k > len) return null;

        //初始化给定范围的待选数组
        int[] source = new int[len];
        for (int i = m; i < m + source.length; i++) {
            source[i - m] = i;
        }

        int[] result = new int[k];
        Random rd = new Random();
        int index = 0;
        // Each pick shrinks the live pool by one, so no value is returned twice; e.g. m=3, n=5:
        // pool [3,4,5], picking index 0 yields 3 and leaves [5,4] live.
        for (int i = 0; i < result.length; i++) {
            //待选数组0到(len-1)随机一个下标
            index = Math.abs(rd.nextInt() % len--);
            //将随机到的数放入结果集
            result[i] = source[index];
            //将待选数组中被随机到的数，用待选数组(len-1)下标对应的数替换
            source[index] = source[len];
        }
        return result;
    }

    public void setNumbers(int srcVal, int destVal, boolean randomPrefix) {
        rollContainer.removeAllViews();
        String numText = String.valueOf(destVal);
        // upFirst is true only when the value increases, and the same flag goes to every digit's
        // roll.
        boolean upFirst = srcVal - destVal < 0 ? true : false;
        int[] targetVals = new int[numText.length()];

        // Splits destVal into single digits; a character that does not parse, such as a minus
        // sign, becomes 0.
        for(int i = 0; i < targetVals.length; i++) {
            if(i != targetVals.length - 1)
                try {
                    targetVals[i] = Integer.valueOf(numText.substring(i, i + 1));
                } catch (Exception e) {
                    targetVals[i] = 0;
                }
            else
                try {
                    targetVals[i] = Integer.valueOf(numText.substring(i));
                } catch (Exception e) {
                    targetVals[i] = 0;
                }
        }

        if(randomPrefix) {
            int[] srcVals = new int[numText.length()];
            // With randomPrefix the start digits come from random offsets rather than from srcVal.
            // The offsets are distinct values from 7 minus the digit count up to 7, a range one
            // larger than the digit count, so randomSample never returns null here. E.g. 42 draws
            // two of 5..7, say 7 and 5, giving start digits 7 and 7.
            int fakeDigitsLen = 7 - numText.length();
            // For more than seven digits the targets themselves serve as offsets, so every start
            // digit becomes 0.
            int[] fakeDigits = fakeDigitsLen < 0 ? targetVals: randomSample(fakeDigitsLen, 7, numText.length());
            for(int i = 0; i < srcVals.length; i++) {
                if(fakeDigits != null) {
                    srcVals[i] = (targetVals[i] - fakeDigits[i] + 10) % 10;
                } else {
                    srcVals[i] = 0;//redundant
                }
            }

            digitViews = new RolledNumberView[numText.length()];

            for (int i = 0; i < targetVals.length; i++) {
                digitViews[i] = new RolledNumberView(mContext);
                digitViews[i].setPaintAlpha(paintAlpha);
                // Only the leading digit of a multi-digit number gets setUpFirst(true).
                if(i == 0 && targetVals.length != 1) {
                    digitViews[i].setUpFirst(true);
                } else {
                    digitViews[i].setUpFirst(false);
                }
                digitViews[i].roll(srcVals[i], targetVals[i], upFirst);
                rollContainer.addView(digitViews[i]);
            }
        } else {
            String srcText = String.valueOf(srcVal);
            int[] srcVals = new int[srcText.length()];
            for(int i = 0; i < srcVals.length; i++) {
                if(i != srcVals.length - 1)
                    srcVals[i] = Integer.valueOf(srcText.substring(i, i + 1));
                else
                    srcVals[i] = Integer.valueOf(srcText.substring(i));
            }

            // Digits are right-aligned: the longer number sets the digit count, and its extra
            // leading digits roll from or to 0; e.g. 95 to 1203 rolls 1 and 2 from 0, 0 from 9 and
            // 3 from 5.
            if(destVal >= srcVal) {
                digitViews = new RolledNumberView[numText.length()];
                int dupOffset = targetVals.length - srcVals.length;
                for (int i = 0; i < targetVals.length; i++) {
                    digitViews[i] = new RolledNumberView(mContext);
                    digitViews[i].setPaintAlpha(paintAlpha);
                    if(i == 0 && targetVals.length != 1) {
                        digitViews[i].setUpFirst(true);
                    } else {
                        digitViews[i].setUpFirst(false);
                    }
                    if(i < dupOffset)
                        digitViews[i].roll(0, targetVals[i], upFirst);
                    else
                        digitViews[i].roll(srcVals[i - dupOffset], targetVals[i], upFirst);
                    rollContainer.addView(digitViews[i]);
                }
            } else {
                digitViews = new RolledNumberView[srcText.length()];
                int dupOffset = srcVals.length - targetVals.length;
                for (int i = 0; i < srcVals.length; i++) {
                    digitViews[i] = new RolledNumberView(mContext);
                    digitViews[i].setPaintAlpha(paintAlpha);
                    if(i == 0 && srcVals.length != 1) {
                        digitViews[i].setUpFirst(true);
                    } else {
                        digitViews[i].setUpFirst(false);
                    }
                    if(i < dupOffset)
                        digitViews[i].roll(srcVals[i], 0, upFirst);
                    else
                        digitViews[i].roll(srcVals[i], targetVals[i - dupOffset], upFirst);
                    rollContainer.addView(digitViews[i]);
                }
            }
        }

        attachEndListener();
    }

    public void restart() {
        // Works on the digits built by the last setNumbers call.
        for (RolledNumberView numView : digitViews) {
            numView.reset();
            numView.startAnim();
        }
    }
    public void setPaintAlpha(int alpha) {
        // Stored first so digits created by a later setNumbers pick it up; the null check covers
        // calls made before any numbers are set.
        paintAlpha = alpha;
        if(digitViews == null) return;
        for (RolledNumberView numView : digitViews) {
            if(numView != null)
                numView.setPaintAlpha(alpha);
        }
    }
    // Attach the end callback to the digit that rolls the longest
    void attachEndListener() {
        int[] times = new int[digitViews.length];
        for(int i = 0; i < times.length; i++) {
            times[i] = digitViews[i].getRolledTime();
        }
        // The strict comparison keeps the earliest digit on ties; digitViews has at least one
        // entry because the number text is never empty.
        int tMaxTime = times[0];
        int targetIndex = 0;
        for(int i = 0; i < times.length; i++) {
            if(tMaxTime < times[i]) targetIndex = i;
            if(tMaxTime < times[i]) tMaxTime = times[i];
        }

        digitViews[targetIndex].setRolledViewAnimEndLsn(rollEndCallback);
    }

    public void setAnimEndLsn(OnRollEndListener listener) {
        animEndListener = listener;
    }
}
