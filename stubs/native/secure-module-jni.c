/*
 * Stand-in for the native secure module "secure-module-jni" that SplashScreen loads.
 * It only binds SplashScreen.loadSecureAppKey so that the app runs: it decodes nothing and
 * holds no key, so SplashScreen.APP_SECURE_KEY stays as the Java code leaves it.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_syvara_android_freetalk_SplashScreen_loadSecureAppKey(JNIEnv *env, jobject splash) {
    return NULL;
}
