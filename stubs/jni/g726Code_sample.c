// Stand-in for the native G.726 library g726Code_sample of com.g726.endecode, handing on to
// Debian's libspandsp: init(bit rate 16000/24000/32000/40000) sets up one decoder and one encoder
// (linear PCM, RFC 3551 bit packing); decode returns the samples written, encode the bytes written.
// LIBS: -lspandsp
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <spandsp/telephony.h>
#include <spandsp/bitstream.h>
#include <spandsp/g726.h>

static g726_state_t *dec, *enc;

JNIEXPORT jint JNICALL Java_com_g726_endecode_init(JNIEnv *env, jclass cls, jint mode) {
	if (mode != 16000 && mode != 24000 && mode != 32000 && mode != 40000) return -1;
	if (dec) g726_free(dec);
	if (enc) g726_free(enc);
	dec = g726_init(NULL, mode, G726_ENCODING_LINEAR, G726_PACKING_RIGHT);
	enc = g726_init(NULL, mode, G726_ENCODING_LINEAR, G726_PACKING_RIGHT);
	return dec && enc ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_g726_endecode_decode(JNIEnv *env, jclass cls, jshortArray amp, jbyteArray data, jint bytes, jint ampLen) {
	jbyte *in;
	int16_t *pcm;
	int n;
	if (!dec) return -1;
	if (bytes > (*env)->GetArrayLength(env, data)) bytes = (*env)->GetArrayLength(env, data);
	if (ampLen > (*env)->GetArrayLength(env, amp)) ampLen = (*env)->GetArrayLength(env, amp);
	if (bytes <= 0) return 0;
	pcm = malloc(bytes * 4 * sizeof(int16_t));
	in = (*env)->GetByteArrayElements(env, data, NULL);
	n = g726_decode(dec, pcm, (const uint8_t *) in, bytes);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	if (n > ampLen) n = ampLen;
	(*env)->SetShortArrayRegion(env, amp, 0, n, pcm);
	free(pcm);
	return n;
}

JNIEXPORT jint JNICALL Java_com_g726_endecode_encode(JNIEnv *env, jclass cls, jbyteArray data, jshortArray amp, jint len, jint ampLen) {
	jshort *pcm;
	uint8_t *out;
	int n;
	if (!enc) return -1;
	if (ampLen > (*env)->GetArrayLength(env, amp)) ampLen = (*env)->GetArrayLength(env, amp);
	if (len > (*env)->GetArrayLength(env, data)) len = (*env)->GetArrayLength(env, data);
	if (ampLen <= 0) return 0;
	out = malloc(ampLen);
	pcm = (*env)->GetShortArrayElements(env, amp, NULL);
	n = g726_encode(enc, out, pcm, ampLen);
	(*env)->ReleaseShortArrayElements(env, amp, pcm, JNI_ABORT);
	if (n > len) n = len;
	(*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *) out);
	free(out);
	return n;
}
