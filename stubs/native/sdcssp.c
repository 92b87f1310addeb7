/*
 * Stand-in for libsdcssp, the native library of the security chip on an SD card (a device).
 * AKeyManager loads it, but no Java class here declares a native method of it: the chip's Java
 * side, com.ISI.ISISD.SDCObj, is itself a stand-in that finds no chip. So the library only
 * loads.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
