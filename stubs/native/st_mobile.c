/*
 * Stand-in for SenseTime's libst_mobile, the face model library that libFuPi is linked against
 * and that FuPi loads first. The app calls none of its functions through JNI (the SenseTime Java
 * classes in stubs/com/sensetime are stand-ins of their own), so it exports only its JNI version.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
