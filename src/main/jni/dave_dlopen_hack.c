/* JNI helper for com.gartavio.common.DaveDlopenHack: tells whether a native library can be opened. */
#include <dlfcn.h>
#include <stdio.h>
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_gartavio_common_DaveDlopenHack_dlopentest(JNIEnv *env, jclass cls, jstring path) {
  const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
  void *handle = dlopen(cpath, RTLD_NOW);
  char answer[1024];
  if (handle != NULL) {
    snprintf(answer, sizeof answer, "ok: %s", cpath);
    dlclose(handle);
  } else {
    snprintf(answer, sizeof answer, "error: %s", dlerror());
  }
  (*env)->ReleaseStringUTFChars(env, path, cpath);
  return (*env)->NewStringUTF(env, answer);
}
