/*
 * Stand-in for the native "security" library behind com.lantalin.secure.app.Config.
 * Written from Config's native declarations only; none of the maker's code. The values are the
 * stand-in's own (not the product's) and pair with the stand-in HTTP server.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_lantalin_secure_app_Config_getPWDSalt(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "standin-pwd-salt");
}

JNIEXPORT jstring JNICALL
Java_com_lantalin_secure_app_Config_getSignKey(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "standin-sign-key");
}

JNIEXPORT jint JNICALL
Java_com_lantalin_secure_app_Config_getKeyShiftNum(JNIEnv *env, jclass clazz)
{
    return 3;
}

/* Seconds per TOTP step. */
JNIEXPORT jint JNICALL
Java_com_lantalin_secure_app_Config_getHmacStep(JNIEnv *env, jclass clazz)
{
    return 30;
}
