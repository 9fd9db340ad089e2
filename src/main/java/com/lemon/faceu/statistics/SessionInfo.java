/*
 * Holds the activity trail of one statistics session. Each ActivityRecord pairs an activity class
 * name with a resume time, which FaceuStatistics later overwrites with seconds.
 */
package com.lemon.faceu.statistics;

import java.io.Serializable;
import java.util.LinkedList;

public class SessionInfo {

    public LinkedList<ActivityRecord> activities;
    public String sessionId;
    public long duration;
    public String datetime;

    public SessionInfo(LinkedList<ActivityRecord> activities) {
        this.activities = activities;
    }

    public static class ActivityRecord implements Serializable{

        public String activityName;
        public long timestamp;

    }

}
