/*
 * Works out which sex the user wants to meet, then reads or clears the matching like counters on
 * the account. getTargetSex takes the stored preference under settings key 87 and, when that is 0
 * or unreadable, derives it from the user's own sex. add and resetCounters both switch on that
 * result: 1 selects the male counter, 2 the female one and 3 both.
 */
package com.lemon.faceu.stranger.helper;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

public class StrangerHelper {
    public static String TAG = "StrangerHelper";

    /**
     * Returns the like count for the target; for example, target 3 with 4 male and 3 female likes
     * gives 7. Any target outside the cases gives 0.
     */
    public static int add() {
        int likeCount = 0;

        switch (getTargetSex()) {
            case 0:
                if (AppContext.getInstance().getAccount().getSex() == 1){
                    likeCount = AppContext.getInstance().getAccount().getFemaleLikeCount();
                } else if (AppContext.getInstance().getAccount().getSex() == 2) {
                    likeCount = AppContext.getInstance().getAccount().getMaleLikeCount();
                }

            break;
            case 1:
                likeCount = AppContext.getInstance().getAccount().getMaleLikeCount();
            break;
            case 2:
                likeCount = AppContext.getInstance().getAccount().getFemaleLikeCount();
            break;
            case 3:
                likeCount = AppContext.getInstance().getAccount().getMaleLikeCount() + AppContext.getInstance().getAccount().getFemaleLikeCount();
                break;
            default:
                break;
        }

        return likeCount;
    }

    public static int getTargetSex() {
        int targetSex = 0;
        try {
            // A failed read is logged and leaves 0, which triggers the fallback below.
            targetSex = AppContext.getInstance().getAccount().getSettings().getInt(87, 0);
        } catch (Exception e) {
            Logger.e(TAG, "get target sex from cache failed!");
        }
        // Own sex 1 gives target 2, own sex 2 gives target 1, and any other own sex gives 3.
        if (targetSex == 0) {
            if (AppContext.getInstance().getAccount().getSex() == 1) {
                targetSex = 2;
            } else if (AppContext.getInstance().getAccount().getSex() == 2) {
                targetSex = 1;
            } else {
                targetSex = 3;
            }
        }

        return targetSex;
    }

    public static void resetCounters() {
        // Zeroes only the counters that add would read for the same target.
        switch (getTargetSex()) {
            case 1:
                AppContext.getInstance().getAccount().setMaleLikeCount(0);
                break;
            case 2:
                AppContext.getInstance().getAccount().setFemaleLikeCount(0);
                break;
            case 3:
                AppContext.getInstance().getAccount().setMaleLikeCount(0);
                AppContext.getInstance().getAccount().setFemaleLikeCount(0);
                break;
            default:
                break;
        }
    }
}
