/*
 * Stand-in for libLyricSyncView, the native synced-lyrics renderer of
 * jp.co.renbezo.view.LyricSyncView, which can't be had.
 * It keeps what the view hands it (the lyric data and its format, the render
 * time, ruby visibility and the font), answers the change
 * flag from the render time, and draws nothing.
 * The view calls every method below while holding its own lock.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    jbyte *data;          /* 歌詞データのコピー */
    jsize length;
    jint format;          /* 0: fme  1: fmex */
    jlong renderTime;
    int hasRenderTime;
    int dirty;            /* 表示内容が最後の時刻設定から変わった */
    jboolean rubyVisible;
    char *font;           /* フォントのパス、またはアセット名 */
    int fontIsAsset;
} LyricSync;

#define SELF ((LyricSync *) (intptr_t) object)

static void clearData(LyricSync *s) {
    free(s->data);
    s->data = NULL;
    s->length = 0;
    s->dirty = 1;
}

static void setFont(LyricSync *s, JNIEnv *env, jstring str, int asset) {
    free(s->font);
    s->font = NULL;
    s->fontIsAsset = asset;
    if (str != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
        if (chars != NULL) {
            s->font = strdup(chars);
            (*env)->ReleaseStringUTFChars(env, str, chars);
        }
    }
    s->dirty = 1;
}

JNIEXPORT jlong JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeInit(JNIEnv *env, jobject thiz) {
    LyricSync *s = calloc(1, sizeof(LyricSync));
    if (s == NULL) {
        return 0;
    }
    s->rubyVisible = JNI_TRUE;
    s->dirty = 1;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeRelease(JNIEnv *env, jobject thiz, jlong object) {
    LyricSync *s = SELF;
    clearData(s);
    free(s->font);
    free(s);
}

JNIEXPORT void JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeGLInit(JNIEnv *env, jobject thiz, jlong object) {
    SELF->dirty = 1;
}

JNIEXPORT void JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeGLResize(JNIEnv *env, jobject thiz, jlong object, jint w, jint h) {
    SELF->dirty = 1;
}

JNIEXPORT void JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeGLTerm(JNIEnv *env, jobject thiz, jlong object) {
    /* GL の資源は持たない */
}

JNIEXPORT void JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeRenderLyricSync(JNIEnv *env, jobject thiz, jlong object) {
    /* 描画しない */
}

JNIEXPORT void JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeSetFontAsset(JNIEnv *env, jobject thiz, jlong object, jobject context, jstring str) {
    setFont(SELF, env, str, 1);
}

JNIEXPORT void JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeSetFontPath(JNIEnv *env, jobject thiz, jlong object, jstring str) {
    setFont(SELF, env, str, 0);
}

JNIEXPORT jboolean JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeSetLyricSyncData(JNIEnv *env, jobject thiz, jlong object, jbyteArray buf, jint format) {
    LyricSync *s = SELF;
    clearData(s);
    if (buf == NULL) {
        return JNI_FALSE;
    }
    jsize length = (*env)->GetArrayLength(env, buf);
    if (length <= 0 || (s->data = malloc(length)) == NULL) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, buf, 0, length, s->data);
    s->length = length;
    s->format = format;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeClearLyricSyncData(JNIEnv *env, jobject thiz, jlong object) {
    clearData(SELF);
}

/* 前回の時刻から変わったか、その間に表示内容が変わったときに true */
JNIEXPORT jboolean JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeSetLyricSyncRenderTime(JNIEnv *env, jobject thiz, jlong object, jlong timer) {
    LyricSync *s = SELF;
    int changed = s->dirty || !s->hasRenderTime || s->renderTime != timer;
    s->renderTime = timer;
    s->hasRenderTime = 1;
    s->dirty = 0;
    return changed ? JNI_TRUE : JNI_FALSE;
}

/* 歌詞データの中身は読まないので、ネイティブオブジェクトがないときのビューと同じ値を返す */
JNIEXPORT jlong JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeGetLyricSyncDuration(JNIEnv *env, jobject thiz, jlong object) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeGetFirstTelopTiming(JNIEnv *env, jobject thiz, jlong object) {
    return -1;
}

JNIEXPORT void JNICALL Java_jp_co_renbezo_view_LyricSyncView_nativeSetRubyVisible(JNIEnv *env, jobject thiz, jlong object, jboolean visibility) {
    if (SELF->rubyVisible != visibility) {
        SELF->rubyVisible = visibility;
        SELF->dirty = 1;
    }
}
