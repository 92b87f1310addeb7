/*
 * Stand-in for libcheckapp-jni, the native side of com.view.asim.utils.LoginCheck. The check
 * label that the app sends with its SASL response is the 32-bit FNV-1a hash (offset basis
 * 2166136261, prime 16777619) of the bytes of
 *     <package name of the context> ":" <appkey>
 * (the strings in modified UTF-8, the same as UTF-8 for ASCII; a null input counts as empty),
 * as a signed int. A server recomputes it from the same two inputs.
 */
#include <jni.h>
#include <stdint.h>

static uint32_t fnv1a(uint32_t hash, const char *s)
{
	for (; s != NULL && *s != '\0'; s++) {
		hash ^= (unsigned char) *s;
		hash *= 16777619u;
	}
	return hash;
}

/* Hashes the chars of str into hash. */
static uint32_t hash_string(JNIEnv *env, uint32_t hash, jstring str)
{
	const char *chars;

	if (str == NULL)
		return hash;
	chars = (*env)->GetStringUTFChars(env, str, NULL);
	if (chars == NULL)
		return hash;
	hash = fnv1a(hash, chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
	return hash;
}

JNIEXPORT jint JNICALL Java_com_view_asim_utils_LoginCheck_getCheckLabel(JNIEnv *env, jclass cls,
		jobject context, jstring appkey)
{
	uint32_t hash = 2166136261u;
	jstring package = NULL;

	if (context != NULL) {
		jclass contextClass = (*env)->GetObjectClass(env, context);
		jmethodID getPackageName = (*env)->GetMethodID(env, contextClass, "getPackageName",
				"()Ljava/lang/String;");
		if (getPackageName == NULL)
			return 0; /* NoSuchMethodError is pending */
		package = (jstring) (*env)->CallObjectMethod(env, context, getPackageName);
		if ((*env)->ExceptionCheck(env))
			return 0;
	}
	hash = hash_string(env, hash, package);
	hash = fnv1a(hash, ":");
	hash = hash_string(env, hash, appkey);
	return (jint) hash;
}
