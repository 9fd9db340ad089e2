/*
 * Turns the fixed Chinese labels of built-in filters, beauty panels and music categories into
 * strings from the app's localized resources. Both methods share one shape: an exact-match switch
 * on the label picks a string resource id, -1 stands for no match, and only a match reaches
 * Context.getString. Labels outside the table are logged as a warning and returned unchanged, so
 * callers can pass any text and still get something to display.
 */
package com.lemon.faceu.filter;

import android.content.Context;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;

public class FilterTextUtil {
    /**
     * Returns the localized filter or panel name, or srcName itself when context is null or the
     * label is not in the table.
     */
    public static String translateFilterName(Context context, String srcName) {
        // With no context no resource can be read, so the label passes through untranslated and
        // without a log entry.
        if (context == null) {
            return srcName;
        }
        // Stays -1 unless a case below matches; the check after the switch relies on that.
        int matchId = -1;
        String localName = srcName;
        // Matching uses String.equals, so a label with extra spaces or any other difference falls
        // to default. srcName must be non-null here, since a switch on a null String throws
        // NullPointerException.
        switch (srcName) {
            case "美型":
                matchId = R.string.str_local_beautify;
                break;
            case "滤镜":
                matchId = R.string.str_local_filter;
                break;
            case "美颜":
                matchId = R.string.str_local_skin;
                break;
            case "原图":
                matchId = R.string.str_local_original;
                break;
            case "慕斯":
                matchId = R.string.str_local_mousse;
                break;
            case "初恋":
                matchId = R.string.str_local_love;
                break;
            case "氧气":
                matchId = R.string.str_local_oxygen;
                break;
            case "桔梗":
                matchId = R.string.str_local_flower;
                break;
            case "假日":
                matchId = R.string.str_local_holiday;
                break;
            case "甜美":
                matchId = R.string.str_local_sweet;
                break;
            case "元气":
                matchId = R.string.str_local_vitality;
                break;
            case "小森林":
                matchId = R.string.str_local_forest;
                break;
            case "新鲜":
                matchId = R.string.str_local_flavor;
                break;
            case "美味":
                matchId = R.string.str_local_yummy;
                break;
            case "冰淇淋":
                matchId = R.string.str_local_cream;
                break;
            case "马卡龙":
                matchId = R.string.str_local_macaron;
                break;
            case "清晰":
                matchId = R.string.str_local_clean;
                break;
            case "少女":
                matchId = R.string.str_local_sweety;
                break;
            case "自然":
                matchId = R.string.str_local_nature;
                break;
            case "红润":
                matchId = R.string.str_local_blossom;
                break;
            case "暖橘":
                matchId = R.string.str_local_sunset;
                break;
            case "浅草":
                matchId = R.string.str_local_grass;
                break;
            case "洛丽塔":
                matchId = R.string.str_local_lolita;
                break;
            case "香薰":
                matchId = R.string.str_local_kisskiss;
                break;
            case "泡沫":
                matchId = R.string.str_local_pink;
                break;
            case "微光":
                matchId = R.string.str_local_glossy;
                break;
            case "动人":
                matchId = R.string.str_local_vivid;
                break;
            case "物语":
                matchId = R.string.str_local_fresh;
                break;
            case "珊瑚":
                matchId = R.string.str_local_coral;
                break;
            case "都市":
                matchId = R.string.str_local_urban;
                break;
            case "曲奇":
                matchId = R.string.str_local_crisp;
                break;
            case "瓦伦西亚":
                matchId = R.string.str_local_valencia;
                break;
            case "胡桃":
                matchId = R.string.str_local_beach;
                break;
            case "复古":
                matchId = R.string.str_local_vintage;
                break;
            case "洛可可":
                matchId = R.string.str_local_rococo;
                break;
            case "瓦尔登":
                matchId = R.string.str_local_walden;
                break;
            case "布兰南":
                matchId = R.string.str_local_brannan;
                break;
            case "回忆":
                matchId = R.string.str_local_inkwell;
                break;
            // Unknown labels are only logged; localName still holds srcName and is returned below.
            default:
                Logger.w("LocalTranslator", "translate-> unknown filter name!");
                break;
        }
        // Resolved through the given context, so the result follows that context's locale
        // configuration.
        if (matchId != -1) {
            return context.getString(matchId);
        }
        return localName;
    }

    /**
     * Same lookup scheme as translateFilterName, applied to music category labels.
     */
    public static String translateMusicType(Context context, String srcName) {
        if (context == null) {
            return srcName;
        }
        int matchId = -1;
        String localName = srcName;
        // Same exact-match rule and non-null requirement as the filter switch.
        switch (srcName) {
            case "推荐":
                matchId = R.string.str_music_recommend;
                break;
            case "浪漫":
                matchId = R.string.str_music_romatic;
                break;
            case "逗趣":
                matchId = R.string.str_music_funny;
                break;
            case "舒缓":
                matchId = R.string.str_music_slowly;
                break;
            case "愉悦":
                matchId = R.string.str_music_joyful;
                break;
            case "动感":
                matchId = R.string.str_music_rock;
                break;
            case "悲伤":
                matchId = R.string.str_music_sad;
                break;
            case "新年":
                matchId = R.string.str_music_newyear;
                break;
            // An unrecognized category is logged under the same tag as filter names, then returned
            // as given.
            default:
                Logger.w("LocalTranslator", "translate-> unknown audio type!");
                break;
        }
        // Only a matched case reads a resource; otherwise the input string is returned as it came
        // in.
        if (matchId != -1) {
            return context.getString(matchId);
        }
        return localName;
    }
}
