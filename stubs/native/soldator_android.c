/*
 * Stand-in for the game engine's native headless library, which is not part of this project.
 * VeraHeadless.nativeRun answers one line computed from its input: the command, the number of
 * further arguments and the work folder.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_org_soldator_VeraHeadless_nativeRun(JNIEnv *env, jclass cls, jobjectArray args, jstring workDir)
{
    (void)cls;
    jsize count = (*env)->GetArrayLength(env, args);
    jstring first = (jstring)(*env)->GetObjectArrayElement(env, args, 0);
    const char *command = (*env)->GetStringUTFChars(env, first, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, workDir, NULL);
    char line[1024];
    snprintf(line, sizeof line, "%s ok: %d more argument(s) in %s", command, (int)count - 1, dir);
    (*env)->ReleaseStringUTFChars(env, first, command);
    (*env)->ReleaseStringUTFChars(env, workDir, dir);
    return (*env)->NewStringUTF(env, line);
}
