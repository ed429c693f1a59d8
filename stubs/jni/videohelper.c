/*
 * Stand-in for the app's native video helper (libvideohelper.so, on an FFmpeg 2.x build that can't be
 * had): the four JNI entry points of com.netease.ffmpeg.NativeVideoHelper hand the work to Debian's
 * ffmpeg program. The arguments are read as the callers pass them (GVSVideoHelper,
 * GVSVideoEditService): times in whole seconds, naTrim (start, duration), naCompress (bit rate in
 * kbit/s, width, height; -1 keeps the aspect), naCompressTrim (start, duration, bit rate, width,
 * height), naGetFrame (file, time). The first three return ffmpeg's exit status, 0 on success;
 * naGetFrame cuts the frame to a PNG and returns it decoded by android.graphics.BitmapFactory, or null.
 */
#include <errno.h>
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* Runs ffmpeg with the given arguments (NULL-terminated, after the program name); its exit status. */
static int ffmpeg(const char **args) {
    const char *argv[32] = { "ffmpeg", "-nostdin", "-hide_banner", "-loglevel", "error", "-y" };
    int n = 6, status;
    pid_t pid;
    while (*args != NULL) {
        argv[n++] = *args++;
    }
    argv[n] = NULL;
    if (posix_spawnp(&pid, "ffmpeg", NULL, NULL, (char *const *) argv, environ) != 0) {
        return -1;
    }
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) {
            return -1;
        }
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/* in → out over [start, start + duration) s; bit rate and size only where given (rate > 0). */
static int edit(JNIEnv *env, jstring in, jstring out, jint start, jint duration,
                jint rate, jint width, jint height) {
    const char *input = (*env)->GetStringUTFChars(env, in, NULL);
    const char *output = (*env)->GetStringUTFChars(env, out, NULL);
    char ss[16], t[16], bitrate[16], scale[48];
    const char *args[24];
    int n = 0, result;
    if (start > 0) {
        snprintf(ss, sizeof ss, "%d", start);
        args[n++] = "-ss";
        args[n++] = ss;
    }
    args[n++] = "-i";
    args[n++] = input;
    if (duration > 0) {
        snprintf(t, sizeof t, "%d", duration);
        args[n++] = "-t";
        args[n++] = t;
    }
    if (rate > 0) {
        snprintf(bitrate, sizeof bitrate, "%dk", rate);
        args[n++] = "-b:v";
        args[n++] = bitrate;
        /* the encoder wants even sides: -2 keeps the aspect as -1 does, on an even size */
        snprintf(scale, sizeof scale, "scale=%d:%d", width > 0 ? width & ~1 : -2,
                 height > 0 ? height & ~1 : -2);
        args[n++] = "-vf";
        args[n++] = scale;
    }
    args[n++] = "-pix_fmt";
    args[n++] = "yuv420p";
    args[n++] = output;
    args[n] = NULL;
    result = ffmpeg(args);
    (*env)->ReleaseStringUTFChars(env, in, input);
    (*env)->ReleaseStringUTFChars(env, out, output);
    return result;
}

JNIEXPORT jint JNICALL Java_com_netease_ffmpeg_NativeVideoHelper_naTrim(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint start, jint duration) {
    return edit(env, in, out, start, duration, 0, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_netease_ffmpeg_NativeVideoHelper_naCompress(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint rate, jint width, jint height) {
    return edit(env, in, out, 0, 0, rate, width, height);
}

JNIEXPORT jint JNICALL Java_com_netease_ffmpeg_NativeVideoHelper_naCompressTrim(
        JNIEnv *env, jclass cls, jstring in, jstring out, jint start, jint duration,
        jint rate, jint width, jint height) {
    return edit(env, in, out, start, duration, rate, width, height);
}

JNIEXPORT jobject JNICALL Java_com_netease_ffmpeg_NativeVideoHelper_naGetFrame(
        JNIEnv *env, jclass cls, jstring file, jint time) {
    const char *tmp = getenv("TMPDIR");
    char png[4096], at[16];
    const char *args[12];
    const char *input;
    jobject bitmap = NULL;
    int fd, result;
    snprintf(png, sizeof png, "%s/gvs-frame-XXXXXX.png", tmp != NULL ? tmp : "/tmp");
    if ((fd = mkstemps(png, 4)) < 0) {
        return NULL;
    }
    close(fd);
    snprintf(at, sizeof at, "%d", time > 0 ? time : 0);
    input = (*env)->GetStringUTFChars(env, file, NULL);
    args[0] = "-ss";
    args[1] = at;
    args[2] = "-i";
    args[3] = input;
    args[4] = "-frames:v";
    args[5] = "1";
    args[6] = png;
    args[7] = NULL;
    result = ffmpeg(args);
    (*env)->ReleaseStringUTFChars(env, file, input);
    if (result == 0) {
        jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
        jmethodID decode = factory == NULL ? NULL : (*env)->GetStaticMethodID(env, factory,
                "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;");
        if (decode != NULL) {
            bitmap = (*env)->CallStaticObjectMethod(env, factory, decode, (*env)->NewStringUTF(env, png));
        }
    }
    unlink(png);
    return bitmap;
}
