/*
 * Stand-in for the native library tpms_jni that com.obdaza.CoreApplication loads.
 * The real library holds the product's keys; this one holds none. Each getter returns a
 * setting: the Java system property tpms.holaKey, tpms.cloudKey or tpms.localKey ("" when unset).
 */
#include <jni.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jstring JNICALL Java_com_obdaza_CoreApplication_getHolaKey(JNIEnv *env, jclass cls) {
    return property(env, "tpms.holaKey");
}

JNIEXPORT jstring JNICALL Java_com_obdaza_CoreApplication_getRemoteCfgCloudKey(JNIEnv *env, jclass cls) {
    return property(env, "tpms.cloudKey");
}

JNIEXPORT jstring JNICALL Java_com_obdaza_CoreApplication_getRemoteCfgLocalKey(JNIEnv *env, jclass cls) {
    return property(env, "tpms.localKey");
}
