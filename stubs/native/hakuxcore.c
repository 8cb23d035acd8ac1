/*
 * Stand-in for libhakuxcore.so, the native Xbox core that NativeCoreActivity runs (SDL_main, through
 * the SDL stand-in) and calls (its @JvmStatic external functions). It renders and emulates nothing:
 * - It prints the command line it was given and records it, and what it does after, one line each
 *   (tab-separated), in core.txt beside the hdd folder (the 2nd argument).
 * - It boots from the disc's descriptor ("fd:<n>", the 1st argument). With none, or one it can't
 *   read, it reports a boot failure (kind 5). A booted disc is known by a fingerprint of its size
 *   and first MiB.
 * - Once booted it counts frames at 60 a second while not paused: first frame shown, frame stats
 *   [fps, ms per frame, frames].
 * - It keeps the pads (nativeSetPad, nativeSetPads), the overlay pad and the pause state.
 * - Savestates are small files of its own (a header, the disc's fingerprint, the frame count);
 *   nativeStateCheck refuses another disc's state; "loadstate=<path>" boots into one (a refused
 *   state is a fatal error of kind 3).
 * - The run's cheats come from the manifest that "mods=<file>" names; nativeSetCheat switches them.
 * - A state request is queued from a pad (any port or the overlay): BACK held and WHITE pressed asks
 *   "save:1", BACK held and BLACK pressed asks "load:1".
 * Everything else is answered plainly: no relaunch, no quit, no twin console, no rumble, the GPU is
 * never busy, no shader build, no hitches.
 * A second SDL_main in the same process takes over from the first, whose loop then ends.
 */
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FATAL_STATE 3
#define FATAL_BOOT 5
#define PAD_BACK 0x20
#define MAX_CHEATS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned generation;
static FILE *record;

static int booted, paused, frame_shown, fatal_kind;
static char fatal[512];
static char disc[17];
static long frames;
static double fps;

// Buttons and analog bytes (A, B, X, Y, Black, White, LT, RT) of ports 0-3, then the overlay.
static int pad_buttons[5];
static uint64_t pad_analog[5];
static int save_combo, load_combo;
static char request[16];

static int cheat_count;
static int cheat_on[MAX_CHEATS];

// Under lock: one line of the record.
static void note(const char *fmt, ...) {
    if (!record) return;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(record, fmt, ap);
    va_end(ap);
    fputc('\n', record);
    fflush(record);
}

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

// FNV-1a over the size and the first MiB; 0 bytes read is an error.
static int fingerprint(int fd, char out[17]) {
    struct stat st;
    if (fstat(fd, &st) != 0) return -1;
    uint64_t h = 1469598103934665603ULL;
    for (int i = 0; i < 8; i++) h = (h ^ ((uint64_t) st.st_size >> (8 * i) & 0xff)) * 1099511628211ULL;
    static unsigned char buf[1 << 20];
    ssize_t n = pread(fd, buf, sizeof buf, 0);
    if (n <= 0) {
        if (n == 0) errno = ENODATA;
        return -1;
    }
    for (ssize_t i = 0; i < n; i++) h = (h ^ buf[i]) * 1099511628211ULL;
    snprintf(out, 17, "%016llx", (unsigned long long) h);
    return 0;
}

// Under lock. NULL when the state at path belongs to the running disc, else why not.
static const char *check_state(const char *path, long *state_frames) {
    static char why[512];
    if (!booted) return "No game is running.";
    FILE *f = fopen(path, "r");
    if (!f) {
        snprintf(why, sizeof why, "Can't read %s: %s", path, strerror(errno));
        return why;
    }
    char state_disc[17] = "";
    long n = 0;
    int ok = fscanf(f, "HAKUX-STATE 1\ndisc %16s\nframes %ld\n", state_disc, &n) == 2;
    fclose(f);
    if (!ok) return "This is not a savestate.";
    if (strcmp(state_disc, disc) != 0) return "This savestate belongs to another game.";
    if (state_frames) *state_frames = n;
    return NULL;
}

static void boot_failed(int kind, const char *msg) {
    fatal_kind = kind;
    snprintf(fatal, sizeof fatal, "%s", msg);
    note("fatal\t%d\t%s", kind, msg);
}

// Under lock: the run's cheats, from the manifest's "cheat\t<on>\t<once>\t<name>" lines;
// a cheat's index is its place among those lines.
static void read_cheats(const char *manifest) {
    FILE *f = fopen(manifest, "r");
    if (!f) return;
    char line[1024];
    int on;
    while (fgets(line, sizeof line, f))
        if (sscanf(line, "cheat\t%d\t", &on) == 1 && cheat_count < MAX_CHEATS)
            cheat_on[cheat_count++] = on;
    fclose(f);
}

static void boot(int argc, char *argv[]) {
    const char *disc_arg = argc > 1 ? argv[1] : "";
    int fd = -1;
    if (strncmp(disc_arg, "fd:", 3) != 0 || sscanf(disc_arg + 3, "%d", &fd) != 1) {
        boot_failed(FATAL_BOOT, "no disc was given");
        return;
    }
    if (fingerprint(fd, disc) != 0) {
        char msg[256];
        snprintf(msg, sizeof msg, "the disc can't be read (%s)", strerror(errno));
        boot_failed(FATAL_BOOT, msg);
        return;
    }
    booted = 1;
    note("boot\t%s", disc);
    for (int i = 3; i < argc; i++) {
        if (strncmp(argv[i], "mods=", 5) == 0) read_cheats(argv[i] + 5);
        if (strncmp(argv[i], "loadstate=", 10) == 0) {
            const char *why = check_state(argv[i] + 10, &frames);
            if (why) {
                booted = 0;
                boot_failed(FATAL_STATE, why);
                return;
            }
            note("loadstate\t%s\t%ld", argv[i] + 10, frames);
        }
    }
}

int SDL_main(int argc, char *argv[]) {
    pthread_mutex_lock(&lock);
    unsigned me = ++generation;
    // A fresh run: all but the pause state, which the activity may have set already.
    if (record) fclose(record);
    record = NULL;
    booted = frame_shown = fatal_kind = 0;
    fatal[0] = request[0] = 0;
    frames = 0;
    fps = 0;
    memset(pad_buttons, 0, sizeof pad_buttons);
    memset(pad_analog, 0, sizeof pad_analog);
    save_combo = load_combo = 0;
    cheat_count = 0;
    memset(cheat_on, 0, sizeof cheat_on);

    fprintf(stderr, "hakuxcore:");
    for (int i = 1; i < argc; i++) fprintf(stderr, " [%s]", argv[i]);
    fprintf(stderr, "\n");
    if (argc > 2) {
        // The hdd folder and the folder above it, where the record goes.
        char path[4096];
        snprintf(path, sizeof path, "%s", argv[2]);
        char *slash = strrchr(path, '/');
        if (slash) {
            *slash = 0;
            mkdir(path, 0700);
            mkdir(argv[2], 0700);
            snprintf(slash, sizeof path - (slash - path), "/core.txt");
            record = fopen(path, "w");
        }
    }
    if (record) {
        fputs("args", record);
        for (int i = 1; i < argc; i++) fprintf(record, "\t%s", argv[i]);
        note("");
    }
    boot(argc, argv);
    pthread_mutex_unlock(&lock);

    double window_start = now_ms();
    long window_frames = frames;
    for (;;) {
        usleep(16667);
        pthread_mutex_lock(&lock);
        if (generation != me) {
            pthread_mutex_unlock(&lock);
            return 0;
        }
        if (booted && !paused) {
            frames++;
            frame_shown = 1;
        }
        double t = now_ms();
        if (t - window_start >= 500) {
            fps = (frames - window_frames) * 1000.0 / (t - window_start);
            window_start = t;
            window_frames = frames;
        }
        pthread_mutex_unlock(&lock);
    }
}

// Under lock: a combination that has just come together queues its request.
static void check_combos(void) {
    int buttons = 0, black = 0, white = 0;
    for (int i = 0; i < 5; i++) {
        buttons |= pad_buttons[i];
        black |= (pad_analog[i] >> 32 & 0xff) >= 0x80;
        white |= (pad_analog[i] >> 40 & 0xff) >= 0x80;
    }
    int back = (buttons & PAD_BACK) != 0;
    const char *asked = back && white && !save_combo ? "save:1" : back && black && !load_combo ? "load:1" : NULL;
    if (asked) {
        snprintf(request, sizeof request, "%s", asked);
        note("request\t%s", asked);
    }
    save_combo = back && white;
    load_combo = back && black;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_renrivio_haku_1x_NativeCoreActivity_##name

JNI(jfloatArray, nativeGetFrameStats)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    float stats[3] = { (float) fps, fps > 0 ? (float) (1000.0 / fps) : 0, (float) frames };
    int ok = booted;
    pthread_mutex_unlock(&lock);
    if (!ok) return NULL;
    jfloatArray a = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, a, 0, 3, stats);
    return a;
}

JNI(jstring, nativeGetFatal)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring s = fatal_kind ? (*env)->NewStringUTF(env, fatal) : NULL;
    pthread_mutex_unlock(&lock);
    return s;
}

JNI(jint, nativeGetFatalKind)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int k = fatal_kind;
    pthread_mutex_unlock(&lock);
    return k;
}

JNI(jboolean, nativeGetRelaunch)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNI(jboolean, nativeGetQuit)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNI(jstring, nativeTakeTwinConsole)(JNIEnv *env, jclass cls) { return NULL; }
JNI(jstring, nativeGetHleHitches)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNI(jint, nativeGpuBusyMs)(JNIEnv *env, jclass cls) { return 0; }
JNI(void, nativeGpuGap)(JNIEnv *env, jclass cls) {}
JNI(jintArray, nativeGetShaderBuild)(JNIEnv *env, jclass cls) { return NULL; }
JNI(jint, nativeGetRumble)(JNIEnv *env, jclass cls, jint player) { return 0; }

JNI(void, nativeSetPads)(JNIEnv *env, jclass cls, jint mask) {
    pthread_mutex_lock(&lock);
    note("pads\t%x", mask);
    pthread_mutex_unlock(&lock);
}

JNI(jboolean, nativeGetFrameShown)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int shown = frame_shown;
    pthread_mutex_unlock(&lock);
    return shown ? JNI_TRUE : JNI_FALSE;
}

JNI(void, nativeSetOverlayPad)(JNIEnv *env, jclass cls, jint buttons, jint analog_mask,
                               jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat lt, jfloat rt) {
    pthread_mutex_lock(&lock);
    uint64_t analog = 0;
    // A fully pressed face button or trigger is 255.
    for (int i = 0; i < 6; i++) if (analog_mask >> i & 1) analog |= (uint64_t) 0xff << (8 * i);
    analog |= (uint64_t) (lt * 255) << 48 | (uint64_t) (rt * 255) << 56;
    pad_buttons[4] = buttons;
    pad_analog[4] = analog;
    note("overlay\t%x\t%x\t%.2f\t%.2f\t%.2f\t%.2f\t%.2f\t%.2f", buttons, analog_mask, lx, ly, rx, ry, lt, rt);
    check_combos();
    pthread_mutex_unlock(&lock);
}

JNI(void, nativeSetPad)(JNIEnv *env, jclass cls, jint player, jint buttons, jlong analog,
                        jint lx, jint ly, jint rx, jint ry) {
    if (player < 0 || player > 3) return;
    pthread_mutex_lock(&lock);
    if (pad_buttons[player] != buttons || pad_analog[player] != (uint64_t) analog)
        note("pad\t%d\t%x\t%016llx", player, buttons, (unsigned long long) analog);
    pad_buttons[player] = buttons;
    pad_analog[player] = (uint64_t) analog;
    check_combos();
    pthread_mutex_unlock(&lock);
}

JNI(void, nativeSetPaused)(JNIEnv *env, jclass cls, jboolean on) {
    pthread_mutex_lock(&lock);
    paused = on;
    note("paused\t%d", paused);
    pthread_mutex_unlock(&lock);
}

JNI(jstring, nativeSaveState)(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    char why[512] = "";
    pthread_mutex_lock(&lock);
    FILE *f = booted ? fopen(path, "w") : NULL;
    if (!booted) snprintf(why, sizeof why, "No game is running.");
    else if (!f) snprintf(why, sizeof why, "Can't write %s: %s", path, strerror(errno));
    else {
        fprintf(f, "HAKUX-STATE 1\ndisc %s\nframes %ld\n", disc, frames);
        if (fclose(f) != 0) snprintf(why, sizeof why, "Can't write %s: %s", path, strerror(errno));
        else note("saved\t%s\t%ld", path, frames);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return why[0] ? (*env)->NewStringUTF(env, why) : NULL;
}

JNI(jstring, nativeStateCheck)(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&lock);
    const char *why = check_state(path, NULL);
    jstring s = why ? (*env)->NewStringUTF(env, why) : NULL;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return s;
}

JNI(jstring, nativeTakeStateRequest)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jstring s = request[0] ? (*env)->NewStringUTF(env, request) : NULL;
    request[0] = 0;
    pthread_mutex_unlock(&lock);
    return s;
}

JNI(jboolean, nativeStatesAvailable)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int ok = booted && !fatal_kind;
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(void, nativeSetCheat)(JNIEnv *env, jclass cls, jint index, jboolean on) {
    pthread_mutex_lock(&lock);
    if (index >= 0 && index < cheat_count) {
        cheat_on[index] = on;
        note("cheat\t%d\t%d", index, on ? 1 : 0);
    }
    pthread_mutex_unlock(&lock);
}
