/*
 * Converts one YUV frame at a time into RGBA bytes with the RenderScript YUV-to-RGB intrinsic.
 * configure or reset must run before convert, because they create the input and output allocations
 * for a given size, and each call frees the previous pair first. convert copies the bytes in, runs
 * the script over the output and copies the RGBA pixels back out.
 */
package com.lemon.faceu.common.upgrade;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class YuvToRgbConverter
{
    Allocation inputAllocation;
    Allocation outputAllocation;

    // YUV 转 RGBA 的脚本
    ScriptIntrinsicYuvToRGB yuvToRgbScript;

    RenderScript mRS;

    int width = 0;
    int height = 0;

    // 构造时只创建脚本ScriptIntrinsicYuvToRGB，输入输出Allocation 在 configure 中创建
    public YuvToRgbConverter(RenderScript rs)
    {
        mRS = rs;
        yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(mRS, Element.RGBA_8888(mRS));
    }

    public void reset(int width, int height)
    {
        configure(width, height, -1);
    }

    public void configure(int width, int height, int yuvType)
    {
        if (null != outputAllocation)
        {
            outputAllocation.destroy();
        }

        if (null != inputAllocation)
        {
            inputAllocation.destroy();
        }


        this.height = height;
        this.width = width;

        // 以 RGBA 模式来构造输出 Allocation
        Type.Builder rgbaType = new Type.Builder(mRS, Element.RGBA_8888(mRS));
        rgbaType.setX(this.width);
        rgbaType.setY(this.height);

        // The -1 passed by reset leaves the output type without a YUV format.
        if (yuvType != -1)
        {
            rgbaType.setYuvFormat(yuvType);
        }

        Type returnType = rgbaType.create();
        outputAllocation = Allocation.createTyped(mRS, returnType, Allocation.USAGE_SHARED);

        // 针对目前用到的是yuv420格式的数据，输入图像长和高尺寸的1.5倍就可以进行Allocation 对象初始化了
        int yuvFrameSize = this.width * this.height * 12 / 8;
        // For example, 640x480 gives 640*480*12/8 = 460800 input bytes; the integer division drops
        // any fractional byte.
        Type.Builder yuvBuilder = new Type.Builder(mRS, Element.U8(mRS)).setX(yuvFrameSize);
        inputAllocation = Allocation.createTyped(mRS, yuvBuilder.create(), Allocation.USAGE_SCRIPT);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * rgbaResult receives four bytes per pixel, width*height*4 in total, from the RGBA_8888
     * output.
     */
    public void convert(byte[] yuvSource, byte[] rgbaResult)
    {
        inputAllocation.copyFrom(yuvSource);
        yuvToRgbScript.setInput(inputAllocation);
        yuvToRgbScript.forEach(outputAllocation);
        outputAllocation.copyTo(rgbaResult);
    }
}
