/*
 * Turns off the platform's file-descriptor sanitizer (fdsan) for the app's process. The
 * sanitizer's setter is looked up at run time, so on a platform without it nothing happens.
 * Built as libfdsanfix and libcdvfdsanfix, the two libraries the device plugin loads.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>

/* android_fdsan_error_level: ANDROID_FDSAN_ERROR_LEVEL_DISABLED is 0. */
typedef int (*fdsan_set_error_level)(int level);

JNIEXPORT void JNICALL Java_com_ralteTec_device_Plugin_fdsanfix(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    fdsan_set_error_level set_level = (fdsan_set_error_level) dlsym(RTLD_DEFAULT, "android_fdsan_set_error_level");
    if (set_level != NULL) {
        set_level(0);
    }
}
