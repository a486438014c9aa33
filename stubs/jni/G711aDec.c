// Stand-in for the native A-law library G711aDec of com.dalravik.g711adec: G.711 A-law to 16-bit
// little-endian PCM (DecodeOneFrame) and back (EncodeOneFrame), on direct or heap ByteBuffers.
// The input is read from index 0 to its limit, the output written from index 0 up to its
// capacity; positions stay as they are. Both return the bytes written, or -1.
#include <jni.h>

typedef struct { jbyteArray arr; jbyte *base, *p; jint lim, cap; } buf_t;

static int get(JNIEnv *env, jobject b, buf_t *r) {
	jclass c;
	if (!b) return -1;
	c = (*env)->GetObjectClass(env, b);
	r->lim = (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, c, "limit", "()I"));
	r->cap = (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, c, "capacity", "()I"));
	r->arr = NULL;
	r->p = (*env)->GetDirectBufferAddress(env, b);
	if (r->p) return 0;
	r->arr = (*env)->CallObjectMethod(env, b, (*env)->GetMethodID(env, c, "array", "()[B"));
	if ((*env)->ExceptionCheck(env) || !r->arr) return -1;
	r->base = (*env)->GetByteArrayElements(env, r->arr, NULL);
	r->p = r->base + (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, c, "arrayOffset", "()I"));
	return 0;
}

static void put(JNIEnv *env, buf_t *r) {
	if (r->arr) (*env)->ReleaseByteArrayElements(env, r->arr, r->base, 0);
}

static int alaw2linear(unsigned char a) {
	int t, seg;
	a ^= 0x55;
	t = (a & 0x0f) << 4;
	seg = (a & 0x70) >> 4;
	if (seg == 0) t += 8;
	else if (seg == 1) t += 0x108;
	else t = (t + 0x108) << (seg - 1);
	return (a & 0x80) ? t : -t;
}

static unsigned char linear2alaw(int pcm) {
	int mask = 0xD5, seg = 0;
	pcm >>= 3;
	if (pcm < 0) {
		mask = 0x55;
		pcm = -pcm - 1;
	}
	while (seg < 8 && pcm >= (0x20 << seg)) seg++;
	if (seg >= 8) return 0x7F ^ mask;
	return ((seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0x0F)) ^ mask;
}

JNIEXPORT jint JNICALL Java_com_dalravik_g711adec_DecodeOneFrame(JNIEnv *env, jclass cls, jlong h, jobject in, jobject out) {
	buf_t i, o;
	int n, k;
	if (get(env, in, &i)) return -1;
	if (get(env, out, &o)) { put(env, &i); return -1; }
	n = i.lim < o.cap / 2 ? i.lim : o.cap / 2;
	for (k = 0; k < n; k++) {
		int s = alaw2linear((unsigned char) i.p[k]);
		o.p[2 * k] = (jbyte) (s & 0xff);
		o.p[2 * k + 1] = (jbyte) (s >> 8);
	}
	put(env, &o);
	put(env, &i);
	return 2 * n;
}

JNIEXPORT jint JNICALL Java_com_dalravik_g711adec_EncodeOneFrame(JNIEnv *env, jclass cls, jlong h, jobject in, jobject out) {
	buf_t i, o;
	int n, k;
	if (get(env, in, &i)) return -1;
	if (get(env, out, &o)) { put(env, &i); return -1; }
	n = i.lim / 2 < o.cap ? i.lim / 2 : o.cap;
	for (k = 0; k < n; k++)
		o.p[k] = (jbyte) linear2alaw((short) ((i.p[2 * k] & 0xff) | (i.p[2 * k + 1] << 8)));
	put(env, &o);
	put(env, &i);
	return n;
}
