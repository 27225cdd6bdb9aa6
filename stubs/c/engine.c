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

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Banners_nativeOnBannersOpen(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Banners.nativeOnBannersOpen", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Banners_nativeOnBannersClose(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Banners.nativeOnBannersClose", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Banners_nativeOnBannersLoaded(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Banners.nativeOnBannersLoaded", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Banners_nativeOnBannersLoadFailed(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Banners.nativeOnBannersLoadFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Communicator_nativeOnCommunicatorResponseReceived(JNIEnv *env, jobject self, jlong a0) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  say("Communicator.nativeOnCommunicatorResponseReceived", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Communicator_nativeOnCommunicatorResponseReceiveFailed(JNIEnv *env, jobject self, jlong a0) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  say("Communicator.nativeOnCommunicatorResponseReceiveFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Communicator_nativeOnCommunicatorDeviceIdLoaded(JNIEnv *env, jobject self, jlong a0) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  say("Communicator.nativeOnCommunicatorDeviceIdLoaded", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsInviteResponseReceived(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %s", a2 ? "Map" : "null");
  say("Friends.nativeOnFriendsInviteResponseReceived", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsInviteFailed(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Friends.nativeOnFriendsInviteFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsProgressReceived(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %s", a2 ? "Map" : "null");
  say("Friends.nativeOnFriendsProgressReceived", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsProgressFailed(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Friends.nativeOnFriendsProgressFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsChallengersReceived(JNIEnv *env, jobject self, jlong a0, jint a1, jobjectArray a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %s[%d]", "String", a2 ? (int) (*env)->GetArrayLength(env, a2) : -1);
  say("Friends.nativeOnFriendsChallengersReceived", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Friends_nativeOnFriendsChallengersFailed(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Friends.nativeOnFriendsChallengersFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Interstitials_nativeOnInterstitialsLoadStarted(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Interstitials.nativeOnInterstitialsLoadStarted", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Interstitials_nativeOnInterstitialsLoadCompleted(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Interstitials.nativeOnInterstitialsLoadCompleted", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Interstitials_nativeOnInterstitialsLoadFailed(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Interstitials.nativeOnInterstitialsLoadFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Interstitials_nativeOnInterstitialsShow(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Interstitials.nativeOnInterstitialsShow", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Interstitials_nativeOnInterstitialsHide(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Interstitials.nativeOnInterstitialsHide", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeStart(JNIEnv *env, jobject self, jlong a0) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  say("Module.nativeStart", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeRefresh(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %s", a2 ? "JSONObject" : "null");
  say("Module.nativeRefresh", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeRefreshFailed(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Module.nativeRefreshFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeRefreshFromCache(JNIEnv *env, jobject self, jlong a0, jobject a1, jlong a2, jlong a3) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %s", a1 ? "JSONObject" : "null");
  app(b, ", %lld", (long long) a2);
  app(b, ", %lld", (long long) a3);
  say("Module.nativeRefreshFromCache", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeOnLanguageChanged(JNIEnv *env, jobject self, jlong a0, jstring a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  say("Module.nativeOnLanguageChanged", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Module_nativeBuildRefreshQuery(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2, jboolean a3) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %s", a2 ? "JSONObject" : "null");
  app(b, ", %s", a3 ? "true" : "false");
  say("Module.nativeBuildRefreshQuery", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelOfferwall_nativeOnObvovelOfferwallLoaded(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("ObvovelOfferwall.nativeOnObvovelOfferwallLoaded", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_ObvovelOfferwall_nativeOnObvovelOfferwallLoadFailed(JNIEnv *env, jobject self, jlong a0) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  say("ObvovelOfferwall.nativeOnObvovelOfferwallLoadFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offers_nativeOnOffersUpdate(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2, jint a3, jstring a4) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %d", (int) a2);
  app(b, ", %d", (int) a3);
  str(env, b, ", ", a4);
  say("Offers.nativeOnOffersUpdate", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offers_nativeOnOffersUpdateNext(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %d", (int) a2);
  say("Offers.nativeOnOffersUpdateNext", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offers_nativeOnOffersExpired(JNIEnv *env, jobject self, jlong a0) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  say("Offers.nativeOnOffersExpired", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offerwalls_nativeOnOfferwallsShow(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Offerwalls.nativeOnOfferwallsShow", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offerwalls_nativeOnOfferwallsHide(JNIEnv *env, jobject self, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Offerwalls.nativeOnOfferwallsHide", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Offerwalls_nativeOnOfferwallsPointsReceived(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %d", (int) a2);
  say("Offerwalls.nativeOnOfferwallsPointsReceived", b);
}

JNIEXPORT jboolean JNICALL Java_com_obvovel_adsystemnative_Points_nativeOnPointsReceived(JNIEnv *env, jobject self, jlong a0, jstring a1, jint a2, jint a3) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  app(b, ", %d", (int) a2);
  app(b, ", %d", (int) a3);
  say("Points.nativeOnPointsReceived", b);
  return 0;
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Privacy_nativeOnGDPRConsentPopupClosed(JNIEnv *env, jobject self, jlong a0) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  say("Privacy.nativeOnGDPRConsentPopupClosed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Request_nativeOnRequestCanceled(JNIEnv *env, jobject self, jlong a0) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  say("Request.nativeOnRequestCanceled", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Request_nativeOnRequestFailed(JNIEnv *env, jobject self, jlong a0, jint a1, jstring a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  str(env, b, ", ", a2);
  say("Request.nativeOnRequestFailed", b);
}

JNIEXPORT jboolean JNICALL Java_com_obvovel_adsystemnative_Request_nativeOnResponseReceived(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  str(env, b, ", ", a2);
  say("Request.nativeOnResponseReceived", b);
  return 0;
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Request_nativeOnResponseValidationFailed(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  str(env, b, ", ", a2);
  say("Request.nativeOnResponseValidationFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Request_nativeOnResponseValidated(JNIEnv *env, jobject self, jlong a0, jstring a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  say("Request.nativeOnResponseValidated", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Session_nativeOnSessionUpdatedWithUserData(JNIEnv *env, jobject self, jlong a0, jstring a1, jlong a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  app(b, ", %lld", (long long) a2);
  say("Session.nativeOnSessionUpdatedWithUserData", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Session_nativeOnSessionFailedWithUserData(JNIEnv *env, jobject self, jlong a0, jstring a1, jlong a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  app(b, ", %lld", (long long) a2);
  say("Session.nativeOnSessionFailedWithUserData", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Session_nativeOnSessionCanceledWithUserData(JNIEnv *env, jobject self, jlong a0, jlong a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %lld", (long long) a1);
  say("Session.nativeOnSessionCanceledWithUserData", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoLoad(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  app(b, ", %s", a2 ? "Map" : "null");
  say("Video.nativeOnVideoLoad", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoLoadFailed(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  app(b, ", %s", a2 ? "Map" : "null");
  say("Video.nativeOnVideoLoadFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoOpen(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  app(b, ", %s", a2 ? "Map" : "null");
  say("Video.nativeOnVideoOpen", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoOpenFailed(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  app(b, ", %s", a2 ? "Map" : "null");
  say("Video.nativeOnVideoOpenFailed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoClose(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  app(b, ", %s", a2 ? "Map" : "null");
  say("Video.nativeOnVideoClose", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoReward(JNIEnv *env, jobject self, jlong a0, jstring a1, jint a2, jstring a3, jobject a4) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  str(env, b, ", ", a1);
  app(b, ", %d", (int) a2);
  str(env, b, ", ", a3);
  app(b, ", %s", a4 ? "Map" : "null");
  say("Video.nativeOnVideoReward", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnAdRevenueEvent(JNIEnv *env, jobject self, jlong a0, jint a1, jstring a2, jobject a3) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  str(env, b, ", ", a2);
  app(b, ", %s", a3 ? "Map" : "null");
  say("Video.nativeOnAdRevenueEvent", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoProviderInitialized(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %s", a2 ? "Map" : "null");
  say("Video.nativeOnVideoProviderInitialized", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_adsystemnative_Video_nativeOnVideoImpressionSuccess(JNIEnv *env, jobject self, jlong a0, jint a1, jstring a2, jobject a3) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  str(env, b, ", ", a2);
  app(b, ", %s", a3 ? "Map" : "null");
  say("Video.nativeOnVideoImpressionSuccess", b);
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

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_Crashlytics_nativeSetupJNI(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("Crashlytics.nativeSetupJNI", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_Facebook_nativeLogout(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("Facebook.nativeLogout", b);
}

JNIEXPORT jstring JNICALL Java_com_obvovel_flyingfever_Facebook_nativeGetCachedAccessToken(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("Facebook.nativeGetCachedAccessToken", b);
  return NULL;
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_Facebook_nativeUpdateUserInfo(JNIEnv *env, jobject self, jstring a0, jobjectArray a1) {
  char b[1024] = "";
  str(env, b, "", a0);
  app(b, ", %s[%d]", "String", a1 ? (int) (*env)->GetArrayLength(env, a1) : -1);
  say("Facebook.nativeUpdateUserInfo", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_Facebook_nativeOnLogin(JNIEnv *env, jobject self, jstring a0) {
  char b[1024] = "";
  str(env, b, "", a0);
  say("Facebook.nativeOnLogin", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_GooglePlayGames_nativeOnPlayerConnected(JNIEnv *env, jobject self, jstring a0, jstring a1) {
  char b[1024] = "";
  str(env, b, "", a0);
  str(env, b, ", ", a1);
  say("GooglePlayGames.nativeOnPlayerConnected", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_GooglePlayGames_nativeOnPlayerDisconnected(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("GooglePlayGames.nativeOnPlayerDisconnected", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_GooglePlayGames_nativeSetError(JNIEnv *env, jobject self, jstring a0) {
  char b[1024] = "";
  str(env, b, "", a0);
  say("GooglePlayGames.nativeSetError", b);
}

JNIEXPORT jboolean JNICALL Java_com_obvovel_flyingfever_MainActivity_IsSandbox(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.IsSandbox", b);
  return 0;
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_nativeOnCreate(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.nativeOnCreate", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_nativeOnStart(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.nativeOnStart", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_nativeOnStop(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.nativeOnStop", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_nativeOnTrimMemory(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.nativeOnTrimMemory", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_nativeSetupJNI(JNIEnv *env, jobject self, jobject a0) {
  char b[1024] = "";
  app(b, "%s", a0 ? "AdSystem" : "null");
  say("MainActivity.nativeSetupJNI", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_holdApp(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.holdApp", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_resumeApp(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.resumeApp", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_recreateTextures(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.recreateTextures", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_pauseGame(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.pauseGame", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_resumeGame(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.resumeGame", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_onCloseApp(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.onCloseApp", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_serverSelect(JNIEnv *env, jobject self, jint a0) {
  char b[1024] = "";
  app(b, "%d", (int) a0);
  say("MainActivity.serverSelect", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_onAppUpdaterNoNewUpdateFoundNative(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.onAppUpdaterNoNewUpdateFoundNative", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_onAppUpdaterFailedNative(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.onAppUpdaterFailedNative", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_DeepLinkHandler(JNIEnv *env, jobject self, jstring a0) {
  char b[1024] = "";
  str(env, b, "", a0);
  say("MainActivity.DeepLinkHandler", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_initDependencies(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.initDependencies", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_onRemoteNotificationTokenUpdated(JNIEnv *env, jobject self, jstring a0) {
  char b[1024] = "";
  str(env, b, "", a0);
  say("MainActivity.onRemoteNotificationTokenUpdated", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_MainActivity_updateProductPrices(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("MainActivity.updateProductPrices", b);
}

JNIEXPORT jboolean JNICALL Java_com_obvovel_flyingfever_Store_IsTransactionsInProgress(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("Store.IsTransactionsInProgress", b);
  return 0;
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_Store_FailedBuy(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("Store.FailedBuy", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_Store_SendBuyEvent(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jlong a4, jstring a5) {
  char b[1024] = "";
  str(env, b, "", a0);
  str(env, b, ", ", a1);
  str(env, b, ", ", a2);
  str(env, b, ", ", a3);
  app(b, ", %lld", (long long) a4);
  str(env, b, ", ", a5);
  say("Store.SendBuyEvent", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_Store_onPricesRefreshed(JNIEnv *env, jobject self) {
  char b[1024] = "";
  say("Store.onPricesRefreshed", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_Store_setProductData(JNIEnv *env, jobject self, jstring a0, jstring a1, jint a2) {
  char b[1024] = "";
  str(env, b, "", a0);
  str(env, b, ", ", a1);
  app(b, ", %d", (int) a2);
  say("Store.setProductData", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_flyingfever_Store_ValidatePurchasesWithGCS(JNIEnv *env, jobject self, jobject a0) {
  char b[1024] = "";
  app(b, "%s", a0 ? "ArrayList" : "null");
  say("Store.ValidatePurchasesWithGCS", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_SetRemoteNotificationToken(JNIEnv *env, jclass cls, jstring a0) {
  char b[1024] = "";
  str(env, b, "", a0);
  say("Utils.SetRemoteNotificationToken", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnInternetConnectionCheck(JNIEnv *env, jclass cls, jboolean a0) {
  char b[1024] = "";
  app(b, "%s", a0 ? "true" : "false");
  say("Utils.OnInternetConnectionCheck", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnRegisterProgress(JNIEnv *env, jclass cls, jlong a0, jint a1, jlong a2, jlong a3) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %lld", (long long) a2);
  app(b, ", %lld", (long long) a3);
  say("Utils.OnRegisterProgress", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnGooglePlayIntegrityToken(JNIEnv *env, jclass cls, jstring a0) {
  char b[1024] = "";
  str(env, b, "", a0);
  say("Utils.OnGooglePlayIntegrityToken", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_Init(JNIEnv *env, jclass cls, jobject a0) {
  char b[1024] = "";
  app(b, "%s", a0 ? "Activity" : "null");
  say("Utils.Init", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_CheckDeepLinkUrl(JNIEnv *env, jclass cls, jstring a0) {
  char b[1024] = "";
  str(env, b, "", a0);
  say("Utils.CheckDeepLinkUrl", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnRunnable(JNIEnv *env, jclass cls) {
  char b[1024] = "";
  say("Utils.OnRunnable", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnInternetConnected(JNIEnv *env, jclass cls) {
  char b[1024] = "";
  say("Utils.OnInternetConnected", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnInternetDisconnected(JNIEnv *env, jclass cls) {
  char b[1024] = "";
  say("Utils.OnInternetDisconnected", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnAdjustDataReceived(JNIEnv *env, jclass cls) {
  char b[1024] = "";
  say("Utils.OnAdjustDataReceived", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnPushNotificationAction(JNIEnv *env, jclass cls, jbyteArray a0, jstring a1, jboolean a2, jlong a3) {
  char b[1024] = "";
  bytes(env, b, "", a0);
  str(env, b, ", ", a1);
  app(b, ", %s", a2 ? "true" : "false");
  app(b, ", %lld", (long long) a3);
  say("Utils.OnPushNotificationAction", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnFinish(JNIEnv *env, jclass cls, jlong a0, jint a1) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  say("Utils.OnFinish", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnFail(JNIEnv *env, jclass cls, jlong a0, jint a1, jint a2) {
  char b[1024] = "";
  app(b, "%lld", (long long) a0);
  app(b, ", %d", (int) a1);
  app(b, ", %d", (int) a2);
  say("Utils.OnFail", b);
}

JNIEXPORT void JNICALL Java_com_obvovel_gcs_Utils_OnCalculatedHash(JNIEnv *env, jclass cls, jint a0, jstring a1) {
  char b[1024] = "";
  app(b, "%d", (int) a0);
  str(env, b, ", ", a1);
  say("Utils.OnCalculatedHash", b);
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
