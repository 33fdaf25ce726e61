/*
 * Stand-in for the native engine libdalsavel, which is not rebuilt here: the real engine and its
 * renderer are replaced by this file. Each native method of DalsavelActivity logs one line with its
 * arguments through android.util.Log.i under tag "dalsavel"; native_start also fails, as the engine
 * does, when the game data file cannot be opened.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "dalsavel"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1start(JNIEnv *env, jobject activity,
        jstring libPath, jstring externalStorage, jstring locale, jclass activityClass)
{
    const char *path = (*env)->GetStringUTFChars(env, libPath, NULL);
    const char *storage = (*env)->GetStringUTFChars(env, externalStorage, NULL);
    const char *language = (*env)->GetStringUTFChars(env, locale, NULL);
    logLine(env, "start %s %s %s", path, storage, language);
    FILE *data = fopen(path, "rb");
    if (data != NULL)
    {
        fclose(data);
    }
    else
    {
        char message[1024];
        snprintf(message, sizeof message, "Cannot open %s", path);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), message);
    }
    (*env)->ReleaseStringUTFChars(env, libPath, path);
    (*env)->ReleaseStringUTFChars(env, externalStorage, storage);
    (*env)->ReleaseStringUTFChars(env, locale, language);
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1back_1changed(JNIEnv *env, jobject activity,
        jboolean pressed)
{
    logLine(env, "back_changed %s", pressed ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1update_1touch(JNIEnv *env, jobject activity,
        jint pointerID, jint action, jint x, jint y)
{
    logLine(env, "update_touch %d %d %d %d", pointerID, action, x, y);
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1gl_1render(JNIEnv *env, jobject activity)
{
    logLine(env, "gl_render");
}

JNIEXPORT void JNICALL Java_com_dalsavel_android_DalsavelActivity_native_1gl_1resize(JNIEnv *env, jobject activity,
        jint w, jint h)
{
    logLine(env, "gl_resize %d %d", w, h);
}
