/*
 * Stand-in for the native library hlsstreaminglib (the app's FFmpeg-based video splitter,
 * converter and info extractor), which is not available here. Its native methods are added
 * with the media work.
 */
#include <jni.h>
