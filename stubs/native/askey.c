/*
 * Stand-in for libaskey, the native library of the ASKey security key (a device), with the native
 * methods of com.view.askey.api.ASKeyWrapper. No key is attached: connecting finds none (-1),
 * listing finds no device (0), every other call fails (-1) and gives no data (null), except the
 * cipher calls, which the Bluetooth key (ABKey) also hands to this library: with no key material
 * to work with, they give the data back as it came.
 */
#include <jni.h>

#define NO_DEVICE (-1)
#define FN(name) Java_com_view_askey_api_ASKeyWrapper_##name

/* A new array with the bytes of data (null for null). */
static jbyteArray same(JNIEnv *env, jbyteArray data)
{
	jsize n;
	jbyteArray copy;
	jbyte *bytes;

	if (data == NULL) {
		return NULL;
	}
	n = (*env)->GetArrayLength(env, data);
	copy = (*env)->NewByteArray(env, n);
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	(*env)->SetByteArrayRegion(env, copy, 0, n, bytes);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return copy;
}

JNIEXPORT jint JNICALL FN(NativeConnectDev)(JNIEnv *env, jobject self)
{
	return NO_DEVICE;
}

JNIEXPORT jint JNICALL FN(NativeDisconnectDev)(JNIEnv *env, jobject self, jint dev)
{
	return NO_DEVICE;
}

JNIEXPORT jint JNICALL FN(NativeSetId)(JNIEnv *env, jobject self, jbyteArray id)
{
	return NO_DEVICE;
}

JNIEXPORT jint JNICALL FN(NativeListDev)(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jint JNICALL FN(NativeBinding)(JNIEnv *env, jobject self, jbyteArray code, jbyteArray name, jstring sn)
{
	return NO_DEVICE;
}

JNIEXPORT jint JNICALL FN(NativeActivate)(JNIEnv *env, jobject self, jbyteArray code, jbyteArray name)
{
	return NO_DEVICE;
}

JNIEXPORT jint JNICALL FN(NativeMatch)(JNIEnv *env, jobject self, jbyteArray code)
{
	return NO_DEVICE;
}

JNIEXPORT jint JNICALL FN(NativeUpdateBindingInfo)(JNIEnv *env, jobject self, jbyteArray code, jstring sn,
		jbyteArray name, jbyteArray newCode)
{
	return NO_DEVICE;
}

JNIEXPORT jint JNICALL FN(NativeUnbinding)(JNIEnv *env, jobject self, jbyteArray code, jbyteArray name)
{
	return NO_DEVICE;
}

JNIEXPORT jbyteArray JNICALL FN(NativeGetDevSN)(JNIEnv *env, jobject self)
{
	return NULL;
}

JNIEXPORT jint JNICALL FN(NativeSetPublicKey)(JNIEnv *env, jobject self, jbyteArray data)
{
	return NO_DEVICE;
}

JNIEXPORT jint JNICALL FN(NativeStoreIDKey)(JNIEnv *env, jobject self, jbyteArray data)
{
	return NO_DEVICE;
}

JNIEXPORT jint JNICALL FN(NativeStoreIDKeyForAUKey)(JNIEnv *env, jobject self, jbyteArray data)
{
	return NO_DEVICE;
}

JNIEXPORT jbyteArray JNICALL FN(NativeGenerateIDKey)(JNIEnv *env, jobject self)
{
	return NULL;
}

JNIEXPORT jbyteArray JNICALL FN(NativeGenerateIDKeyForAUKey)(JNIEnv *env, jobject self)
{
	return NULL;
}

JNIEXPORT jbyteArray JNICALL FN(NativeEncryptData)(JNIEnv *env, jobject self, jint devId, jbyteArray data)
{
	return same(env, data);
}

JNIEXPORT jbyteArray JNICALL FN(NativeDecryptData)(JNIEnv *env, jobject self, jint devId, jbyteArray data)
{
	return same(env, data);
}

JNIEXPORT jbyteArray JNICALL FN(NativeEncryptHugeData)(JNIEnv *env, jobject self, jint devId, jbyteArray data)
{
	return same(env, data);
}

JNIEXPORT jbyteArray JNICALL FN(NativeDecryptHugeData)(JNIEnv *env, jobject self, jint devId, jbyteArray data)
{
	return same(env, data);
}

JNIEXPORT jint JNICALL FN(NativeForcedUpdate)(JNIEnv *env, jobject self, jbyteArray code, jstring sn,
		jbyteArray newCode)
{
	return NO_DEVICE;
}
