/*
 * Builds a three-line text block of fixed labels for branch, revision and build time, with each
 * line ending in a newline.
 */
package com.lemon.faceu.common.upgrade;

public class BuildInfo
{
    public static String info()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("[branch] ").append("HEAD").append("\n");
            sb.append("[rev   ] ").append("8102").append("\n");
            sb.append("[time  ] ").append("2017/12/19 17:58:20.924").append("\n");
            return sb.toString();
        }
}
