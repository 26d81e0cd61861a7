// Stand-in for the FFT natives of com.belletor.pttlib.utils.noise.NoiseNativeBridge, handed on to Debian's kissfft.
// A config handle is a pointer to struct cfg. Real transforms take n floats and give n/2+1 interleaved bins (n+2
// floats); complex ones take and give n floats (n/2 interleaved points).
// link: -lkissfft-float
#include <jni.h>
#include <stdint.h>
#include <kissfft/kiss_fftr.h>

struct cfg { int n; void *k; };
#define C(h) ((struct cfg *) (intptr_t) (h))

static void run(JNIEnv *env, jfloatArray x, jfloatArray out, int real, int n, void *k) {
	if ((*env)->GetArrayLength(env, x) < n || (*env)->GetArrayLength(env, out) < (real ? n + 2 : n)) return;
	jfloat *in = (*env)->GetFloatArrayElements(env, x, NULL);
	jfloat *o = (*env)->GetFloatArrayElements(env, out, NULL);
	if (real) kiss_fftr(k, in, (kiss_fft_cpx *) o);
	else kiss_fft(k, (kiss_fft_cpx *) in, (kiss_fft_cpx *) o);
	(*env)->ReleaseFloatArrayElements(env, x, in, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, out, o, 0);
}

static jlong alloc(int real, jint n) {
	struct cfg *c = malloc(sizeof *c);
	c->n = n;
	c->k = real ? (void *) kiss_fftr_alloc(n, 0, NULL, NULL) : (void *) kiss_fft_alloc(n / 2, 0, NULL, NULL);
	return (jlong) (intptr_t) c;
}

static void dispose(jlong h) {
	free(C(h)->k);
	free(C(h));
}

static void once(JNIEnv *env, jfloatArray x, jfloatArray out, int real) {
	jlong h = alloc(real, (*env)->GetArrayLength(env, x));
	run(env, x, out, real, C(h)->n, C(h)->k);
	dispose(h);
}

#define F(name) JNIEXPORT void JNICALL Java_com_belletor_pttlib_utils_noise_NoiseNativeBridge_##name
F(realThreadSafe)(JNIEnv *env, jclass cls, jfloatArray x, jfloatArray out) { once(env, x, out, 1); }
F(imaginaryThreadSafe)(JNIEnv *env, jclass cls, jfloatArray x, jfloatArray out) { once(env, x, out, 0); }
F(realOptimized)(JNIEnv *env, jclass cls, jfloatArray x, jfloatArray out, jlong h) { run(env, x, out, 1, C(h)->n, C(h)->k); }
F(imaginaryOptimized)(JNIEnv *env, jclass cls, jfloatArray x, jfloatArray out, jlong h) { run(env, x, out, 0, C(h)->n, C(h)->k); }
F(realOptimizedCfgDispose)(JNIEnv *env, jclass cls, jlong h) { dispose(h); }
F(imaginaryOptimizedCfgDispose)(JNIEnv *env, jclass cls, jlong h) { dispose(h); }
JNIEXPORT jlong JNICALL Java_com_belletor_pttlib_utils_noise_NoiseNativeBridge_realOptimizedCfg(JNIEnv *env, jclass cls, jint n) { return alloc(1, n); }
JNIEXPORT jlong JNICALL Java_com_belletor_pttlib_utils_noise_NoiseNativeBridge_imaginaryOptimizedCfg(JNIEnv *env, jclass cls, jint n) { return alloc(0, n); }
