/*
 * Stand-in for the native game engine (not in this tree). One JNI function for each `native`
 * method of the Java classes in the build: it prints "engine: Class.method(args)" with its plain
 * arguments (a repeat of the line just printed is not printed again) and returns 0, false or NULL.
 * Every call is also kept, in order, until engine.EngineCalls.drain() (a test helper) takes them.
 */
#include <jni.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char last[1024];
static char *calls;
static size_t used, size;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void app(char *b, const char *fmt, ...) {
  size_t n = strlen(b);
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(b + n, 1024 - n, fmt, ap);
  va_end(ap);
}

static void str(JNIEnv *env, char *b, const char *sep, jstring s) {
  if (!s) { app(b, "%snull", sep); return; }
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  app(b, "%s\"%s\"", sep, c);
  (*env)->ReleaseStringUTFChars(env, s, c);
}

static void bytes(JNIEnv *env, char *b, const char *sep, jbyteArray a) {
  if (!a) { app(b, "%snull", sep); return; }
  jsize n = (*env)->GetArrayLength(env, a);
  jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
  app(b, "%s\"%.*s\"", sep, (int) n, (const char *) p);
  (*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
}

static void say(const char *name, const char *args) {
  char line[1024];
  snprintf(line, sizeof line, "engine: %s(%s)\n", name, args);
  size_t n = strlen(line);
  pthread_mutex_lock(&lock);
  if (used + n + 1 > size) {
    size = (used + n + 1) * 2;
    calls = realloc(calls, size);
  }
  memcpy(calls + used, line, n + 1);
  used += n;
  if (strcmp(line, last) != 0) {
    strcpy(last, line);
    fputs(line, stdout);
    fflush(stdout);
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_engine_EngineCalls_drain(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  jstring s = (*env)->NewStringUTF(env, calls ? calls : "");
  used = 0;
  if (calls) calls[0] = 0;
  pthread_mutex_unlock(&lock);
  return s;
}

JNIEXPORT void JNICALL Java_com_obvovel_chefscore_ChefsCore_nativeSetupJNI(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("ChefsCore.nativeSetupJNI", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_chefscore_ChefsCore_nativeHandleTextInputDialogSubmit(JNIEnv *env, jobject self, jstring a0) {
  char b[1024] = "";
  str(env, b, "", a0);
  say("ChefsCore.nativeHandleTextInputDialogSubmit", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_chefscore_ChefsCore_nativeClearTextInputDialogCallback(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("ChefsCore.nativeClearTextInputDialogCallback", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnReady(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("Billing.nativeOnReady", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnProductsUpdated(JNIEnv *env, jobject self, jobjectArray a0) {
  char b[1024] = "";
  app(b, "%s[%d]", "Billing$Product", a0 ? (int) (*env)->GetArrayLength(env, a0) : -1);
  say("Billing.nativeOnProductsUpdated", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnPurchasedProductsUpdated(JNIEnv *env, jobject self, jobjectArray a0) {
  char b[1024] = "";
  app(b, "%s[%d]", "Billing$PurchasedProduct", a0 ? (int) (*env)->GetArrayLength(env, a0) : -1);
  say("Billing.nativeOnPurchasedProductsUpdated", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnPurchased(JNIEnv *env, jobject self, jobject a0) {
  char b[1024] = "";
  app(b, "%s", a0 ? "Billing$PurchasedProduct" : "null");
  say("Billing.nativeOnPurchased", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnRestoreCompleted(JNIEnv *env, jobject self, jint a0) {
  char b[1024] = "";
  app(b, "%d", (int) a0);
  say("Billing.nativeOnRestoreCompleted", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnError(JNIEnv *env, jobject self, jstring a0) {
  char b[1024] = "";
  str(env, b, "", a0);
  say("Billing.nativeOnError", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_Billing_nativeOnCanceled(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("Billing.nativeOnCanceled", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeStart(JNIEnv *env, jobject self, jobject a0) {
  char b[1024] = "";
  app(b, "%s", a0 ? "Surface" : "null");
  say("GameLoop.nativeStart", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeStep(JNIEnv *env, jobject self, jboolean a0) {
  char b[1024] = "";
  app(b, "%s", a0 ? "true" : "false");
  say("GameLoop.nativeStep", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeResize(JNIEnv *env, jobject self, jint a0, jint a1) {
  char b[1024] = "";
  app(b, "%d", (int) a0);
  app(b, ", %d", (int) a1);
  say("GameLoop.nativeResize", b);
}

JNIEXPORT jstring JNICALL Java_com_seldera_gear_GameLoop_nativeGetGLString(JNIEnv *env, jclass cls, jboolean a0) {
  char b[1024] = "";
  app(b, "%s", a0 ? "true" : "false");
  say("GameLoop.nativeGetGLString", b);
  return NULL;
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeOSKTextChanged(JNIEnv *env, jobject self, jbyteArray a0) {
  char b[1024] = "";
  bytes(env, b, "", a0);
  say("GameLoop.nativeOSKTextChanged", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeOSKVisibilityChanged(JNIEnv *env, jobject self, jboolean a0) {
  char b[1024] = "";
  app(b, "%s", a0 ? "true" : "false");
  say("GameLoop.nativeOSKVisibilityChanged", b);
}

JNIEXPORT jboolean JNICALL Java_com_seldera_gear_GameLoop_nativeProcessBack(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("GameLoop.nativeProcessBack", b);
  return 0;
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeShouldPause(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("GameLoop.nativeShouldPause", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeUpdateTouchData(JNIEnv *env, jobject self, jfloatArray a0) {
  char b[1024] = "";
  app(b, "%s[%d]", "float", a0 ? (int) (*env)->GetArrayLength(env, a0) : -1);
  say("GameLoop.nativeUpdateTouchData", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GearActivity_setKillAppOnExit(JNIEnv *env, jclass cls, jboolean a0) {
  char b[1024] = "";
  app(b, "%s", a0 ? "true" : "false");
  say("GearActivity.setKillAppOnExit", b);
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GearAudio_nativeSetupJNI(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("GearAudio.nativeSetupJNI", b);
}
