package com.lemon.faceu.plugin.camera.effect;

public class CameraEffectData {
}
