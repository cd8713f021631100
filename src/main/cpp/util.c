/*
 * Native side of AShMem: keeps the one active shared-memory binding (a mapped SharedMemory, or a
 * file descriptor mapped here, the legacy binding) and copies between it and a Bitmap or a byte
 * array. The Java side synchronizes every call on the class.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#ifdef __ANDROID__
#include <sys/ioctl.h>
#include <linux/ashmem.h>
#endif

static jobject sharedMemoryRef = NULL;
static jobject byteBufferRef = NULL;
static jobject fileDescriptorRef = NULL;

/* the active binding */
static void *address = NULL;
static jlong size = 0;
static jboolean legacy = JNI_FALSE;


static void deleteRef(JNIEnv *env, jobject *ref)
{
    if (*ref != NULL)
        (*env)->DeleteGlobalRef(env, *ref);
    *ref = NULL;
}


static jobject newLocalRef(JNIEnv *env, jobject ref)
{
    return ref != NULL ? (*env)->NewLocalRef(env, ref) : NULL;
}


static jboolean clear(JNIEnv *env)
{
    deleteRef(env, &sharedMemoryRef);
    deleteRef(env, &byteBufferRef);
    if (!legacy)
    {
        address = NULL;
        size = 0;
    }
    return JNI_TRUE;
}


static jboolean unbind(JNIEnv *env)
{
    if (legacy)
    {
        if (address != NULL)
            munmap(address, (size_t) size);
        address = NULL;
        size = 0;
        legacy = JNI_FALSE;
    }
    deleteRef(env, &fileDescriptorRef);
    return JNI_TRUE;
}


JNIEXPORT jboolean JNICALL Java_com_cydario_lecturepresentations_AShMem_isashmemlegacy(JNIEnv *env, jclass cls)
{
    return legacy;
}


JNIEXPORT jobject JNICALL Java_com_cydario_lecturepresentations_AShMem_getashmemsharedmemory(JNIEnv *env, jclass cls)
{
    return newLocalRef(env, sharedMemoryRef);
}


JNIEXPORT jobject JNICALL Java_com_cydario_lecturepresentations_AShMem_getashmemfiledescriptor(JNIEnv *env, jclass cls)
{
    return newLocalRef(env, fileDescriptorRef);
}


JNIEXPORT jobject JNICALL Java_com_cydario_lecturepresentations_AShMem_getashmembytebuffer(JNIEnv *env, jclass cls)
{
    return newLocalRef(env, byteBufferRef);
}


JNIEXPORT jboolean JNICALL Java_com_cydario_lecturepresentations_AShMem_clearashmem(JNIEnv *env, jclass cls)
{
    return clear(env);
}


JNIEXPORT jboolean JNICALL Java_com_cydario_lecturepresentations_AShMem_initashmem(JNIEnv *env, jclass cls, jobject sharedMemory, jint sharedMemBytesSize, jobject byteBuffer)
{
    if (legacy)
        unbind(env);
    clear(env);

    sharedMemoryRef = (*env)->NewGlobalRef(env, sharedMemory);
    byteBufferRef = (*env)->NewGlobalRef(env, byteBuffer);
    address = (*env)->GetDirectBufferAddress(env, byteBuffer);
    size = sharedMemBytesSize;
    return address != NULL;
}


JNIEXPORT jboolean JNICALL Java_com_cydario_lecturepresentations_AShMem_bindashmem(JNIEnv *env, jclass cls, jobject pfd, jint fd)
{
    jlong fdSize;
    void *mapped;

    if (legacy)
        unbind(env);

#ifdef __ANDROID__
    fdSize = ioctl(fd, ASHMEM_GET_SIZE, NULL);
#else
    struct stat st;
    fdSize = fstat(fd, &st) == 0 ? (jlong) st.st_size : -1;
#endif
    if (fdSize <= 0)
        return JNI_FALSE;

    mapped = mmap(NULL, (size_t) fdSize, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
    if (mapped == MAP_FAILED)
        return JNI_FALSE;

    fileDescriptorRef = (*env)->NewGlobalRef(env, pfd);
    address = mapped;
    size = fdSize;
    legacy = JNI_TRUE;
    return JNI_TRUE;
}


JNIEXPORT jboolean JNICALL Java_com_cydario_lecturepresentations_AShMem_unbindashmem(JNIEnv *env, jclass cls)
{
    return unbind(env);
}


/*
 * Copies n bytes between the bound memory and the bitmap's pixels through the bitmap's own
 * copyPixelsToBuffer / copyPixelsFromBuffer, which take whole bitmaps only: a shorter copy goes
 * through a buffer of the bitmap's size.
 */
static jboolean copyBitmap(JNIEnv *env, jobject bitmap, jint n, jboolean toBitmap)
{
    jclass bitmapClass;
    jmethodID getByteCount, copyPixelsToBuffer, copyPixelsFromBuffer;
    jint byteCount;
    void *pixels;

    if (address == NULL || bitmap == NULL || n < 0 || n > size)
        return JNI_FALSE;

    bitmapClass = (*env)->GetObjectClass(env, bitmap);
    getByteCount = (*env)->GetMethodID(env, bitmapClass, "getByteCount", "()I");
    copyPixelsToBuffer = (*env)->GetMethodID(env, bitmapClass, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V");
    copyPixelsFromBuffer = (*env)->GetMethodID(env, bitmapClass, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
    byteCount = (*env)->CallIntMethod(env, bitmap, getByteCount);
    if ((*env)->ExceptionCheck(env) || n > byteCount)
        return JNI_FALSE;

    if (n == byteCount)
    {
        (*env)->CallVoidMethod(env, bitmap, toBitmap ? copyPixelsFromBuffer : copyPixelsToBuffer, (*env)->NewDirectByteBuffer(env, address, n));
    }
    else
    {
        /* the bitmap's current pixels, of which the first n bytes are then replaced or taken */
        pixels = malloc((size_t) byteCount);
        if (pixels == NULL)
            return JNI_FALSE;
        (*env)->CallVoidMethod(env, bitmap, copyPixelsToBuffer, (*env)->NewDirectByteBuffer(env, pixels, byteCount));
        if (!(*env)->ExceptionCheck(env))
        {
            if (toBitmap)
            {
                memcpy(pixels, address, (size_t) n);
                (*env)->CallVoidMethod(env, bitmap, copyPixelsFromBuffer, (*env)->NewDirectByteBuffer(env, pixels, byteCount));
            }
            else
                memcpy(address, pixels, (size_t) n);
        }
        free(pixels);
    }

    if ((*env)->ExceptionCheck(env))
    {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}


static jboolean copyArray(JNIEnv *env, jbyteArray array, jint n, jboolean toArray)
{
    if (address == NULL || array == NULL || n < 0 || n > size || n > (*env)->GetArrayLength(env, array))
        return JNI_FALSE;

    if (toArray)
        (*env)->SetByteArrayRegion(env, array, 0, n, (const jbyte *) address);
    else
        (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) address);
    return JNI_TRUE;
}


JNIEXPORT jboolean JNICALL Java_com_cydario_lecturepresentations_AShMem_bitmap2ashmem(JNIEnv *env, jclass cls, jobject bitmap, jint sharedMemBytesSize)
{
    return copyBitmap(env, bitmap, sharedMemBytesSize, JNI_FALSE);
}


JNIEXPORT jboolean JNICALL Java_com_cydario_lecturepresentations_AShMem_ashmem2bitmap(JNIEnv *env, jclass cls, jobject bitmap, jint sharedMemBytesSize)
{
    return copyBitmap(env, bitmap, sharedMemBytesSize, JNI_TRUE);
}


JNIEXPORT jboolean JNICALL Java_com_cydario_lecturepresentations_AShMem_bitmaparray2ashmem(JNIEnv *env, jclass cls, jbyteArray array, jint sharedMemBytesSize)
{
    return copyArray(env, array, sharedMemBytesSize, JNI_FALSE);
}


JNIEXPORT jboolean JNICALL Java_com_cydario_lecturepresentations_AShMem_ashmem2bitmaparray(JNIEnv *env, jclass cls, jbyteArray array, jint sharedMemBytesSize)
{
    return copyArray(env, array, sharedMemBytesSize, JNI_TRUE);
}
