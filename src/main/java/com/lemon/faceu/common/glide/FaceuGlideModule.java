package com.lemon.faceu.common.glide;

/**
 * 用于对 Glide 自定义的使用
 */
public class FaceuGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
