/*
 * STAND-IN for the native library behind the app's `native` methods (libstandin.so).
 * It is not the VM, the renderer or the image and font code: it has only the natives that the
 * app's jobs reach, and does their plainest part so that the Java code runs.
 * - VM: an int stack, a reference stack and a reference table (strings as UTF-8, byte arrays, int
 *   arrays, arrays of references, longs, weak references). An invoked entry or function leaves
 *   the pushed values on the stacks and writes one line naming it to standard error, or to the
 *   file that the system property standin.log names when the VM is created.
 * - Images are byte[]: width * height ARGB pixels as little-endian ints, then the width and the
 *   height as ints.
 * - Renderer: paint fills the clip with the page background, drawRGB copies (and alpha-blends)
 *   pixels within the clip, text is one solid cell per character in its colour, and font
 *   measures follow the font size.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PAGE_BACKGROUND 0xFFFFFFFFu

enum { T_FREE, T_STRING, T_BYTES, T_INTS, T_REFS, T_LONG, T_WEAK };

typedef struct { int type; int length; void *data; jlong value; } Ref;

static pthread_mutex_t vm_lock = PTHREAD_MUTEX_INITIALIZER;
static Ref *refs;
static int ref_count, ref_capacity;
static jint *istack, *astack;
static int isize, icap, asize, acap;
static jint *builder;
static int builder_size, builder_cap;
static unsigned char *program;
static int program_length;
static int gc_count;
static char *pending_exception;
static FILE *log_file;

static void vm_log(const char *format, ...) {
  va_list args;
  FILE *out = log_file ? log_file : stderr;
  va_start(args, format);
  vfprintf(out, format, args);
  va_end(args);
  fputc('\n', out);
  fflush(out);
}

static void throw_new(JNIEnv *env, const char *cls, const char *message) {
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), message);
}

static void *grow(void *data, int *capacity, int needed, size_t size) {
  if (needed <= *capacity) return data;
  int capacity2 = *capacity ? *capacity : 16;
  while (capacity2 < needed) capacity2 *= 2;
  *capacity = capacity2;
  return realloc(data, capacity2 * size);
}

static int new_ref(int type, int length, void *data) {
  if (ref_count == 0) ref_count = 1; /* reference 0 is null */
  refs = grow(refs, &ref_capacity, ref_count + 1, sizeof(Ref));
  refs[ref_count].type = type;
  refs[ref_count].length = length;
  refs[ref_count].data = data;
  refs[ref_count].value = 0;
  return ref_count++;
}

static Ref *get_ref(JNIEnv *env, jint ref, int type) {
  if (ref <= 0 || ref >= ref_count || (type && refs[ref].type != type)) {
    char message[64];
    snprintf(message, sizeof message, "no such VM object: %d", ref);
    throw_new(env, "java/lang/IllegalArgumentException", message);
    return NULL;
  }
  return &refs[ref];
}

static void *copy_of(const void *data, size_t size) {
  void *copy = malloc(size ? size : 1);
  memcpy(copy, data, size);
  return copy;
}

/* ---------------- BreamVM ---------------- */

#define VM(name) Java_com_opera_bream_vm_BreamVM_##name

JNIEXPORT void JNICALL VM(nativeVmCreate)(JNIEnv *env, jclass cls, jobject vm, jobject callback) {
  pthread_mutex_lock(&vm_lock);
  ref_count = 1;
  isize = asize = builder_size = 0;
  free(pending_exception);
  pending_exception = NULL;
  jclass system = (*env)->FindClass(env, "java/lang/System");
  jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
      "(Ljava/lang/String;)Ljava/lang/String;");
  jstring path = (*env)->CallStaticObjectMethod(env, system, get,
      (*env)->NewStringUTF(env, "standin.log"));
  if (log_file) fclose(log_file);
  log_file = NULL;
  if (path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    log_file = fopen(name, "a");
    (*env)->ReleaseStringUTFChars(env, path, name);
  }
  pthread_mutex_unlock(&vm_lock);
  vm_log("VM created");
}

static void push(jint **list, int *size, int *capacity, jint v) {
  pthread_mutex_lock(&vm_lock);
  *list = grow(*list, capacity, *size + 1, sizeof(jint));
  (*list)[(*size)++] = v;
  pthread_mutex_unlock(&vm_lock);
}

JNIEXPORT void JNICALL VM(ipush)(JNIEnv *env, jobject vm, jint v) { push(&istack, &isize, &icap, v); }
JNIEXPORT void JNICALL VM(apush)(JNIEnv *env, jobject vm, jint v) { push(&astack, &asize, &acap, v); }

static jint pop(JNIEnv *env, jint **stack, int *size, int remove) {
  jint v = 0;
  pthread_mutex_lock(&vm_lock);
  if (*size == 0) {
    throw_new(env, "java/lang/IllegalStateException", "VM stack is empty");
  } else {
    v = (*stack)[*size - 1];
    if (remove) (*size)--;
  }
  pthread_mutex_unlock(&vm_lock);
  return v;
}

JNIEXPORT jint JNICALL VM(ipop)(JNIEnv *env, jobject vm) { return pop(env, &istack, &isize, 1); }
JNIEXPORT jint JNICALL VM(ipeek)(JNIEnv *env, jobject vm) { return pop(env, &istack, &isize, 0); }
JNIEXPORT jint JNICALL VM(apop)(JNIEnv *env, jobject vm) { return pop(env, &astack, &asize, 1); }
JNIEXPORT jint JNICALL VM(apeek)(JNIEnv *env, jobject vm) { return pop(env, &astack, &asize, 0); }

static jint wrap(int type, int length, void *data) {
  pthread_mutex_lock(&vm_lock);
  jint ref = new_ref(type, length, data);
  pthread_mutex_unlock(&vm_lock);
  return ref;
}

/* A new object of type holding a copy of len bytes of b from ofs. */
static jint wrap_bytes(JNIEnv *env, int type, jbyteArray b, jint ofs, jint len) {
  jbyte *bytes = malloc(len ? len : 1);
  (*env)->GetByteArrayRegion(env, b, ofs, len, bytes);
  return wrap(type, len, bytes);
}

/* A new object of type holding one value: a long, or the target of a weak reference. */
static jint wrap_value(int type, jlong value) {
  pthread_mutex_lock(&vm_lock);
  jint ref = new_ref(type, 0, NULL);
  refs[ref].value = value;
  pthread_mutex_unlock(&vm_lock);
  return ref;
}

JNIEXPORT jint JNICALL VM(wrapUTF8String)(JNIEnv *env, jobject vm, jbyteArray b, jint ofs, jint len) {
  return wrap_bytes(env, T_STRING, b, ofs, len);
}

JNIEXPORT jstring JNICALL VM(loadString__I)(JNIEnv *env, jobject vm, jint ref) {
  if (ref == 0) return NULL;
  pthread_mutex_lock(&vm_lock);
  Ref *r = get_ref(env, ref, T_STRING);
  jstring s = NULL;
  if (r) {
    const unsigned char *u = r->data;
    jchar *chars = malloc((r->length + 1) * sizeof(jchar));
    int n = 0;
    for (int i = 0; i < r->length; n++) {
      if (u[i] < 0x80) {
        chars[n] = u[i++];
      } else if ((u[i] & 0xe0) == 0xc0 && i + 1 < r->length) {
        chars[n] = (u[i] & 0x1f) << 6 | (u[i + 1] & 0x3f);
        i += 2;
      } else if (i + 2 < r->length) {
        chars[n] = (u[i] & 0x0f) << 12 | (u[i + 1] & 0x3f) << 6 | (u[i + 2] & 0x3f);
        i += 3;
      } else {
        chars[n] = 0xfffd;
        i = r->length;
      }
    }
    s = (*env)->NewString(env, chars, n);
    free(chars);
  }
  pthread_mutex_unlock(&vm_lock);
  return s;
}

JNIEXPORT jint JNICALL VM(getNativeType)(JNIEnv *env, jobject vm, jint ref) {
  pthread_mutex_lock(&vm_lock);
  Ref *r = get_ref(env, ref, 0);
  jint type = r ? r->type : 0;
  pthread_mutex_unlock(&vm_lock);
  return type;
}

JNIEXPORT jint JNICALL VM(wrapNativeByteArrayData)(JNIEnv *env, jobject vm, jbyteArray b, jint s, jint l) {
  return wrap_bytes(env, T_BYTES, b, s, l);
}

JNIEXPORT jint JNICALL VM(wrapNativeIntArrayData)(JNIEnv *env, jobject vm, jintArray a, jint idx, jint length) {
  jint *ints = malloc((length ? length : 1) * sizeof(jint));
  (*env)->GetIntArrayRegion(env, a, idx, length, ints);
  return wrap(T_INTS, length, ints);
}

static int size_of(JNIEnv *env, jint ref, int type) {
  pthread_mutex_lock(&vm_lock);
  Ref *r = get_ref(env, ref, type);
  int length = r ? r->length : 0;
  pthread_mutex_unlock(&vm_lock);
  return length;
}

JNIEXPORT jint JNICALL VM(getNativeByteArraySize)(JNIEnv *env, jobject vm, jint ref) { return size_of(env, ref, T_BYTES); }
JNIEXPORT jint JNICALL VM(getNativeIntArraySize)(JNIEnv *env, jobject vm, jint ref) { return size_of(env, ref, T_INTS); }
JNIEXPORT jint JNICALL VM(getNativeArraySize)(JNIEnv *env, jobject vm, jint ref) { return size_of(env, ref, T_REFS); }

/* Locks the VM and gives the array ref when offset and length lie within it; else throws. */
static Ref *checked(JNIEnv *env, jint ref, int type, jint offset, jint length) {
  pthread_mutex_lock(&vm_lock);
  Ref *r = get_ref(env, ref, type);
  if (r && (offset < 0 || length < 0 || offset > r->length - length)) {
    char message[80];
    snprintf(message, sizeof message, "%d + %d outside VM array %d of %d", offset, length, ref, r->length);
    throw_new(env, "java/lang/ArrayIndexOutOfBoundsException", message);
    r = NULL;
  }
  if (!r) pthread_mutex_unlock(&vm_lock);
  return r;
}

JNIEXPORT void JNICALL VM(checkNativeArrayAccess)(JNIEnv *env, jobject vm, jint ref, jint offset, jint length) {
  if (checked(env, ref, T_REFS, offset, length)) pthread_mutex_unlock(&vm_lock);
}

JNIEXPORT void JNICALL VM(checkNativeIntArrayAccess)(JNIEnv *env, jobject vm, jint ref, jint offset, jint length) {
  if (checked(env, ref, T_INTS, offset, length)) pthread_mutex_unlock(&vm_lock);
}

JNIEXPORT void JNICALL VM(checkNativeByteArrayAccess)(JNIEnv *env, jobject vm, jint ref, jint offset, jint length) {
  if (checked(env, ref, T_BYTES, offset, length)) pthread_mutex_unlock(&vm_lock);
}

JNIEXPORT jbyteArray JNICALL VM(getNativeByteArrayData)(JNIEnv *env, jobject vm, jint ref, jint idx, jint length) {
  Ref *r = checked(env, ref, T_BYTES, idx, length);
  if (!r) return NULL;
  jbyteArray result = (*env)->NewByteArray(env, length);
  (*env)->SetByteArrayRegion(env, result, 0, length, (jbyte *) r->data + idx);
  pthread_mutex_unlock(&vm_lock);
  return result;
}

static jintArray int_data(JNIEnv *env, jint ref, int type, jint idx, jint length) {
  Ref *r = checked(env, ref, type, idx, length);
  if (!r) return NULL;
  jintArray result = (*env)->NewIntArray(env, length);
  (*env)->SetIntArrayRegion(env, result, 0, length, (jint *) r->data + idx);
  pthread_mutex_unlock(&vm_lock);
  return result;
}

JNIEXPORT jintArray JNICALL VM(getNativeIntArrayData)(JNIEnv *env, jobject vm, jint ref, jint idx, jint length) {
  return int_data(env, ref, T_INTS, idx, length);
}

JNIEXPORT jintArray JNICALL VM(getNativeArrayData)(JNIEnv *env, jobject vm, jint ref, jint idx, jint length) {
  return int_data(env, ref, T_REFS, idx, length);
}

JNIEXPORT void JNICALL VM(setNativeByteArrayData)(JNIEnv *env, jobject vm, jbyteArray data, jint idx, jint ref, jint idx2, jint length) {
  Ref *r = checked(env, ref, T_BYTES, idx2, length);
  if (!r) return;
  (*env)->GetByteArrayRegion(env, data, idx, length, (jbyte *) r->data + idx2);
  pthread_mutex_unlock(&vm_lock);
}

JNIEXPORT void JNICALL VM(setNativeIntArrayData)(JNIEnv *env, jobject vm, jintArray data, jint idx, jint ref, jint idx2, jint length) {
  Ref *r = checked(env, ref, T_INTS, idx2, length);
  if (!r) return;
  (*env)->GetIntArrayRegion(env, data, idx, length, (jint *) r->data + idx2);
  pthread_mutex_unlock(&vm_lock);
}

JNIEXPORT void JNICALL VM(allocateNativeArrayData)(JNIEnv *env, jobject vm, jint size) {
  pthread_mutex_lock(&vm_lock);
  builder_size = 0;
  builder = grow(builder, &builder_cap, size, sizeof(jint));
  pthread_mutex_unlock(&vm_lock);
}

JNIEXPORT void JNICALL VM(nativeArrayDataAdd)(JNIEnv *env, jobject vm, jint ref) {
  push(&builder, &builder_size, &builder_cap, ref);
}

JNIEXPORT jint JNICALL VM(wrapNativeArrayData)(JNIEnv *env, jobject vm) {
  pthread_mutex_lock(&vm_lock);
  jint ref = new_ref(T_REFS, builder_size, copy_of(builder, builder_size * sizeof(jint)));
  builder_size = 0;
  pthread_mutex_unlock(&vm_lock);
  return ref;
}

JNIEXPORT jint JNICALL VM(wrapLong)(JNIEnv *env, jobject vm, jlong value) {
  return wrap_value(T_LONG, value);
}

JNIEXPORT jlong JNICALL VM(loadLong)(JNIEnv *env, jobject vm, jint ref) {
  pthread_mutex_lock(&vm_lock);
  Ref *r = get_ref(env, ref, T_LONG);
  jlong value = r ? r->value : 0;
  pthread_mutex_unlock(&vm_lock);
  return value;
}

JNIEXPORT jint JNICALL VM(allocateWeakReference_1n)(JNIEnv *env, jobject vm, jint data, jint target) {
  return wrap_value(T_WEAK, target);
}

JNIEXPORT void JNICALL VM(gc_1n)(JNIEnv *env, jobject vm, jint level, jintArray cache) {
  pthread_mutex_lock(&vm_lock);
  gc_count++;
  pthread_mutex_unlock(&vm_lock);
  vm_log("collectGarbage %d", level);
}

JNIEXPORT jint JNICALL VM(gcCounter)(JNIEnv *env, jobject vm) { return gc_count; }

JNIEXPORT void JNICALL VM(finalize_1n)(JNIEnv *env, jobject vm) {}

JNIEXPORT void JNICALL VM(loadProgram_1n)(JNIEnv *env, jobject vm, jbyteArray p, jint l1, jbyteArray sd, jint l2, jboolean b) {
  pthread_mutex_lock(&vm_lock);
  free(program);
  program = malloc(l1 ? l1 : 1);
  program_length = l1;
  (*env)->GetByteArrayRegion(env, p, 0, l1, (jbyte *) program);
  pthread_mutex_unlock(&vm_lock);
  vm_log("loadProgram %d bytes", l1);
}

JNIEXPORT void JNICALL VM(throwNewException)(JNIEnv *env, jobject vm, jint code, jstring message) {
  const char *text = (*env)->GetStringUTFChars(env, message, NULL);
  pthread_mutex_lock(&vm_lock);
  free(pending_exception);
  pending_exception = malloc(strlen(text) + 16);
  sprintf(pending_exception, "%d: %s", code, text);
  pthread_mutex_unlock(&vm_lock);
  (*env)->ReleaseStringUTFChars(env, message, text);
}

/* Runs `what`: logs it, and raises the exception the program was given, if any. */
static void run(JNIEnv *env, const char *what, jint n) {
  vm_log("%s %d", what, n);
  pthread_mutex_lock(&vm_lock);
  char *exception = pending_exception;
  pending_exception = NULL;
  pthread_mutex_unlock(&vm_lock);
  if (exception) {
    throw_new(env, "java/lang/RuntimeException", exception);
    free(exception);
  }
}

JNIEXPORT void JNICALL VM(finishInitialization)(JNIEnv *env, jobject vm) {
  run(env, program_length > 0 ? "finishInitialization" : "finishInitialization without program", program_length);
}

JNIEXPORT void JNICALL VM(invokeEntry)(JNIEnv *env, jobject vm, jint n) { run(env, "invokeEntry", n); }
JNIEXPORT void JNICALL VM(invokeFunction)(JNIEnv *env, jobject vm, jint n) { run(env, "invokeFunction", n); }

/* ---------------- images ---------------- */

typedef struct { jbyteArray array; uint32_t *pixels; int width, height; } Image;

static int image_open(JNIEnv *env, jobject image, Image *out) {
  static jfieldID data_field;
  if (!data_field) {
    data_field = (*env)->GetFieldID(env, (*env)->FindClass(env, "com/opera/mini/android/AndroidImage"), "data", "[B");
  }
  out->array = (*env)->GetObjectField(env, image, data_field);
  jsize length = out->array ? (*env)->GetArrayLength(env, out->array) : 0;
  if (length < 8) {
    throw_new(env, "java/lang/IllegalArgumentException", "not an image");
    return 0;
  }
  out->pixels = (uint32_t *) (*env)->GetByteArrayElements(env, out->array, NULL);
  memcpy(&out->width, (char *) out->pixels + length - 8, 4);
  memcpy(&out->height, (char *) out->pixels + length - 4, 4);
  return 1;
}

static void image_close(JNIEnv *env, Image *image, int changed) {
  (*env)->ReleaseByteArrayElements(env, image->array, (jbyte *) image->pixels, changed ? 0 : JNI_ABORT);
}

static jbyteArray image_new(JNIEnv *env, int width, int height, uint32_t **pixels) {
  int count = width * height;
  jbyteArray array = (*env)->NewByteArray(env, count * 4 + 8);
  if (!array) return NULL;
  uint32_t *p = (uint32_t *) (*env)->GetByteArrayElements(env, array, NULL);
  memcpy((char *) p + count * 4, &width, 4);
  memcpy((char *) p + count * 4 + 4, &height, 4);
  *pixels = p;
  return array;
}

static void image_done(JNIEnv *env, jbyteArray array, uint32_t *pixels) {
  (*env)->ReleaseByteArrayElements(env, array, (jbyte *) pixels, 0);
}

#define IMG(name) Java_com_opera_mini_android_AndroidImage_##name

JNIEXPORT void JNICALL IMG(nativeStaticInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL IMG(finalize)(JNIEnv *env, jobject image) {}

JNIEXPORT void JNICALL IMG(nativeInitImage)(JNIEnv *env, jobject image) {
  Image i;
  if (image_open(env, image, &i)) image_close(env, &i, 0);
}

JNIEXPORT jint JNICALL IMG(getWidth)(JNIEnv *env, jobject image) {
  Image i;
  if (!image_open(env, image, &i)) return 0;
  image_close(env, &i, 0);
  return i.width;
}

JNIEXPORT jint JNICALL IMG(getHeight)(JNIEnv *env, jobject image) {
  Image i;
  if (!image_open(env, image, &i)) return 0;
  image_close(env, &i, 0);
  return i.height;
}

#define CREATOR(name) Java_com_opera_mini_android_AndroidImageCreator_##name

JNIEXPORT jbyteArray JNICALL CREATOR(createMutableImage)(JNIEnv *env, jclass cls, jint width, jint height, jboolean alpha) {
  uint32_t *pixels;
  jbyteArray array = image_new(env, width, height, &pixels);
  if (!array) return NULL;
  for (int i = 0; i < width * height; i++) pixels[i] = alpha ? 0 : 0xff000000u;
  image_done(env, array, pixels);
  return array;
}

JNIEXPORT jbyteArray JNICALL CREATOR(createImmutableImage)(JNIEnv *env, jclass cls, jintArray rgb, jint width, jint height, jboolean processAlpha, jboolean option) {
  uint32_t *pixels;
  jbyteArray array = image_new(env, width, height, &pixels);
  if (!array) return NULL;
  (*env)->GetIntArrayRegion(env, rgb, 0, width * height, (jint *) pixels);
  if (!processAlpha) {
    for (int i = 0; i < width * height; i++) pixels[i] |= 0xff000000u;
  }
  image_done(env, array, pixels);
  return array;
}

/* Where target position t of size target falls in a source of size source with insets kept. */
static int nine_patch(int t, int target, int source, int before, int after) {
  if (t < before) return t;
  if (t >= target - after) return source - (target - t);
  int middle = target - before - after;
  return middle <= 0 ? before : before + (t - before) * (source - before - after) / middle;
}

JNIEXPORT jbyteArray JNICALL CREATOR(createNinePatchImageFromRegion)(JNIEnv *env, jclass cls, jobject source,
    jint x, jint y, jint width, jint height, jint targetWidth, jint targetHeight,
    jint left, jint top, jint right, jint bottom, jint mode, jboolean hasAlpha, jboolean scale) {
  Image src;
  if (!image_open(env, source, &src)) return NULL;
  uint32_t *pixels;
  jbyteArray array = image_new(env, targetWidth, targetHeight, &pixels);
  if (array) {
    for (int ty = 0; ty < targetHeight; ty++) {
      int sy = y + nine_patch(ty, targetHeight, height, top, bottom);
      for (int tx = 0; tx < targetWidth; tx++) {
        int sx = x + nine_patch(tx, targetWidth, width, left, right);
        int inside = sx >= 0 && sy >= 0 && sx < src.width && sy < src.height;
        pixels[ty * targetWidth + tx] = inside ? src.pixels[sy * src.width + sx] : 0;
      }
    }
    image_done(env, array, pixels);
  }
  image_close(env, &src, 0);
  return array;
}

/* ---------------- graphics ---------------- */

typedef struct { Image image; int cx, cy, cw, ch; } Target;

static int target_open(JNIEnv *env, jobject g, Target *t) {
  jclass cls = (*env)->FindClass(env, "com/opera/mini/android/AndroidGraphics");
  jobject image = (*env)->GetObjectField(env, g, (*env)->GetFieldID(env, cls, "target", "Lcom/opera/mini/android/AndroidImage;"));
  t->cx = (*env)->GetIntField(env, g, (*env)->GetFieldID(env, cls, "cx", "I"));
  t->cy = (*env)->GetIntField(env, g, (*env)->GetFieldID(env, cls, "cy", "I"));
  t->cw = (*env)->GetIntField(env, g, (*env)->GetFieldID(env, cls, "cw", "I"));
  t->ch = (*env)->GetIntField(env, g, (*env)->GetFieldID(env, cls, "ch", "I"));
  return image_open(env, image, &t->image);
}

static int visible(Target *t, int x, int y) {
  return x >= t->cx && y >= t->cy && x < t->cx + t->cw && y < t->cy + t->ch
      && x >= 0 && y >= 0 && x < t->image.width && y < t->image.height;
}

static void fill(Target *t, int x, int y, int width, int height, uint32_t color) {
  for (int j = y; j < y + height; j++) {
    for (int i = x; i < x + width; i++) {
      if (visible(t, i, j)) t->image.pixels[j * t->image.width + i] = color;
    }
  }
}

static uint32_t blend(uint32_t src, uint32_t dst) {
  uint32_t a = src >> 24, out = 0;
  for (int shift = 0; shift < 24; shift += 8) {
    uint32_t s = src >> shift & 0xff, d = dst >> shift & 0xff;
    out |= ((s * a + d * (255 - a)) / 255) << shift;
  }
  return out | (a + (dst >> 24) * (255 - a) / 255) << 24;
}

#define GFX(name) Java_com_opera_mini_android_AndroidGraphics_##name

JNIEXPORT void JNICALL GFX(nativeStaticInit)(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL GFX(nativeResetPageHeaviness)(JNIEnv *env, jclass cls) { vm_log("resetPageHeaviness"); }

JNIEXPORT void JNICALL GFX(fillRect)(JNIEnv *env, jobject g, jint x, jint y, jint width, jint height, jint color) {
  Target t;
  if (!target_open(env, g, &t)) return;
  fill(&t, x, y, width, height, color);
  image_close(env, &t.image, 1);
}

/* scanlength counts ints: the distance between the starts of two rows in rgb. */
JNIEXPORT void JNICALL GFX(drawRGB)(JNIEnv *env, jobject g, jintArray rgb, jint offset, jint scanlength,
    jint x, jint y, jint width, jint height, jboolean processAlpha) {
  Target t;
  if (!target_open(env, g, &t)) return;
  jsize length = (*env)->GetArrayLength(env, rgb);
  jint *src = (*env)->GetIntArrayElements(env, rgb, NULL);
  for (int j = 0; j < height; j++) {
    for (int i = 0; i < width; i++) {
      int k = offset + j * scanlength + i;
      if (k < 0 || k >= length || !visible(&t, x + i, y + j)) continue;
      uint32_t *dst = &t.image.pixels[(y + j) * t.image.width + x + i];
      *dst = processAlpha ? blend(src[k], *dst) : (uint32_t) src[k];
    }
  }
  (*env)->ReleaseIntArrayElements(env, rgb, src, JNI_ABORT);
  image_close(env, &t.image, 1);
}

static int font_size(JNIEnv *env, jobject font) {
  jclass cls = (*env)->GetObjectClass(env, font);
  return (*env)->GetIntField(env, font, (*env)->GetFieldID(env, cls, "fontSize", "I"));
}

static int cell_width(int size) { return size / 2 > 0 ? size / 2 : 1; }

static void draw_cells(JNIEnv *env, jobject g, int count, int x, int y, jobject font, jint color) {
  Target t;
  if (!target_open(env, g, &t)) return;
  int size = font_size(env, font), cell = cell_width(size);
  for (int i = 0; i < count; i++) {
    fill(&t, x + i * cell, y, cell > 1 ? cell - 1 : 1, size, color);
  }
  image_close(env, &t.image, 1);
}

JNIEXPORT void JNICALL GFX(nativeDrawString)(JNIEnv *env, jobject g, jstring s, jint x, jint y, jobject font, jint color) {
  draw_cells(env, g, (*env)->GetStringLength(env, s), x, y, font, color);
}

JNIEXPORT void JNICALL GFX(nativeDrawChars)(JNIEnv *env, jobject g, jcharArray chars, jint offset, jint length, jint x, jint y, jobject font, jint color) {
  draw_cells(env, g, length, x, y, font, color);
}

/* Small text against a known background: drawn in textColor. */
JNIEXPORT void JNICALL GFX(drawChars2)(JNIEnv *env, jobject g, jcharArray chars, jint offset, jint length, jint x, jint y,
    jint color, jobject font, jint textColor, jint backgroundColor, jint edgeColor) {
  draw_cells(env, g, length, x, y, font, textColor);
}

/* ---------------- fonts ---------------- */

#define FONT(name) Java_com_opera_mini_android_AndroidFont_##name

JNIEXPORT jint JNICALL FONT(nativeGetHeight)(JNIEnv *env, jobject font) { return font_size(env, font); }
JNIEXPORT jint JNICALL FONT(nativeGetBaselinePosition)(JNIEnv *env, jobject font) { int s = font_size(env, font); return s - s / 5; }
JNIEXPORT jint JNICALL FONT(nativeStringWidth)(JNIEnv *env, jobject font, jstring s) {
  return (*env)->GetStringLength(env, s) * cell_width(font_size(env, font));
}
JNIEXPORT jint JNICALL FONT(nativeCharsWidth)(JNIEnv *env, jobject font, jcharArray chars, jint offset, jint length) {
  return length * cell_width(font_size(env, font));
}

static int font_face(JNIEnv *env, jobject font) {
  jclass cls = (*env)->GetObjectClass(env, font);
  return (*env)->GetIntField(env, font, (*env)->GetFieldID(env, cls, "face", "I"));
}

JNIEXPORT jboolean JNICALL FONT(hasSerifs)(JNIEnv *env, jobject font) { return font_face(env, font) == 128; }
JNIEXPORT jboolean JNICALL FONT(isMonospace)(JNIEnv *env, jobject font) { return font_face(env, font) == 32; }
JNIEXPORT void JNICALL FONT(finalize)(JNIEnv *env, jobject font) {}

/* ---------------- application ---------------- */

#define APP(name) Java_com_opera_mini_android_AndroidApplication_##name

JNIEXPORT jboolean JNICALL APP(nativeStaticInit)(JNIEnv *env, jclass cls) { return JNI_TRUE; }

JNIEXPORT void JNICALL APP(nativeInit)(JNIEnv *env, jobject app, jstring language) {
  const char *text = (*env)->GetStringUTFChars(env, language, NULL);
  vm_log("init language %s", text);
  (*env)->ReleaseStringUTFChars(env, language, text);
}

JNIEXPORT void JNICALL APP(nativePaint)(JNIEnv *env, jobject app, jobject vm, jobject g, jint flags,
    jint x, jint y, jint width, jint height) {
  Target t;
  if (!target_open(env, g, &t)) return;
  fill(&t, x, y, width, height, PAGE_BACKGROUND);
  image_close(env, &t.image, 1);
  vm_log("paint %d,%d %dx%d", x, y, width, height);
}
