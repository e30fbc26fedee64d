// nc_rt: the native half of com.sun.nc.
// Every long handle that these natives return for an object addresses one Container, which holds
// the object: a typed array, an address or a string. A view (toAddress, NcArray.GetAt) holds what
// it views without owning it, so disposing a view never frees the viewed object.
#include <cstdint>
#include <cstring>
#include <stdexcept>
#include <string>

#include "com_sun_nc_Address.h"
#include "com_sun_nc_NCTString.h"
#include "com_sun_nc_NcArray.h"
#include "com_sun_nc_NcByteArray.h"
#include "com_sun_nc_NcDoubleArray.h"
#include "com_sun_nc_NcFloatArray.h"
#include "com_sun_nc_NcIntArray.h"
#include "com_sun_nc_NcLlongArray.h"
#include "com_sun_nc_NcLongArray.h"
#include "com_sun_nc_NcRuntime.h"
#include "com_sun_nc_NcShortArray.h"

namespace {

struct Runtime {};

struct Container {
  void *obj;               // the native object; null when the handle holds none
  size_t size;             // bytes of one element, what NcArray._setAt copies
  void (*release)(void *); // frees obj as it was allocated; null for a view
  ~Container() { if (release) release(obj); }
};

template <class T> void deleteOne(void *p) { delete static_cast<T *>(p); }
template <class T> void deleteArray(void *p) { delete[] static_cast<T *>(p); }

Container *at(jlong handle) { return reinterpret_cast<Container *>(static_cast<intptr_t>(handle)); }

// Returns the handle of a new container for obj; obj is released if the container can't be made.
jlong wrap(void *obj, size_t size, void (*release)(void *)) {
  try {
    return static_cast<jlong>(reinterpret_cast<intptr_t>(new Container{obj, size, release}));
  } catch (...) {
    if (release) release(obj);
    throw;
  }
}

// Throws com.sun.nc.NativeException: with the message what, or through its default constructor.
void throwNative(JNIEnv *env, const char *what) {
  jclass cls = env->FindClass("com/sun/nc/NativeException");
  if (!cls) return; // FindClass left its own error pending
  if (what) {
    env->ThrowNew(cls, what);
  } else if (jobject e = env->NewObject(cls, env->GetMethodID(cls, "<init>", "()V"))) {
    env->Throw(static_cast<jthrowable>(e));
  }
}

// Runs body so that no C++ exception escapes into the JVM.
template <class F> auto guarded(JNIEnv *env, F body) -> decltype(body()) {
  try {
    return body();
  } catch (const std::exception &e) {
    throwNative(env, e.what());
  } catch (...) {
    throwNative(env, nullptr);
  }
  return decltype(body())();
}

jlong view(JNIEnv *env, void *obj, size_t size) {
  return guarded(env, [=] { return wrap(obj, size, nullptr); });
}

template <class T> jlong newArray(JNIEnv *env, jint n) {
  return guarded(env, [n] { return wrap(new T[n](), sizeof(T), deleteArray<T>); });
}

template <class T> T &element(jlong handle, jint offset) {
  return static_cast<T *>(at(handle)->obj)[offset];
}

} // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_com_sun_nc_NcRuntime_runtime_1init(JNIEnv *env, jclass) {
  return guarded(env, [] { return static_cast<jlong>(reinterpret_cast<intptr_t>(new Runtime)); });
}

JNIEXPORT void JNICALL Java_com_sun_nc_NcRuntime_runtime_1fini(JNIEnv *, jclass, jlong rt) {
  delete reinterpret_cast<Runtime *>(static_cast<intptr_t>(rt));
}

JNIEXPORT jboolean JNICALL Java_com_sun_nc_NcRuntime_nullObjectPointer(JNIEnv *, jclass, jlong obj) {
  return obj == 0 || at(obj)->obj == nullptr;
}

JNIEXPORT jboolean JNICALL Java_com_sun_nc_NcRuntime_sameObject(JNIEnv *, jclass, jlong obj1,
                                                                jlong obj2) {
  return obj1 != 0 && obj2 != 0 && at(obj1)->obj != nullptr && at(obj1)->obj == at(obj2)->obj;
}

// The container frees its object as it was allocated, so isArray needs no use here.
JNIEXPORT void JNICALL Java_com_sun_nc_NcRuntime_dispose(JNIEnv *, jclass, jlong obj, jboolean) {
  delete at(obj);
}

JNIEXPORT jlong JNICALL Java_com_sun_nc_Address__1Address(JNIEnv *env, jclass, jlong) {
  return guarded(env, [] { return wrap(new void *(), sizeof(void *), deleteOne<void *>); });
}

// A string is held as its UTF-16 code units, so any Java String converts back unchanged.
JNIEXPORT jlong JNICALL Java_com_sun_nc_NCTString__1NCTString(JNIEnv *env, jclass, jlong,
                                                              jstring s) {
  return guarded(env, [=] {
    if (!s) return wrap(nullptr, 0, nullptr);
    auto *copy = new std::u16string(env->GetStringLength(s), u'\0');
    env->GetStringRegion(s, 0, static_cast<jsize>(copy->size()), reinterpret_cast<jchar *>(&(*copy)[0]));
    return wrap(copy, 0, deleteOne<std::u16string>);
  });
}

JNIEXPORT jstring JNICALL Java_com_sun_nc_NCTString_NCTStringConvert(JNIEnv *env, jobject,
                                                                     jlong contRef) {
  auto *str = static_cast<std::u16string *>(at(contRef)->obj);
  if (!str) return nullptr;
  return env->NewString(reinterpret_cast<const jchar *>(str->data()), static_cast<jsize>(str->size()));
}

JNIEXPORT jlong JNICALL Java_com_sun_nc_NcArray__1getAt(JNIEnv *env, jclass, jlong, jlong containerRef,
                                                        jint baseOffs) {
  Container *array = at(containerRef);
  return view(env, static_cast<char *>(array->obj) + baseOffs * array->size, array->size);
}

JNIEXPORT void JNICALL Java_com_sun_nc_NcArray__1setAt(JNIEnv *env, jclass, jlong, jlong containerRef,
                                                       jlong assoCntnRef, jint baseOffs) {
  guarded(env, [=] {
    Container *array = at(containerRef), *value = at(assoCntnRef);
    if (!value || !value->obj || value->size != array->size)
      throw std::invalid_argument("value does not fit an array element");
    std::memcpy(static_cast<char *>(array->obj) + baseOffs * array->size, value->obj, array->size);
  });
}

#define NC_ARRAY(Name, CType, JType)                                                              \
  JNIEXPORT jlong JNICALL Java_com_sun_nc_##Name##__1##Name(JNIEnv *env, jclass, jlong, jint n) { \
    return newArray<CType>(env, n);                                                               \
  }                                                                                               \
  JNIEXPORT jlong JNICALL Java_com_sun_nc_##Name##__1toAddress(JNIEnv *env, jclass, jlong,        \
                                                               jlong containerRef) {              \
    return view(env, at(containerRef)->obj, sizeof(CType));                                       \
  }                                                                                               \
  JNIEXPORT JType JNICALL Java_com_sun_nc_##Name##__1getValueAt(JNIEnv *, jclass, jlong,          \
                                                                jlong containerRef, jint offset) { \
    return element<CType>(containerRef, offset);                                                  \
  }                                                                                               \
  JNIEXPORT void JNICALL Java_com_sun_nc_##Name##__1setValueAt(JNIEnv *, jclass, jlong,           \
                                                               jlong containerRef, JType val,     \
                                                               jint offset) {                     \
    element<CType>(containerRef, offset) = static_cast<CType>(val);                               \
  }

NC_ARRAY(NcByteArray, signed char, jbyte)
NC_ARRAY(NcShortArray, short, jshort)
NC_ARRAY(NcIntArray, int, jint)
NC_ARRAY(NcLongArray, long, jlong)
NC_ARRAY(NcLlongArray, long long, jlong)
NC_ARRAY(NcFloatArray, float, jfloat)
NC_ARRAY(NcDoubleArray, double, jdouble)

} // extern "C"
