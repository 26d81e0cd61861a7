// Replacement for libNativeAudio: the natives of com.belletor.pttlib.jni.OpusAudio handed on to libopus.
// link: -I/usr/include/opus -lopus
#include <jni.h>
#include <stdint.h>
#include <opus.h>

#define F(ret, name) JNIEXPORT ret JNICALL Java_com_belletor_pttlib_jni_OpusAudio_##name

F(jint, opusPacketGetChannels)(JNIEnv *env, jclass c, jbyteArray data) {
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	jint r = opus_packet_get_nb_channels((unsigned char *)d);
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return r;
}

F(jint, opusPacketGetSamplesPerFrame)(JNIEnv *env, jclass c, jbyteArray data, jint fs) {
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	jint r = opus_packet_get_samples_per_frame((unsigned char *)d, fs);
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return r;
}

F(jint, opusPacketGetFrames)(JNIEnv *env, jclass c, jbyteArray packet, jint len) {
	jbyte *d = (*env)->GetByteArrayElements(env, packet, NULL);
	jint r = opus_packet_get_nb_frames((unsigned char *)d, len);
	(*env)->ReleaseByteArrayElements(env, packet, d, JNI_ABORT);
	return r;
}

F(jlong, opusEncoderCreate)(JNIEnv *env, jclass c, jint fs, jint channels, jint application) {
	int err;
	OpusEncoder *st = opus_encoder_create(fs, channels, application, &err);
	return err == OPUS_OK ? (jlong)(intptr_t)st : 0;
}

F(jint, opusEncode)(JNIEnv *env, jclass c, jlong st, jshortArray pcm, jint frameSize, jbyteArray data, jint max) {
	jshort *p = (*env)->GetShortArrayElements(env, pcm, NULL);
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	jint r = opus_encode((OpusEncoder *)(intptr_t)st, p, frameSize, (unsigned char *)d, max);
	(*env)->ReleaseByteArrayElements(env, data, d, 0);
	(*env)->ReleaseShortArrayElements(env, pcm, p, JNI_ABORT);
	return r;
}

F(jint, opusEncodeFloat)(JNIEnv *env, jclass c, jlong st, jfloatArray pcm, jint frameSize, jbyteArray data, jint max) {
	jfloat *p = (*env)->GetFloatArrayElements(env, pcm, NULL);
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	jint r = opus_encode_float((OpusEncoder *)(intptr_t)st, p, frameSize, (unsigned char *)d, max);
	(*env)->ReleaseByteArrayElements(env, data, d, 0);
	(*env)->ReleaseFloatArrayElements(env, pcm, p, JNI_ABORT);
	return r;
}

F(void, opusEncoderDestroy)(JNIEnv *env, jclass c, jlong st) {
	opus_encoder_destroy((OpusEncoder *)(intptr_t)st);
}

F(jint, opusEncoderCtl)(JNIEnv *env, jclass c, jlong st, jint request, jint value) {
	return opus_encoder_ctl((OpusEncoder *)(intptr_t)st, request, (opus_int32)value);
}

F(jlong, opusDecoderCreate)(JNIEnv *env, jclass c, jint fs, jint channels) {
	int err;
	OpusDecoder *st = opus_decoder_create(fs, channels, &err);
	return err == OPUS_OK ? (jlong)(intptr_t)st : 0;
}

F(jint, opusDecode)(JNIEnv *env, jclass c, jlong st, jbyteArray data, jint len, jshortArray pcm, jint frameSize, jint fec) {
	jbyte *d = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	jshort *p = (*env)->GetShortArrayElements(env, pcm, NULL);
	jint r = opus_decode((OpusDecoder *)(intptr_t)st, (unsigned char *)d, d ? len : 0, p, frameSize, fec);
	(*env)->ReleaseShortArrayElements(env, pcm, p, 0);
	if (d) (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return r;
}

F(jint, opusDecodeFloat)(JNIEnv *env, jclass c, jlong st, jbyteArray data, jint len, jfloatArray pcm, jint frameSize, jint fec) {
	jbyte *d = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	jfloat *p = (*env)->GetFloatArrayElements(env, pcm, NULL);
	jint r = opus_decode_float((OpusDecoder *)(intptr_t)st, (unsigned char *)d, d ? len : 0, p, frameSize, fec);
	(*env)->ReleaseFloatArrayElements(env, pcm, p, 0);
	if (d) (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return r;
}

F(void, opusDecoderDestroy)(JNIEnv *env, jclass c, jlong st) {
	opus_decoder_destroy((OpusDecoder *)(intptr_t)st);
}
