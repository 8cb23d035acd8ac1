/*
 * Stand-in for libSDL3.so, the SDL library under SDL's Java layer: only the part that starts the
 * game. SDLActivity.nativeRunMain(library, function, arguments) finds `function` (SDL_main) in
 * the main library, which SDLActivity has already loaded, and calls it with argv = "SDL_app"
 * followed by the arguments, as SDL does on Android.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef int (*MainFn)(int argc, char *argv[]);

JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(
        JNIEnv *env, jclass cls, jstring library, jstring function, jobject arguments) {
    const char *lib = (*env)->GetStringUTFChars(env, library, NULL);
    const char *fn = (*env)->GetStringUTFChars(env, function, NULL);
    // The library is loaded already: dlopen finds it by its soname.
    void *handle = dlopen(lib, RTLD_NOW);
    MainFn main_fn = handle ? (MainFn) dlsym(handle, fn) : NULL;
    int status = -1;
    if (main_fn == NULL) {
        fprintf(stderr, "SDL: can't find %s in %s: %s\n", fn, lib, dlerror());
    } else {
        jobjectArray args = (jobjectArray) arguments;
        int len = args ? (*env)->GetArrayLength(env, args) : 0;
        char **argv = calloc(len + 2, sizeof(char *));
        int argc = 0;
        argv[argc++] = "SDL_app";
        for (int i = 0; i < len; i++) {
            jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
            const char *utf = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
            argv[argc++] = strdup(utf);
            if (s) (*env)->ReleaseStringUTFChars(env, s, utf);
        }
        argv[argc] = NULL;
        status = main_fn(argc, argv);
        for (int i = 1; i < argc; i++) free(argv[i]);
        free(argv);
    }
    (*env)->ReleaseStringUTFChars(env, library, lib);
    (*env)->ReleaseStringUTFChars(env, function, fn);
    return status;
}
