/*
 * Collects GPU facts when constructed. The vendor, version and renderer strings come from
 * GpuInfoUtils.queryGlStrings; the maximum and minimum frequency and alusOrThroughput are looked
 * up from the renderer string, and the GL version is read through the Context. toString renders
 * every field for logging.
 */
package com.lemon.faceu.common.device;

import android.content.Context;

import com.lemon.faceu.common.device.gpu.GpuInfoUtils;

public class GpuInfo {

    public String renderer;
    public String version;
    public String vendor;
    public int maxFreq; // 最大频率
    public int minFreq; // 最小频率
    public int glVersion;
    public double alusOrThroughput;

    public GpuInfo(Context context) {
        renderer = "unknown";
        version = "unknown";
        vendor = "unknown";
        maxFreq = 0;
        minFreq = 0;
        glVersion = -1;
        // These defaults are replaced by the lookups below; the renderer must be assigned before
        // the frequency and throughput calls because they take it as input.
        alusOrThroughput = -1;

        // [0] vendor, [1] version, [2] renderer
        String[] GPUInformation = GpuInfoUtils.queryGlStrings();
        renderer = GPUInformation[2];
        version = GPUInformation[1];
        vendor = GPUInformation[0];

        maxFreq = GpuInfoUtils.getFrequency(renderer, "max");
        minFreq = GpuInfoUtils.getFrequency(renderer, "min");
        glVersion = GpuInfoUtils.getGlVersion(context);
        alusOrThroughput = GpuInfoUtils.getAlusOrThroughput(renderer);
    }

    @Override
    public String toString() {
        return "GPUInfo{" +
                "renderer='" + renderer + '\'' +
                ", version='" + version + '\'' +
                ", vendor='" + vendor + '\'' +
                ", maxFreq=" + maxFreq +
                ", minFreq=" + minFreq +
                ", glVer=" + glVersion +
                ", alusOrThroughput=" + alusOrThroughput +
                '}';
    }
}
