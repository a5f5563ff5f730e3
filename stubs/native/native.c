/* Stand-in for the streaming engine behind XCDeam (libnative: discovery, sessions, codecs, rendering), which can't be had; it is not rebuilt. */

/*
 * Only the natives the Java code reaches are here; the others stay unresolved (JNI binds lazily).
 * The engine answers the way the real one reports events: through XCDeam's private
 * nativeDeamNotify* methods, called on the thread that made the native call. No lock is held
 * while Java is called back, because a receiver may call into the engine again.
 *
 * There is no network peer behind a connect: the peer at an address is known by the address
 * itself, so its node id, session id and identity are all the address text ("a.b.c.d:port").
 */

#include <jni.h>

#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>

#define ID_SIZE 32

#define CLASS_XCXID "net/dortevo/xctool/XCXID"
#define CLASS_ADDRESS "net/dortevo/xctool/XCAddress"
#define CLASS_DIRECTION "net/dortevo/xctool/XCDirection"
#define CLASS_RESOLUTION "net/dortevo/xctool/XCVideoResolution"
#define CLASS_DIMENSION "net/dortevo/xctool/XCAudioDimension"
#define CLASS_VALUE "net/dortevo/xctool/XCValue"

#define SIG_XCXID "Lnet/dortevo/xctool/XCXID;"
#define SIG_ADDRESS "Lnet/dortevo/xctool/XCAddress;"
#define SIG_DIRECTION "Lnet/dortevo/xctool/XCDirection;"
#define SIG_RESOLUTION "Lnet/dortevo/xctool/XCVideoResolution;"
#define SIG_DIMENSION "Lnet/dortevo/xctool/XCAudioDimension;"
#define SIG_STRING "Ljava/lang/String;"

/* XCNetstream's and XCResult's values */
#define NODE_STATE_READY 3
#define DIRECTION_OUTGOING 1
#define STREAM_LINE_PROVIDER 0
#define STREAM_LINE_CONSUMER 1
#define AUDIO_SAMPLERATE 48000
#define AUDIO_STEREO_CHANNELS 2
#define AUDIO_16_BITS 16
#define AUDIO_ORDER_LE 0x4c45
#define AUDIO_FORMAT_SIGNED 0x53
#define RESULT_OK 0
#define RESULT_ERROR (-1)

/* media channels of the source and entry devices: 0 audio, 1 video */
#define CHANNEL_AUDIO 0
#define CHANNEL_VIDEO 1
#define CHANNELS 2

/* a streamed channel reports its figures about once a second */
#define REPORT_INTERVAL_MS 1000

/* brightness, contrast, hue, saturation */
enum { COLOR_BRIGHTNESS, COLOR_CONTRAST, COLOR_HUE, COLOR_SATURATION, COLORS };
#define COLOR_STEP 1
#define COLOR_MINIMUM (-100)
#define COLOR_MAXIMUM 100

typedef unsigned char xid_t[ID_SIZE];

typedef struct {
    int width, height, numerator, denominator;
} resolution_t;

typedef struct {
    int sample_rate, channels, bits, order, format;
} dimension_t;

typedef struct {
    xid_t id;
    unsigned char *value;
    size_t length;
} field_t;

/* a virtual device: resolution 0 the maximum, 1 the input, 2 the output */
typedef struct {
    xid_t id;
    int video;
    resolution_t resolution[3];
    int selected_set;
    resolution_t selected;
    dimension_t audio;
} device_t;

typedef struct {
    jlong ip;
    jint port;
} session_t;

typedef struct {
    xid_t source, target, sync;
    int direction;
    int flow;
    jlong bound, reported;            /* monotonic ms at the bind and at its last figures */
    jlong video_frames, audio_frames; /* buffers pushed through the source devices since */
} bind_t;

/* a channel's figures, as its channel-info notice gives them */
typedef struct {
    jlong elapsed, video_frames, audio_frames;
    resolution_t input, output;
    dimension_t audio;
} figures_t;

typedef struct {
    bind_t bind;
    figures_t figures;
} report_t;

static struct {
    pthread_mutex_t lock;
    jlong operation;
    jlong sequence;
    int main_port;
    field_t *fields;
    size_t field_count;
    device_t *devices;
    size_t device_count;
    xid_t source_device[CHANNELS];
    xid_t entry_device[CHANNELS];
    session_t *sessions;
    size_t session_count;
    bind_t *binds;
    size_t bind_count;
    jlong color[COLORS];
    int force_aspect_ratio;
    int sync_preview;
} engine = { .lock = PTHREAD_MUTEX_INITIALIZER };

/* ---------------------------------------------------------------- engine state */

static jlong next_operation(void)
{
    jlong operation;

    pthread_mutex_lock(&engine.lock);
    operation = ++engine.operation;
    pthread_mutex_unlock(&engine.lock);
    return operation;
}

/* grows an array by one zeroed element and returns it */
static void *append(void **items, size_t *count, size_t size)
{
    unsigned char *grown = realloc(*items, (*count + 1) * size);

    if (grown == NULL)
        return NULL;
    *items = grown;
    memset(grown + *count * size, 0, size);
    return grown + (*count)++ * size;
}

static void remove_at(void *items, size_t *count, size_t size, size_t index)
{
    unsigned char *base = items;

    memmove(base + index * size, base + (index + 1) * size, (*count - index - 1) * size);
    --*count;
}

/* called with the lock held */
static void store_field(const xid_t id, const unsigned char *value, size_t length)
{
    field_t *field = NULL;
    unsigned char *copy = malloc(length ? length : 1);
    size_t i;

    if (copy == NULL)
        return;
    memcpy(copy, value, length);
    for (i = 0; i < engine.field_count; ++i) {
        if (memcmp(engine.fields[i].id, id, ID_SIZE) == 0) {
            field = &engine.fields[i];
            free(field->value);
            break;
        }
    }
    if (field == NULL) {
        field = append((void **) &engine.fields, &engine.field_count, sizeof(field_t));
        if (field == NULL) {
            free(copy);
            return;
        }
        memcpy(field->id, id, ID_SIZE);
    }
    field->value = copy;
    field->length = length;
}

/* called with the lock held */
static device_t *find_device(const xid_t id)
{
    size_t i;

    for (i = 0; i < engine.device_count; ++i) {
        if (memcmp(engine.devices[i].id, id, ID_SIZE) == 0)
            return &engine.devices[i];
    }
    return NULL;
}

/* called with the lock held: the device under id, created if new, emptied otherwise */
static device_t *create_device(const xid_t id)
{
    device_t *device = find_device(id);

    if (device == NULL) {
        device = append((void **) &engine.devices, &engine.device_count, sizeof(device_t));
        if (device == NULL)
            return NULL;
    }
    memset(device, 0, sizeof(device_t));
    memcpy(device->id, id, ID_SIZE);
    return device;
}

static void destroy_device(int channel, const xid_t id)
{
    size_t i;

    pthread_mutex_lock(&engine.lock);
    for (i = 0; i < engine.device_count; ++i) {
        if (memcmp(engine.devices[i].id, id, ID_SIZE) == 0) {
            remove_at(engine.devices, &engine.device_count, sizeof(device_t), i);
            break;
        }
    }
    if (channel >= 0 && channel < CHANNELS) {
        if (memcmp(engine.source_device[channel], id, ID_SIZE) == 0)
            memset(engine.source_device[channel], 0, ID_SIZE);
        if (memcmp(engine.entry_device[channel], id, ID_SIZE) == 0)
            memset(engine.entry_device[channel], 0, ID_SIZE);
    }
    pthread_mutex_unlock(&engine.lock);
}

static int resolution_valid(const resolution_t *resolution)
{
    return resolution->width != 0 && resolution->height != 0 &&
           resolution->numerator != 0 && resolution->denominator != 0;
}

/* called with the lock held: the distinct valid resolutions a video device offers */
static size_t device_resolutions(const device_t *device, resolution_t out[3])
{
    size_t count = 0, i, j;

    if (device == NULL || !device->video)
        return 0;
    for (i = 0; i < 3; ++i) {
        const resolution_t *resolution = &device->resolution[i];

        if (!resolution_valid(resolution))
            continue;
        for (j = 0; j < count; ++j) {
            if (memcmp(&out[j], resolution, sizeof(resolution_t)) == 0)
                break;
        }
        if (j == count)
            out[count++] = *resolution;
    }
    return count;
}

static void release_engine(void)
{
    size_t i;

    pthread_mutex_lock(&engine.lock);
    for (i = 0; i < engine.field_count; ++i)
        free(engine.fields[i].value);
    free(engine.fields);
    free(engine.devices);
    free(engine.sessions);
    free(engine.binds);
    engine.fields = NULL;
    engine.field_count = 0;
    engine.devices = NULL;
    engine.device_count = 0;
    engine.sessions = NULL;
    engine.session_count = 0;
    engine.binds = NULL;
    engine.bind_count = 0;
    memset(engine.source_device, 0, sizeof(engine.source_device));
    memset(engine.entry_device, 0, sizeof(engine.entry_device));
    memset(engine.color, 0, sizeof(engine.color));
    engine.main_port = 0;
    engine.force_aspect_ratio = 0;
    engine.sync_preview = 0;
    pthread_mutex_unlock(&engine.lock);
}

static jlong now_ms(void)
{
    struct timespec now;

    clock_gettime(CLOCK_MONOTONIC, &now);
    return (jlong) now.tv_sec * 1000 + now.tv_nsec / 1000000;
}

/* called with the lock held: the channel runs through the entry devices when viewing, the
   source devices when streaming */
static figures_t channel_figures(const bind_t *bind, jlong now)
{
    figures_t figures = { now - bind->bound, bind->video_frames, bind->audio_frames, { 0, 0, 0, 0 },
                          { 0, 0, 0, 0 },
                          { AUDIO_SAMPLERATE, AUDIO_STEREO_CHANNELS, AUDIO_16_BITS, AUDIO_ORDER_LE, AUDIO_FORMAT_SIGNED } };
    const device_t *device = find_device(bind->flow == STREAM_LINE_CONSUMER ? engine.entry_device[CHANNEL_VIDEO]
                                                                            : engine.source_device[CHANNEL_VIDEO]);

    if (device != NULL && device->video) {
        figures.input = device->resolution[1];
        figures.output = device->selected_set ? device->selected : device->resolution[2];
    }
    device = find_device(bind->flow == STREAM_LINE_CONSUMER ? engine.entry_device[CHANNEL_AUDIO]
                                                            : engine.source_device[CHANNEL_AUDIO]);
    if (device != NULL && !device->video)
        figures.audio = device->audio;
    return figures;
}

/* ---------------------------------------------------------------- Java objects */

static jobject new_object(JNIEnv *env, const char *class_name, const char *signature, ...)
{
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID constructor;
    jobject object;
    va_list args;

    if (cls == NULL)
        return NULL;
    constructor = (*env)->GetMethodID(env, cls, "<init>", signature);
    if (constructor == NULL) {
        (*env)->DeleteLocalRef(env, cls);
        return NULL;
    }
    va_start(args, signature);
    object = (*env)->NewObjectV(env, cls, constructor, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
    return object;
}

/* the 32 slots of an XCXID, through its getBytes() */
static int read_id(JNIEnv *env, jobject xcxid, xid_t out)
{
    jclass cls;
    jmethodID get_bytes;
    jbyteArray bytes;
    jsize length;

    memset(out, 0, ID_SIZE);
    if (xcxid == NULL)
        return RESULT_ERROR;
    cls = (*env)->GetObjectClass(env, xcxid);
    get_bytes = (*env)->GetMethodID(env, cls, "getBytes", "()[B");
    (*env)->DeleteLocalRef(env, cls);
    if (get_bytes == NULL)
        return RESULT_ERROR;
    bytes = (*env)->CallObjectMethod(env, xcxid, get_bytes);
    if (bytes == NULL)
        return RESULT_ERROR;
    length = (*env)->GetArrayLength(env, bytes);
    (*env)->GetByteArrayRegion(env, bytes, 0, length < ID_SIZE ? length : ID_SIZE, (jbyte *) out);
    (*env)->DeleteLocalRef(env, bytes);
    return RESULT_OK;
}

static jobject new_id(JNIEnv *env, const xid_t id)
{
    jbyteArray bytes = (*env)->NewByteArray(env, ID_SIZE);
    jobject xcxid;

    if (bytes == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, ID_SIZE, (const jbyte *) id);
    xcxid = new_object(env, CLASS_XCXID, "([B)V", bytes);
    (*env)->DeleteLocalRef(env, bytes);
    return xcxid;
}

/* one character a slot, as XCXID.setFromString does for plain text */
static void id_from_text(const char *text, xid_t out)
{
    size_t length = strlen(text);

    memset(out, 0, ID_SIZE);
    memcpy(out, text, length < ID_SIZE ? length : ID_SIZE);
}

static jint get_int_field(JNIEnv *env, jobject object, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, object);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "I");

    (*env)->DeleteLocalRef(env, cls);
    return field == NULL ? 0 : (*env)->GetIntField(env, object, field);
}

static jlong get_long_field(JNIEnv *env, jobject object, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, object);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "J");

    (*env)->DeleteLocalRef(env, cls);
    return field == NULL ? 0 : (*env)->GetLongField(env, object, field);
}

static jobject get_object_field(JNIEnv *env, jobject object, const char *name, const char *signature)
{
    jclass cls = (*env)->GetObjectClass(env, object);
    jfieldID field = (*env)->GetFieldID(env, cls, name, signature);

    (*env)->DeleteLocalRef(env, cls);
    return field == NULL ? NULL : (*env)->GetObjectField(env, object, field);
}

static resolution_t read_resolution(JNIEnv *env, jobject object)
{
    resolution_t resolution = { 0, 0, 0, 0 };
    jobject size, rate;

    if (object == NULL)
        return resolution;
    size = get_object_field(env, object, "size", "Lnet/dortevo/xctool/XCSize;");
    if (size != NULL) {
        resolution.width = get_int_field(env, size, "width");
        resolution.height = get_int_field(env, size, "height");
        (*env)->DeleteLocalRef(env, size);
    }
    rate = get_object_field(env, object, "rate", "Lnet/dortevo/xctool/XCFraction;");
    if (rate != NULL) {
        resolution.numerator = get_int_field(env, rate, "numerator");
        resolution.denominator = get_int_field(env, rate, "denominator");
        (*env)->DeleteLocalRef(env, rate);
    }
    return resolution;
}

static jobject new_resolution(JNIEnv *env, const resolution_t *resolution)
{
    return new_object(env, CLASS_RESOLUTION, "(IIII)V", resolution->width, resolution->height,
                      resolution->numerator, resolution->denominator);
}

static dimension_t read_dimension(JNIEnv *env, jobject object)
{
    dimension_t dimension = { 0, 0, 0, 0, 0 };

    if (object == NULL)
        return dimension;
    dimension.sample_rate = get_int_field(env, object, "sampleRate");
    dimension.channels = get_int_field(env, object, "channels");
    dimension.bits = get_int_field(env, object, "bits");
    dimension.order = get_int_field(env, object, "order");
    dimension.format = get_int_field(env, object, "format");
    return dimension;
}

static jobject new_dimension(JNIEnv *env, const dimension_t *dimension)
{
    return new_object(env, CLASS_DIMENSION, "(IIIII)V", dimension->sample_rate, dimension->channels,
                      dimension->bits, dimension->order, dimension->format);
}

static int read_direction(JNIEnv *env, jobject direction)
{
    jclass cls;
    jmethodID get_direction;

    if (direction == NULL)
        return 0;
    cls = (*env)->GetObjectClass(env, direction);
    get_direction = (*env)->GetMethodID(env, cls, "getDirection", "()I");
    (*env)->DeleteLocalRef(env, cls);
    return get_direction == NULL ? 0 : (*env)->CallIntMethod(env, direction, get_direction);
}

static void address_text(jlong ip, jint port, char *text, size_t size)
{
    snprintf(text, size, "%u.%u.%u.%u:%d", (unsigned) ((ip >> 24) & 0xff), (unsigned) ((ip >> 16) & 0xff),
             (unsigned) ((ip >> 8) & 0xff), (unsigned) (ip & 0xff), (int) port);
}

static jlong ipv4_of(const struct sockaddr *address)
{
    struct sockaddr_in in;

    if (address == NULL || address->sa_family != AF_INET)
        return 0;
    memcpy(&in, address, sizeof(in));
    return (jlong) ntohl(in.sin_addr.s_addr);
}

/* ---------------------------------------------------------------- notices */

/* calls the XCDeam method name; returns non-zero once Java has thrown, so the caller stops */
static int notify(JNIEnv *env, jobject thiz, const char *name, const char *signature, ...)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    va_list args;

    (*env)->DeleteLocalRef(env, cls);
    if (method == NULL)
        return 1;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, thiz, method, args);
    va_end(args);
    return (*env)->ExceptionCheck(env);
}

#define SIG_SESSION_NOTICE "(" SIG_XCXID SIG_XCXID SIG_XCXID SIG_ADDRESS ")V"

/* the session notices for the peer at address, in order; stops at a Java exception */
static void notify_session(JNIEnv *env, jobject thiz, jobject address, jlong ip, jint port,
                           const char *const *notices, size_t count)
{
    char text[ID_SIZE + 1];
    xid_t peer;
    jobject node, session, identity;
    size_t i;

    address_text(ip, port, text, sizeof(text));
    id_from_text(text, peer);
    node = new_id(env, peer);
    session = new_id(env, peer);
    identity = new_id(env, peer);
    if (node != NULL && session != NULL && identity != NULL) {
        for (i = 0; i < count; ++i) {
            if (notify(env, thiz, notices[i], SIG_SESSION_NOTICE, node, session, identity, address))
                break;
        }
    }
    (*env)->DeleteLocalRef(env, node);
    (*env)->DeleteLocalRef(env, session);
    (*env)->DeleteLocalRef(env, identity);
}

/* ---------------------------------------------------------------- life cycle and configuration */

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamInit(JNIEnv *env, jobject thiz, jobject context)
{
    (void) env; (void) thiz; (void) context;
    return RESULT_OK;
}

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamDone(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    release_engine();
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamConfigAddNumber(JNIEnv *env, jobject thiz,
        jstring key, jint index, jlong number)
{
    (void) env; (void) thiz; (void) key; (void) index; (void) number;
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamConfigAddString(JNIEnv *env, jobject thiz,
        jstring key, jint index, jstring string)
{
    (void) env; (void) thiz; (void) key; (void) index; (void) string;
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamResourceAddNumber(JNIEnv *env, jobject thiz,
        jstring key, jint index, jlong number)
{
    (void) env; (void) thiz; (void) key; (void) index; (void) number;
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamResourceAddString(JNIEnv *env, jobject thiz,
        jstring key, jint index, jstring string)
{
    (void) env; (void) thiz; (void) key; (void) index; (void) string;
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamConfigureBegin(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamConfigureEnd(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    return RESULT_OK;
}

static jint change_field(JNIEnv *env, jobject fieldid, jbyteArray buffer)
{
    xid_t id;
    jsize length;
    jbyte *value;

    if (read_id(env, fieldid, id) != RESULT_OK || buffer == NULL)
        return RESULT_ERROR;
    length = (*env)->GetArrayLength(env, buffer);
    value = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (value == NULL)
        return RESULT_ERROR;
    pthread_mutex_lock(&engine.lock);
    store_field(id, (const unsigned char *) value, (size_t) length);
    pthread_mutex_unlock(&engine.lock);
    (*env)->ReleaseByteArrayElements(env, buffer, value, JNI_ABORT);
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamConfigureField(JNIEnv *env, jobject thiz,
        jobject fieldid, jbyteArray buffer)
{
    (void) thiz;
    return change_field(env, fieldid, buffer);
}

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamNodeFieldChange(JNIEnv *env, jobject thiz,
        jobject fieldid, jbyteArray value)
{
    (void) thiz;
    change_field(env, fieldid, value);
}

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamForeground(JNIEnv *env, jobject thiz,
        jobject params, jboolean sync)
{
    jint main_port = get_int_field(env, params, "mainPort");

    (void) thiz; (void) sync;
    pthread_mutex_lock(&engine.lock);
    engine.main_port = main_port;
    pthread_mutex_unlock(&engine.lock);
    return next_operation();
}

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamFire(JNIEnv *env, jobject thiz, jboolean sync)
{
    (void) env; (void) thiz; (void) sync;
    return next_operation();
}

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamFreeze(JNIEnv *env, jobject thiz, jboolean sync)
{
    (void) env; (void) thiz; (void) sync;
    return next_operation();
}

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamBackground(JNIEnv *env, jobject thiz, jboolean sync)
{
    (void) env; (void) thiz; (void) sync;
    return next_operation();
}

/* ---------------------------------------------------------------- node */

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamNodeRequestState(JNIEnv *env, jobject thiz)
{
    notify(env, thiz, "nativeDeamNotifyNodeState", "(I)V", (jint) NODE_STATE_READY);
}

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamNodeRequestIfaces(JNIEnv *env, jobject thiz)
{
    struct ifaddrs *list, *entry;
    jint main_port;

    pthread_mutex_lock(&engine.lock);
    main_port = engine.main_port;
    pthread_mutex_unlock(&engine.lock);

    if (getifaddrs(&list) != 0)
        return;
    for (entry = list; entry != NULL; entry = entry->ifa_next) {
        jlong broadcast_ip = 0;
        jobject address, mask, broadcast;
        jstring name, desc;
        int thrown = 1;

        if (entry->ifa_addr == NULL || entry->ifa_addr->sa_family != AF_INET)
            continue;
        if ((entry->ifa_flags & IFF_BROADCAST) != 0)
            broadcast_ip = ipv4_of(entry->ifa_broadaddr);
        address = new_object(env, CLASS_ADDRESS, "(JI)V", ipv4_of(entry->ifa_addr), main_port);
        mask = new_object(env, CLASS_ADDRESS, "(JI)V", ipv4_of(entry->ifa_netmask), (jint) 0);
        broadcast = new_object(env, CLASS_ADDRESS, "(JI)V", broadcast_ip, broadcast_ip != 0 ? main_port : 0);
        name = (*env)->NewStringUTF(env, entry->ifa_name);
        desc = (*env)->NewStringUTF(env, entry->ifa_name);
        if (address != NULL && mask != NULL && broadcast != NULL && name != NULL && desc != NULL)
            thrown = notify(env, thiz, "nativeDeamNotifyNodeIfaceResponse",
                            "(" SIG_ADDRESS SIG_ADDRESS SIG_ADDRESS "I" SIG_STRING SIG_STRING ")V",
                            address, mask, broadcast, (jint) entry->ifa_flags, name, desc);
        (*env)->DeleteLocalRef(env, address);
        (*env)->DeleteLocalRef(env, mask);
        (*env)->DeleteLocalRef(env, broadcast);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, desc);
        if (thrown)
            break;
    }
    freeifaddrs(list);
}

JNIEXPORT jobject JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamSequencerGenereate(JNIEnv *env, jobject thiz,
        jobject memberId, jint connections)
{
    char text[ID_SIZE + 1];
    xid_t id;
    jlong sequence;

    (void) thiz; (void) memberId;
    pthread_mutex_lock(&engine.lock);
    sequence = ++engine.sequence;
    pthread_mutex_unlock(&engine.lock);
    snprintf(text, sizeof(text), "sequence.%d.%lld", (int) connections, (long long) sequence);
    id_from_text(text, id);
    return new_id(env, id);
}

JNIEXPORT jobject JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamBuildStreamID(JNIEnv *env, jobject thiz,
        jint mappedRate, jint inputChannels, jint outputChannels)
{
    char text[ID_SIZE + 1];
    xid_t id;

    (void) thiz;
    snprintf(text, sizeof(text), "stream.%d.%d.%d", (int) mappedRate, (int) inputChannels, (int) outputChannels);
    id_from_text(text, id);
    return new_id(env, id);
}

/* ---------------------------------------------------------------- sessions */

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamConnect(JNIEnv *env, jobject thiz, jobject address)
{
    static const char *const new_session[] = {
        "nativeDeamNotifySessionAdd", "nativeDeamNotifySessionConfirm", "nativeDeamNotifySessionReady"
    };
    static const char *const known_session[] = { "nativeDeamNotifySessionReady" };
    jlong ip = get_long_field(env, address, "ip");
    jint port = get_int_field(env, address, "port");
    session_t *session = NULL;
    int known = 0;
    size_t i;

    pthread_mutex_lock(&engine.lock);
    for (i = 0; i < engine.session_count; ++i) {
        if (engine.sessions[i].ip == ip && engine.sessions[i].port == port)
            known = 1;
    }
    if (!known) {
        session = append((void **) &engine.sessions, &engine.session_count, sizeof(session_t));
        if (session != NULL) {
            session->ip = ip;
            session->port = port;
        }
    }
    pthread_mutex_unlock(&engine.lock);
    if (!known && session == NULL)
        return 0;

    if (known)
        notify_session(env, thiz, address, ip, port, known_session, 1);
    else
        notify_session(env, thiz, address, ip, port, new_session, 3);
    return next_operation();
}

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamDisconnect(JNIEnv *env, jobject thiz, jobject address)
{
    static const char *const deleted[] = { "nativeDeamNotifySessionDelete" };
    jlong ip = get_long_field(env, address, "ip");
    jint port = get_int_field(env, address, "port");
    int found = 0;
    size_t i;

    pthread_mutex_lock(&engine.lock);
    for (i = 0; i < engine.session_count; ++i) {
        if (engine.sessions[i].ip == ip && engine.sessions[i].port == port) {
            remove_at(engine.sessions, &engine.session_count, sizeof(session_t), i);
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&engine.lock);
    if (!found)
        return 0;

    notify_session(env, thiz, address, ip, port, deleted, 1);
    return next_operation();
}

/* ---------------------------------------------------------------- media channels */

/* the channel-info notice: every frame pushed in went out, so in and out counts are the same */
static int notify_channel_info(JNIEnv *env, jobject thiz, jobject sourceId, jobject sessionId, int direction_value,
                               const figures_t *figures)
{
    jobject direction = new_object(env, CLASS_DIRECTION, "(I)V", (jint) direction_value);
    jobject video_input = new_resolution(env, &figures->input);
    jobject video_output = new_resolution(env, &figures->output);
    jobject audio_dimension = new_dimension(env, &figures->audio);
    int thrown = 1;

    if (direction != NULL && video_input != NULL && video_output != NULL && audio_dimension != NULL)
        thrown = notify(env, thiz, "nativeDeamNotifyMediaChannelInfo",
                        "(" SIG_XCXID SIG_XCXID SIG_DIRECTION "JJJ" SIG_RESOLUTION SIG_RESOLUTION SIG_RESOLUTION
                        SIG_RESOLUTION "IIJJ" SIG_DIMENSION SIG_DIMENSION SIG_DIMENSION SIG_DIMENSION "II)V",
                        sourceId, sessionId, direction, figures->elapsed, figures->video_frames,
                        figures->video_frames, video_input, video_output, video_input, video_output, (jint) 0,
                        (jint) 0, figures->audio_frames, figures->audio_frames, audio_dimension, audio_dimension,
                        audio_dimension, audio_dimension, (jint) 0, (jint) 0);
    (*env)->DeleteLocalRef(env, direction);
    (*env)->DeleteLocalRef(env, video_input);
    (*env)->DeleteLocalRef(env, video_output);
    (*env)->DeleteLocalRef(env, audio_dimension);
    return thrown;
}

/* a buffer pushed through a source device counts for each channel this device streams; each
   such channel reports its figures about once a second, on the pushing thread */
static void count_push(JNIEnv *env, jobject thiz, jobject sourceId, int channel)
{
    xid_t id;
    report_t *reports = NULL, *report;
    size_t count = 0, i;
    jlong now = now_ms();
    jobject source, target;

    if (read_id(env, sourceId, id) != RESULT_OK)
        return;
    pthread_mutex_lock(&engine.lock);
    if (memcmp(engine.source_device[channel], id, ID_SIZE) == 0) {
        for (i = 0; i < engine.bind_count; ++i) {
            bind_t *bind = &engine.binds[i];

            if (bind->flow != STREAM_LINE_PROVIDER)
                continue;
            if (channel == CHANNEL_VIDEO)
                ++bind->video_frames;
            else
                ++bind->audio_frames;
            if (now - bind->reported < REPORT_INTERVAL_MS)
                continue;
            report = append((void **) &reports, &count, sizeof(report_t));
            if (report == NULL)
                continue;
            bind->reported = now;
            report->bind = *bind;
            report->figures = channel_figures(bind, now);
        }
    }
    pthread_mutex_unlock(&engine.lock);

    for (i = 0; i < count; ++i) {
        int thrown = 1;

        source = new_id(env, reports[i].bind.source);
        target = new_id(env, reports[i].bind.target);
        if (source != NULL && target != NULL)
            thrown = notify_channel_info(env, thiz, source, target, reports[i].bind.direction, &reports[i].figures);
        (*env)->DeleteLocalRef(env, source);
        (*env)->DeleteLocalRef(env, target);
        if (thrown)
            break;
    }
    free(reports);
}

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaBind(JNIEnv *env, jobject thiz,
        jobject sourceId, jobject sessionId, jobject syncId, jobject viewerDirection)
{
    bind_t bind;
    bind_t *stored = NULL;
    figures_t figures;
    size_t i;

    memset(&bind, 0, sizeof(bind));
    if (read_id(env, sourceId, bind.source) != RESULT_OK || read_id(env, sessionId, bind.target) != RESULT_OK ||
        read_id(env, syncId, bind.sync) != RESULT_OK)
        return 0;
    bind.direction = read_direction(env, viewerDirection);
    /* a viewer's bind takes the peer's stream; otherwise this device streams to the peer */
    bind.flow = (bind.direction & DIRECTION_OUTGOING) != 0 ? STREAM_LINE_CONSUMER : STREAM_LINE_PROVIDER;
    bind.bound = bind.reported = now_ms();

    pthread_mutex_lock(&engine.lock);
    for (i = 0; i < engine.bind_count; ++i) {
        if (memcmp(engine.binds[i].source, bind.source, ID_SIZE) == 0)
            stored = &engine.binds[i];
    }
    if (stored == NULL)
        stored = append((void **) &engine.binds, &engine.bind_count, sizeof(bind_t));
    if (stored != NULL)
        *stored = bind;
    /* just bound: no time has passed and no frame has gone through yet */
    figures = channel_figures(&bind, bind.bound);
    pthread_mutex_unlock(&engine.lock);
    if (stored == NULL)
        return 0;

    if (notify(env, thiz, "nativeDeamNotifyMediaStreamStart", "(" SIG_XCXID SIG_XCXID "I)V",
               sourceId, sessionId, (jint) bind.flow))
        return 0;

    notify_channel_info(env, thiz, sourceId, sessionId, bind.direction, &figures);
    return next_operation();
}

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaUnbind(JNIEnv *env, jobject thiz,
        jobject sourceId, jobject sessionId, jobject syncId)
{
    xid_t source;
    bind_t bind;
    int found = 0;
    jobject target, peer, sync, direction;
    size_t i;

    (void) sessionId; (void) syncId;
    if (read_id(env, sourceId, source) != RESULT_OK)
        return 0;
    pthread_mutex_lock(&engine.lock);
    for (i = 0; i < engine.bind_count; ++i) {
        if (memcmp(engine.binds[i].source, source, ID_SIZE) == 0) {
            bind = engine.binds[i];
            remove_at(engine.binds, &engine.bind_count, sizeof(bind_t), i);
            found = 1;
            break;
        }
    }
    pthread_mutex_unlock(&engine.lock);
    if (!found)
        return 0;

    /* the notices name the channel as it was bound */
    target = new_id(env, bind.target);
    peer = new_id(env, bind.target);
    sync = new_id(env, bind.sync);
    direction = new_object(env, CLASS_DIRECTION, "(I)V", (jint) bind.direction);
    if (target != NULL && peer != NULL && sync != NULL && direction != NULL &&
        !notify(env, thiz, "nativeDeamNotifyMediaStreamEnd", "(" SIG_XCXID SIG_XCXID "I)V",
                sourceId, target, (jint) bind.flow))
        notify(env, thiz, "nativeDeamNotifyMediaUnbind",
               "(" SIG_XCXID SIG_XCXID SIG_XCXID SIG_XCXID SIG_DIRECTION ")V",
               sourceId, target, peer, sync, direction);
    (*env)->DeleteLocalRef(env, target);
    (*env)->DeleteLocalRef(env, peer);
    (*env)->DeleteLocalRef(env, sync);
    (*env)->DeleteLocalRef(env, direction);
    return next_operation();
}

/* ---------------------------------------------------------------- media devices */

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaCreateVirtualAudioDevice(JNIEnv *env,
        jobject thiz, jobject audioDimension, jint mappedRate, jint inputChannels, jint outputChannels,
        jobject sourceid, jstring deviceName)
{
    xid_t id;
    dimension_t dimension;
    device_t *device;

    (void) thiz; (void) mappedRate; (void) inputChannels; (void) outputChannels; (void) deviceName;
    if (read_id(env, sourceid, id) != RESULT_OK)
        return;
    dimension = read_dimension(env, audioDimension);
    pthread_mutex_lock(&engine.lock);
    device = create_device(id);
    if (device != NULL)
        device->audio = dimension;
    pthread_mutex_unlock(&engine.lock);
}

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaDestroyVirtualAudioDevice(JNIEnv *env,
        jobject thiz, jint inputChannels, jobject sourceid)
{
    xid_t id;

    (void) thiz;
    if (read_id(env, sourceid, id) == RESULT_OK)
        destroy_device(inputChannels, id);
}

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaCreateVirtualVideoDevice(JNIEnv *env,
        jobject thiz, jobject maxResolution, jobject targetResolution, jobject captureResolution,
        jint screenWidth, jint screenHeight, jint scale, jobject sourceid, jstring deviceName)
{
    xid_t id;
    resolution_t resolution[3];
    device_t *device;

    (void) thiz; (void) screenWidth; (void) screenHeight; (void) scale; (void) deviceName;
    if (read_id(env, sourceid, id) != RESULT_OK)
        return;
    resolution[0] = read_resolution(env, maxResolution);
    resolution[1] = read_resolution(env, targetResolution);
    resolution[2] = read_resolution(env, captureResolution);
    pthread_mutex_lock(&engine.lock);
    device = create_device(id);
    if (device != NULL) {
        device->video = 1;
        memcpy(device->resolution, resolution, sizeof(resolution));
    }
    pthread_mutex_unlock(&engine.lock);
}

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaDestroyVirtualVideoDevice(JNIEnv *env,
        jobject thiz, jint inputChannels, jobject sourceid)
{
    xid_t id;

    (void) thiz;
    if (read_id(env, sourceid, id) == RESULT_OK)
        destroy_device(inputChannels, id);
}

static void set_device(JNIEnv *env, xid_t *slots, jint index, jobject sourceId)
{
    xid_t id;

    if (index < 0 || index >= CHANNELS || read_id(env, sourceId, id) != RESULT_OK)
        return;
    pthread_mutex_lock(&engine.lock);
    memcpy(slots[index], id, ID_SIZE);
    pthread_mutex_unlock(&engine.lock);
}

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaSetSourceDevice(JNIEnv *env, jobject thiz,
        jint index, jobject sourceId)
{
    (void) thiz;
    set_device(env, engine.source_device, index, sourceId);
}

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaSetEntryDevice(JNIEnv *env, jobject thiz,
        jint index, jobject sourceId)
{
    (void) thiz;
    set_device(env, engine.entry_device, index, sourceId);
}

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaGetVideoResolutionCount(JNIEnv *env,
        jobject thiz, jobject sourceId)
{
    xid_t id;
    resolution_t resolutions[3];
    size_t count;

    (void) thiz;
    if (read_id(env, sourceId, id) != RESULT_OK)
        return 0;
    pthread_mutex_lock(&engine.lock);
    count = device_resolutions(find_device(id), resolutions);
    pthread_mutex_unlock(&engine.lock);
    return (jlong) count;
}

JNIEXPORT jobject JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaGetVideoResolution(JNIEnv *env,
        jobject thiz, jobject sourceId, jlong index)
{
    xid_t id;
    resolution_t resolutions[3];
    resolution_t resolution = { 0, 0, 0, 0 };
    size_t count;

    (void) thiz;
    if (read_id(env, sourceId, id) == RESULT_OK) {
        pthread_mutex_lock(&engine.lock);
        count = device_resolutions(find_device(id), resolutions);
        pthread_mutex_unlock(&engine.lock);
        if (index >= 0 && (size_t) index < count)
            resolution = resolutions[index];
    }
    return new_resolution(env, &resolution);
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaSelectVideoResolution(JNIEnv *env,
        jobject thiz, jobject sourceId, jobject videoResolution)
{
    xid_t id;
    resolution_t resolution;
    device_t *device;
    jint result = RESULT_ERROR;

    (void) thiz;
    if (read_id(env, sourceId, id) != RESULT_OK)
        return RESULT_ERROR;
    resolution = read_resolution(env, videoResolution);
    pthread_mutex_lock(&engine.lock);
    device = find_device(id);
    if (device != NULL && device->video) {
        device->selected = resolution;
        device->selected_set = 1;
        result = RESULT_OK;
    }
    pthread_mutex_unlock(&engine.lock);
    return result;
}

JNIEXPORT void JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaConfigure(JNIEnv *env, jobject thiz,
        jobject cameraParameters, jobject microphoneParameters)
{
    (void) env; (void) thiz; (void) cameraParameters; (void) microphoneParameters;
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaSetSyncPreview(JNIEnv *env, jobject thiz,
        jboolean preview)
{
    (void) env; (void) thiz;
    pthread_mutex_lock(&engine.lock);
    engine.sync_preview = preview == JNI_TRUE;
    pthread_mutex_unlock(&engine.lock);
    return RESULT_OK;
}

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaSetForceAspectRatio(JNIEnv *env,
        jobject thiz, jboolean force)
{
    (void) env; (void) thiz;
    pthread_mutex_lock(&engine.lock);
    engine.force_aspect_ratio = force == JNI_TRUE;
    pthread_mutex_unlock(&engine.lock);
    return next_operation();
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaAudioPushBuffer(JNIEnv *env, jobject thiz,
        jobject sourceId, jobject buffer, jlong timestamp, jobject status, jobject audioInfo)
{
    (void) buffer; (void) timestamp; (void) status; (void) audioInfo;
    count_push(env, thiz, sourceId, CHANNEL_AUDIO);
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaVideoPushBuffer(JNIEnv *env, jobject thiz,
        jobject sourceId, jobject buffer, jlong timestamp, jobject status, jobject videoInfo)
{
    (void) buffer; (void) timestamp; (void) status; (void) videoInfo;
    count_push(env, thiz, sourceId, CHANNEL_VIDEO);
    return RESULT_OK;
}

/* ---------------------------------------------------------------- picture values */

static jobject get_color(JNIEnv *env, int color)
{
    jlong value;

    pthread_mutex_lock(&engine.lock);
    value = engine.color[color];
    pthread_mutex_unlock(&engine.lock);
    return new_object(env, CLASS_VALUE, "(JJJJ)V", (jlong) COLOR_STEP, (jlong) COLOR_MINIMUM,
                      (jlong) COLOR_MAXIMUM, value);
}

static void set_color(JNIEnv *env, int color, jobject value)
{
    jlong number = get_long_field(env, value, "value");

    pthread_mutex_lock(&engine.lock);
    engine.color[color] = number;
    pthread_mutex_unlock(&engine.lock);
}

JNIEXPORT jobject JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaGetBrightness(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return get_color(env, COLOR_BRIGHTNESS);
}

JNIEXPORT jobject JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaGetContrast(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return get_color(env, COLOR_CONTRAST);
}

JNIEXPORT jobject JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaGetHue(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return get_color(env, COLOR_HUE);
}

JNIEXPORT jobject JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaGetSaturation(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return get_color(env, COLOR_SATURATION);
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaSetContrast(JNIEnv *env, jobject thiz,
        jobject contrast)
{
    (void) thiz;
    set_color(env, COLOR_CONTRAST, contrast);
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaSetHue(JNIEnv *env, jobject thiz, jobject hue)
{
    (void) thiz;
    set_color(env, COLOR_HUE, hue);
    return RESULT_OK;
}

JNIEXPORT jint JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaSetSaturation(JNIEnv *env, jobject thiz,
        jobject saturation)
{
    (void) thiz;
    set_color(env, COLOR_SATURATION, saturation);
    return RESULT_OK;
}

JNIEXPORT jlong JNICALL Java_net_dortevo_xctool_XCDeam_nativeDeamMediaSendBrightness(JNIEnv *env, jobject thiz,
        jobject brightness)
{
    (void) thiz;
    set_color(env, COLOR_BRIGHTNESS, brightness);
    return next_operation();
}
