/*
 * Destinations that StatisticsManager.channelFor maps to UmChannel, FaceuChannel and
 * ToutiaoChannel.
 */
package com.lemon.faceu.statistics2;

public enum ReportType {
    UM,
    FACEU,
    TOUTIAO
}
