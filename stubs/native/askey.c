/*
 * Stand-in for libaskey, the native library of the ASKey software security key (a device), with
 * the native methods of com.view.askey.api.ASKeyWrapper. It is a plain stand-in, not a security
 * device: it keeps its binding records in memory, for the life of the process.
 *
 * Binding: one record per user code (the zero-padded user field that model/ASKey passes), holding
 * the PIN field and the serial number. NativeBinding adds a record (fails while the code has one),
 * NativeMatch finds it, NativeActivate checks its PIN, NativeUpdateBindingInfo checks the old PIN
 * and sets the new PIN and serial, NativeForcedUpdate sets them without a PIN, NativeUnbinding
 * checks the PIN and removes the record. 0 is success and -1 failure, as ASKeyWrapper reads them.
 *
 * Encryption: NativeEncryptData gives a fresh 16-byte IV followed by the data XORed with a
 * keystream made from the stand-in's one fixed key and that IV (16-byte message blocks in, 16
 * more bytes out; a 512-byte file block gives 528); NativeDecryptData takes the IV off and undoes
 * it. Every instance of the stand-in shares the key, since the app exchanges no session key.
 * The huge-data calls do the same. Connect, disconnect, setting the id and the keys succeed; the
 * generated ID key is zeros and the device serial empty.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_view_askey_api_ASKeyWrapper_##name

#define OK 0
#define FAIL (-1)
#define DEVICE 1
#define CODE_LEN 128
#define PIN_LEN 16
#define SN_LEN 64
#define IV_LEN 16
#define ID_KEY_LEN 256
#define MAX_RECORDS 64

struct record {
	int used;
	jbyte code[CODE_LEN];
	jbyte pin[PIN_LEN];
	char sn[SN_LEN];
};

static struct record records[MAX_RECORDS];

static const uint64_t KEY[2] = { 0x6173696d5f736b65ULL, 0x795f7374616e6421ULL };

/* Copies up to len bytes of array into buf, zero-padding the rest. */
static void get_bytes(JNIEnv *env, jbyteArray array, jbyte *buf, jsize len)
{
	jsize n = array == NULL ? 0 : (*env)->GetArrayLength(env, array);

	memset(buf, 0, len);
	if (n > 0)
		(*env)->GetByteArrayRegion(env, array, 0, n < len ? n : len, buf);
}

static struct record *find(JNIEnv *env, jbyteArray code)
{
	jbyte key[CODE_LEN];
	int i;

	get_bytes(env, code, key, CODE_LEN);
	for (i = 0; i < MAX_RECORDS; i++)
		if (records[i].used && memcmp(records[i].code, key, CODE_LEN) == 0)
			return &records[i];
	return NULL;
}

static int pin_matches(JNIEnv *env, struct record *r, jbyteArray pin)
{
	jbyte given[PIN_LEN];

	get_bytes(env, pin, given, PIN_LEN);
	return r != NULL && memcmp(r->pin, given, PIN_LEN) == 0;
}

static void set_sn(JNIEnv *env, struct record *r, jstring sn)
{
	const char *chars = sn == NULL ? NULL : (*env)->GetStringUTFChars(env, sn, NULL);

	memset(r->sn, 0, SN_LEN);
	if (chars != NULL) {
		strncpy(r->sn, chars, SN_LEN - 1);
		(*env)->ReleaseStringUTFChars(env, sn, chars);
	}
}

static uint64_t mix(uint64_t x)
{
	x += 0x9e3779b97f4a7c15ULL;
	x = (x ^ (x >> 30)) * 0xbf58476d1ce4e5b9ULL;
	x = (x ^ (x >> 27)) * 0x94d049bb133111ebULL;
	return x ^ (x >> 31);
}

/* XORs len bytes of data with the keystream of the key and the IV. */
static void apply_keystream(const jbyte *iv, jbyte *data, jsize len)
{
	uint64_t iv_words[2], block = 0;
	jsize i;

	memcpy(iv_words, iv, IV_LEN);
	for (i = 0; i < len; i++) {
		if (i % 8 == 0)
			block = mix(KEY[0] ^ iv_words[0] ^ mix(KEY[1] ^ iv_words[1] ^ (uint64_t) (i / 8)));
		data[i] ^= (jbyte) (block >> (8 * (i % 8)));
	}
}

static jbyteArray new_array(JNIEnv *env, const jbyte *bytes, jsize len)
{
	jbyteArray array = (*env)->NewByteArray(env, len);

	if (array != NULL)
		(*env)->SetByteArrayRegion(env, array, 0, len, bytes);
	return array;
}

static jbyteArray encrypt(JNIEnv *env, jbyteArray data)
{
	static uint64_t counter;
	jsize len = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
	jbyte buf[IV_LEN + len];
	uint64_t iv[2];

	if (counter == 0)
		counter = (uint64_t) time(NULL) << 20;
	iv[0] = mix(++counter);
	iv[1] = mix(iv[0]);
	memcpy(buf, iv, IV_LEN);
	get_bytes(env, data, buf + IV_LEN, len);
	apply_keystream(buf, buf + IV_LEN, len);
	return new_array(env, buf, IV_LEN + len);
}

static jbyteArray decrypt(JNIEnv *env, jbyteArray data)
{
	jsize len = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
	jbyte buf[len > IV_LEN ? len : IV_LEN];

	if (len < IV_LEN)
		return NULL;
	(*env)->GetByteArrayRegion(env, data, 0, len, buf);
	apply_keystream(buf, buf + IV_LEN, len - IV_LEN);
	return new_array(env, buf + IV_LEN, len - IV_LEN);
}

JNIEXPORT jint JNICALL FN(NativeConnectDev)(JNIEnv *env, jobject self)
{
	return DEVICE;
}

JNIEXPORT jint JNICALL FN(NativeDisconnectDev)(JNIEnv *env, jobject self, jint dev)
{
	return OK;
}

JNIEXPORT jint JNICALL FN(NativeSetId)(JNIEnv *env, jobject self, jbyteArray id)
{
	return OK;
}

JNIEXPORT jint JNICALL FN(NativeListDev)(JNIEnv *env, jobject self)
{
	return 1;
}

JNIEXPORT jint JNICALL FN(NativeBinding)(JNIEnv *env, jobject self, jbyteArray code, jbyteArray name, jstring sn)
{
	int i;

	if (find(env, code) != NULL)
		return FAIL;
	for (i = 0; i < MAX_RECORDS; i++) {
		if (!records[i].used) {
			get_bytes(env, code, records[i].code, CODE_LEN);
			get_bytes(env, name, records[i].pin, PIN_LEN);
			set_sn(env, &records[i], sn);
			records[i].used = 1;
			return OK;
		}
	}
	return FAIL;
}

JNIEXPORT jint JNICALL FN(NativeActivate)(JNIEnv *env, jobject self, jbyteArray code, jbyteArray name)
{
	return pin_matches(env, find(env, code), name) ? OK : FAIL;
}

JNIEXPORT jint JNICALL FN(NativeMatch)(JNIEnv *env, jobject self, jbyteArray code)
{
	return find(env, code) != NULL ? OK : FAIL;
}

JNIEXPORT jint JNICALL FN(NativeUpdateBindingInfo)(JNIEnv *env, jobject self, jbyteArray code, jstring sn,
		jbyteArray name, jbyteArray newCode)
{
	struct record *r = find(env, code);

	if (!pin_matches(env, r, name))
		return FAIL;
	get_bytes(env, newCode, r->pin, PIN_LEN);
	set_sn(env, r, sn);
	return OK;
}

JNIEXPORT jint JNICALL FN(NativeUnbinding)(JNIEnv *env, jobject self, jbyteArray code, jbyteArray name)
{
	struct record *r = find(env, code);

	if (!pin_matches(env, r, name))
		return FAIL;
	memset(r, 0, sizeof(*r));
	return OK;
}

JNIEXPORT jint JNICALL FN(NativeForcedUpdate)(JNIEnv *env, jobject self, jbyteArray code, jstring sn,
		jbyteArray newCode)
{
	struct record *r = find(env, code);

	if (r == NULL)
		return FAIL;
	get_bytes(env, newCode, r->pin, PIN_LEN);
	set_sn(env, r, sn);
	return OK;
}

JNIEXPORT jbyteArray JNICALL FN(NativeGetDevSN)(JNIEnv *env, jobject self)
{
	return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jint JNICALL FN(NativeSetPublicKey)(JNIEnv *env, jobject self, jbyteArray data)
{
	return OK;
}

JNIEXPORT jint JNICALL FN(NativeStoreIDKey)(JNIEnv *env, jobject self, jbyteArray data)
{
	return OK;
}

JNIEXPORT jint JNICALL FN(NativeStoreIDKeyForAUKey)(JNIEnv *env, jobject self, jbyteArray data)
{
	return OK;
}

JNIEXPORT jbyteArray JNICALL FN(NativeGenerateIDKey)(JNIEnv *env, jobject self)
{
	return (*env)->NewByteArray(env, ID_KEY_LEN);
}

JNIEXPORT jbyteArray JNICALL FN(NativeGenerateIDKeyForAUKey)(JNIEnv *env, jobject self)
{
	return (*env)->NewByteArray(env, ID_KEY_LEN);
}

JNIEXPORT jbyteArray JNICALL FN(NativeEncryptData)(JNIEnv *env, jobject self, jint devId, jbyteArray data)
{
	return encrypt(env, data);
}

JNIEXPORT jbyteArray JNICALL FN(NativeDecryptData)(JNIEnv *env, jobject self, jint devId, jbyteArray data)
{
	return decrypt(env, data);
}

JNIEXPORT jbyteArray JNICALL FN(NativeEncryptHugeData)(JNIEnv *env, jobject self, jint devId, jbyteArray data)
{
	return encrypt(env, data);
}

JNIEXPORT jbyteArray JNICALL FN(NativeDecryptHugeData)(JNIEnv *env, jobject self, jint devId, jbyteArray data)
{
	return decrypt(env, data);
}
