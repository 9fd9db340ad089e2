/*
 * Final event carrying an output path and long start and end times; construction sets only the id,
 * so the times stay 0 until assigned.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.d.BaseEvent;

public final class FFmpegEncodeCompletedEvent extends BaseEvent {

    public String outputPath;

    public long startTime;
    public long endTime;

    public FFmpegEncodeCompletedEvent() {
        this.id = "FFmpegEncodeCompletedEvent";
    }
}
