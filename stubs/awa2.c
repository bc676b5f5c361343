/* Stand-in for the native game library libawa2, a renderer not rebuilt here: the game is ready
   while it has a surface. */
#include <jni.h>

static void setReady(JNIEnv *env, jclass cls, jboolean ready) {
    (*env)->SetStaticBooleanField(env, cls, (*env)->GetStaticFieldID(env, cls, "sGameReady", "Z"), ready);
}

JNIEXPORT void JNICALL Java_com_dorrevio_awa2_AwaProjActivity_nativeSetSurface(JNIEnv *env, jclass cls, jobject s) { setReady(env, cls, 1); }

JNIEXPORT void JNICALL Java_com_dorrevio_awa2_AwaProjActivity_nativeSetSurfaceSize(JNIEnv *env, jclass cls, jint w, jint h) {}

JNIEXPORT void JNICALL Java_com_dorrevio_awa2_AwaProjActivity_nativeSurfaceDestroyed(JNIEnv *env, jclass cls) { setReady(env, cls, 0); }
