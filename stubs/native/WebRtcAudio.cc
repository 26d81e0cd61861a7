// Replacement for libWebRtcAudio: the NS and AGC natives of com.belletor.pttlib.jni.WebRtcAudio handed on to libwebrtc-audio-processing.
// link: -DWEBRTC_POSIX -DWEBRTC_AUDIO_PROCESSING_ONLY_BUILD -I/usr/include/webrtc_audio_processing -lwebrtc_audio_processing
#include <jni.h>
#include <string.h>
#include <webrtc/modules/audio_processing/include/audio_processing.h>
#include <webrtc/modules/interface/module_common_types.h>

using webrtc::AudioFrame;
using webrtc::AudioProcessing;

struct Handle {
	AudioProcessing *apm;
	int rate;
};

// Copies in to out, then runs each whole 10 ms chunk of it through the handle's processing.
static void process(Handle *h, const jshort *in, jshort *out, int n, int *level) {
	memcpy(out, in, n * sizeof(jshort));
	size_t chunk = h->rate / 100;
	AudioFrame f;
	for (size_t i = 0; i + chunk <= (size_t)n; i += chunk) {
		f.UpdateFrame(0, 0, out + i, chunk, h->rate, AudioFrame::kNormalSpeech, AudioFrame::kVadUnknown, 1);
		if (level) h->apm->gain_control()->set_stream_analog_level(*level);
		h->apm->ProcessStream(&f);
		if (level) *level = h->apm->gain_control()->stream_analog_level();
		memcpy(out + i, f.data_, chunk * sizeof(jshort));
	}
}

#define F(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_belletor_pttlib_jni_WebRtcAudio_##name

F(jlong, WebRtcNsInit)(JNIEnv *, jclass, jint rate) {
	Handle *h = new Handle{AudioProcessing::Create(), rate};
	h->apm->noise_suppression()->set_level(webrtc::NoiseSuppression::kHigh);
	h->apm->noise_suppression()->Enable(true);
	return (jlong)(intptr_t)h;
}

F(jshortArray, WebRtcNsProcess)(JNIEnv *env, jclass, jlong ns, jshortArray in) {
	jsize n = env->GetArrayLength(in);
	jshortArray res = env->NewShortArray(n);
	jshort *i = env->GetShortArrayElements(in, NULL), *o = env->GetShortArrayElements(res, NULL);
	process((Handle *)(intptr_t)ns, i, o, n, NULL);
	env->ReleaseShortArrayElements(res, o, 0);
	env->ReleaseShortArrayElements(in, i, JNI_ABORT);
	return res;
}

static void release(jlong p) {
	Handle *h = (Handle *)(intptr_t)p;
	if (!h) return;
	delete h->apm;
	delete h;
}

F(void, WebRtcNsFree)(JNIEnv *, jclass, jlong ns) {
	release(ns);
}

// The library's experimental AGC (on by default) prescribes a microphone volume for the audio HAL; nothing applies it
// here (the level only comes back on the next call), so it is off and the adaptive digital AGC alone sets the gain.
F(jlong, WebRtcAgcInit)(JNIEnv *, jclass, jint minLevel, jint maxLevel, jint rate) {
	webrtc::Config config;
	config.Set<webrtc::ExperimentalAgc>(new webrtc::ExperimentalAgc(false));
	Handle *h = new Handle{AudioProcessing::Create(config), rate};
	webrtc::GainControl *gc = h->apm->gain_control();
	gc->set_analog_level_limits(minLevel, maxLevel);
	gc->set_mode(webrtc::GainControl::kAdaptiveDigital);
	gc->set_target_level_dbfs(6); // peaks at -6 dBFS: the Opus round trip pushed -3 dBFS peaks past full scale
	gc->Enable(true);
	return (jlong)(intptr_t)h;
}

F(jint, WebRtcAgcFun)(JNIEnv *env, jclass, jlong agc, jint micLevelIn, jshortArray in, jshortArray out, jint samples) {
	int level = micLevelIn;
	jshort *i = env->GetShortArrayElements(in, NULL), *o = env->GetShortArrayElements(out, NULL);
	process((Handle *)(intptr_t)agc, i, o, samples, &level);
	env->ReleaseShortArrayElements(out, o, 0);
	env->ReleaseShortArrayElements(in, i, JNI_ABORT);
	return level;
}

F(void, WebRtcAgcFree)(JNIEnv *, jclass, jlong agc) {
	release(agc);
}
