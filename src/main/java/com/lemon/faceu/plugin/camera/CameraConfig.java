package com.lemon.faceu.plugin.camera;

public class CameraConfig {
}
