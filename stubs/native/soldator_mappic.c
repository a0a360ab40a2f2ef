/*
 * Stand-in for the game engine's native map-picture renderer, which is not part of this
 * project. MapPictureService.nativeRun renders nothing and reports that it is done.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_org_soldator_MapPictureService_nativeRun(JNIEnv *env, jobject self)
{
    (void)env;
    (void)self;
    return JNI_TRUE;
}
