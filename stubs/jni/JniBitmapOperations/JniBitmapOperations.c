/*
 * Stand-in for the native library JniBitmapOperations (bitmap pixels held in native memory
 * and transformed there), which is not available here. Its native methods are added with
 * the media work.
 */
#include <jni.h>
