/*
 * Stand-in for the native library hlsstreaminglib (the app's FFmpeg-based video splitter,
 * converter, cutter and info extractor), which is not available here. It does no transcoding:
 *  - HLSSplitterProxy: initMedia checks that the video can be opened (else answers
 *    HLS_INIT_OPEN_INPUT_ERROR, the reason kept for getLastInitErrorReason); startReading
 *    writes the whole video as one chunk "<chunkDir>0.ts" (chunkDir is a folder path or a
 *    file name prefix, used as given), then calls back endSegment(chunk, seconds) and
 *    endFileProcessing(video).
 *  - ConvertVideoProxy.startConvert and EditVideo.startCut copy the input to the output
 *    (cut times, rotation and flags are not applied).
 *  - VideoInfoExtractor answers from the file's MP4 boxes (mvhd, and tkhd, mdhd, hdlr, stsd,
 *    stsz of the video track). Where the file has no such box the getters answer the fixed
 *    values: codec "unknown", width 0, height 0, frame rate 30 (30/1), bit rate 0, rotate "0".
 *  - SplitFileToChunksCommand.initMedia answers 0 for a readable video, -1 otherwise, and its
 *    startReading writes the chunk like the proxy's (only callbacks the object has are called).
 * Chunk length (seconds) is the video's duration when it can be read, else the chunk duration
 * passed to initMedia.
 */
#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HLS_INIT_NO_ERRORS "HLS_INIT_NO_ERRORS"
#define HLS_INIT_OPEN_INPUT_ERROR "HLS_INIT_OPEN_INPUT_ERROR"
#define HLS_INIT_ALLOC_OUTPUT_CONTEXT_ERROR "HLS_INIT_ALLOC_OUTPUT_CONTEXT_ERROR"

/* ---------- MP4 boxes ---------- */

typedef struct {
    int64_t duration_us;   /* from mvhd, -1 if unknown */
    int has_video;
    char codec[16];
    int width, height, rotate;
    int64_t samples;       /* video frames, from stsz */
    int64_t media_timescale, media_duration; /* from mdhd of the video track */
    int64_t file_size;
} MediaInfo;

static uint32_t be32(const unsigned char *p) {
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static uint64_t be64(const unsigned char *p) {
    return ((uint64_t) be32(p) << 32) | be32(p + 4);
}

#define TYPE(a, b, c, d) (((uint32_t) (a) << 24) | ((uint32_t) (b) << 16) | ((uint32_t) (c) << 8) | (uint32_t) (d))

/* Next box in [*pos, end): returns its type and sets body/body_end; 0 at the end. */
static uint32_t next_box(const unsigned char *buf, size_t *pos, size_t end, size_t *body, size_t *body_end) {
    if (*pos + 8 > end) return 0;
    uint64_t size = be32(buf + *pos);
    uint32_t type = be32(buf + *pos + 4);
    size_t header = 8;
    if (size == 1) {
        if (*pos + 16 > end) return 0;
        size = be64(buf + *pos + 8);
        header = 16;
    } else if (size == 0) {
        size = end - *pos;
    }
    if (size < header || *pos + size > end) return 0;
    *body = *pos + header;
    *body_end = *pos + size;
    *pos += size;
    return type;
}

static void read_trak(const unsigned char *buf, size_t pos, size_t end, MediaInfo *info) {
    size_t body, body_end;
    uint32_t type;
    int video = 0, width = 0, height = 0, rotate = 0;
    char codec[16] = "";
    int64_t samples = 0, timescale = 0, duration = 0;
    while ((type = next_box(buf, &pos, end, &body, &body_end)) != 0) {
        if (type == TYPE('t', 'k', 'h', 'd') && body_end - body >= 84) {
            size_t p = body + (buf[body] == 1 ? 4 + 32 : 4 + 20) + 16;
            if (p + 44 > body_end) continue;
            int32_t a = (int32_t) be32(buf + p), b = (int32_t) be32(buf + p + 4);
            if (a == 0 && b == 65536) rotate = 90;
            else if (a == -65536 && b == 0) rotate = 180;
            else if (a == 0 && b == -65536) rotate = 270;
            width = (int) (be32(buf + p + 36) >> 16);
            height = (int) (be32(buf + p + 40) >> 16);
        } else if (type == TYPE('m', 'd', 'i', 'a') || type == TYPE('m', 'i', 'n', 'f') || type == TYPE('s', 't', 'b', 'l')) {
            /* containers: walk into them by continuing in the body */
            pos = body;
            end = body_end;
        } else if (type == TYPE('m', 'd', 'h', 'd') && body_end - body >= 24) {
            if (buf[body] == 1 && body_end - body >= 36) {
                timescale = be32(buf + body + 20);
                duration = (int64_t) be64(buf + body + 24);
            } else {
                timescale = be32(buf + body + 12);
                duration = be32(buf + body + 16);
            }
        } else if (type == TYPE('h', 'd', 'l', 'r') && body_end - body >= 12) {
            video = be32(buf + body + 8) == TYPE('v', 'i', 'd', 'e');
        } else if (type == TYPE('s', 't', 's', 'd') && body_end - body >= 16) {
            uint32_t entry = be32(buf + body + 12);
            if (entry == TYPE('a', 'v', 'c', '1') || entry == TYPE('a', 'v', 'c', '3')) strcpy(codec, "h264");
            else if (entry == TYPE('h', 'v', 'c', '1') || entry == TYPE('h', 'e', 'v', '1')) strcpy(codec, "hevc");
            else if (entry == TYPE('m', 'p', '4', 'v')) strcpy(codec, "mpeg4");
            else if (entry == TYPE('s', '2', '6', '3')) strcpy(codec, "h263");
            else memcpy(codec, buf + body + 12, 4), codec[4] = 0;
        } else if (type == TYPE('s', 't', 's', 'z') && body_end - body >= 12) {
            samples = be32(buf + body + 8);
        }
    }
    if (video && !info->has_video) {
        info->has_video = 1;
        strcpy(info->codec, codec[0] ? codec : "unknown");
        info->width = width;
        info->height = height;
        info->rotate = rotate;
        info->samples = samples;
        info->media_timescale = timescale;
        info->media_duration = duration;
    }
}

/* 0 when the file was opened (boxes read as far as present), -1 when it can't be opened. */
static int read_media_info(const char *path, MediaInfo *info) {
    memset(info, 0, sizeof(*info));
    info->duration_us = -1;
    strcpy(info->codec, "unknown");
    FILE *f = fopen(path, "rb");
    if (f == NULL) return -1;
    fseek(f, 0, SEEK_END);
    info->file_size = ftell(f);
    int64_t pos = 0;
    unsigned char header[16];
    while (pos + 8 <= info->file_size) {
        fseek(f, pos, SEEK_SET);
        if (fread(header, 1, 8, f) != 8) break;
        uint64_t size = be32(header);
        uint32_t type = be32(header + 4);
        size_t header_size = 8;
        if (size == 1) {
            if (fread(header + 8, 1, 8, f) != 8) break;
            size = be64(header + 8);
            header_size = 16;
        } else if (size == 0) {
            size = info->file_size - pos;
        }
        if (size < header_size) break;
        if (type == TYPE('m', 'o', 'o', 'v') && size < (64u << 20)) {
            size_t length = size - header_size;
            unsigned char *moov = malloc(length);
            if (moov != NULL && fread(moov, 1, length, f) == length) {
                size_t p = 0, body, body_end;
                uint32_t t;
                while ((t = next_box(moov, &p, length, &body, &body_end)) != 0) {
                    if (t == TYPE('m', 'v', 'h', 'd') && body_end - body >= 20) {
                        int64_t timescale, duration;
                        if (moov[body] == 1 && body_end - body >= 32) {
                            timescale = be32(moov + body + 20);
                            duration = (int64_t) be64(moov + body + 24);
                        } else {
                            timescale = be32(moov + body + 12);
                            duration = be32(moov + body + 16);
                        }
                        if (timescale > 0) info->duration_us = duration * 1000000 / timescale;
                    } else if (t == TYPE('t', 'r', 'a', 'k')) {
                        read_trak(moov, body, body_end, info);
                    }
                }
            }
            free(moov);
            break;
        }
        pos += size;
    }
    fclose(f);
    return 0;
}

/* ---------- files ---------- */

static char last_error_reason[512] = "";

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (in == NULL) {
        snprintf(last_error_reason, sizeof(last_error_reason), "%s: %s", from, strerror(errno));
        return -1;
    }
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        snprintf(last_error_reason, sizeof(last_error_reason), "%s: %s", to, strerror(errno));
        fclose(in);
        return -2;
    }
    char buffer[65536];
    size_t read;
    int result = 0;
    while ((read = fread(buffer, 1, sizeof(buffer), in)) > 0) {
        if (fwrite(buffer, 1, read, out) != read) {
            snprintf(last_error_reason, sizeof(last_error_reason), "%s: %s", to, strerror(errno));
            result = -2;
            break;
        }
    }
    fclose(in);
    if (fclose(out) != 0 && result == 0) result = -2;
    return result;
}

static char *copy_string(JNIEnv *env, jstring value) {
    if (value == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

/* Calls a void callback of obj if it has one with that name and signature. */
static void call_back(JNIEnv *env, jobject obj, const char *name, const char *signature, ...) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, signature);
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, obj, method, args);
    va_end(args);
}

/* ---------- splitting ---------- */

static char *split_video_path = NULL;
static char *split_chunk_dir = NULL;
static float split_chunk_duration = 8;

static int split_check_input(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        snprintf(last_error_reason, sizeof(last_error_reason), "Could not open input %s: %s", path, strerror(errno));
        return -1;
    }
    fclose(f);
    last_error_reason[0] = 0;
    return 0;
}

static void split_start_reading(JNIEnv *env, jobject thiz) {
    if (split_video_path == NULL) return;
    if (split_chunk_dir != NULL) {
        size_t length = strlen(split_chunk_dir) + 8;
        char *chunk = malloc(length);
        snprintf(chunk, length, "%s0.ts", split_chunk_dir);
        if (copy_file(split_video_path, chunk) == 0) {
            MediaInfo info;
            float seconds = split_chunk_duration;
            if (read_media_info(split_video_path, &info) == 0 && info.duration_us >= 0) {
                seconds = info.duration_us / 1000000.0f;
            }
            jstring name = (*env)->NewStringUTF(env, chunk);
            call_back(env, thiz, "endSegment", "(Ljava/lang/String;F)V", name, (jdouble) seconds);
            (*env)->DeleteLocalRef(env, name);
        }
        free(chunk);
    }
    if ((*env)->ExceptionCheck(env)) return;
    jstring video = (*env)->NewStringUTF(env, split_video_path);
    call_back(env, thiz, "endFileProcessing", "(Ljava/lang/String;)V", video);
    (*env)->DeleteLocalRef(env, video);
}

JNIEXPORT void JNICALL
Java_ru_cyvavo_media_video_jni_HLSSplitterProxy_initializeTranscoder(JNIEnv *env, jobject thiz) {
    last_error_reason[0] = 0;
}

JNIEXPORT jstring JNICALL
Java_ru_cyvavo_media_video_jni_HLSSplitterProxy_initMedia(JNIEnv *env, jobject thiz, jstring videoPath,
                                                         jstring chunkDir, jstring chunkDuration) {
    free(split_video_path);
    free(split_chunk_dir);
    split_video_path = copy_string(env, videoPath);
    split_chunk_dir = copy_string(env, chunkDir);
    char *duration = copy_string(env, chunkDuration);
    split_chunk_duration = duration != NULL ? (float) atof(duration) : 8;
    free(duration);
    if (split_video_path == NULL || split_check_input(split_video_path) != 0) {
        return (*env)->NewStringUTF(env, HLS_INIT_OPEN_INPUT_ERROR);
    }
    return (*env)->NewStringUTF(env, HLS_INIT_NO_ERRORS);
}

JNIEXPORT void JNICALL
Java_ru_cyvavo_media_video_jni_HLSSplitterProxy_startReading(JNIEnv *env, jobject thiz) {
    split_start_reading(env, thiz);
}

JNIEXPORT jstring JNICALL
Java_ru_cyvavo_media_video_jni_HLSSplitterProxy_getLastInitErrorReason(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, last_error_reason);
}

JNIEXPORT jint JNICALL
Java_ru_cyvavo_together_commands_hls_SplitFileToChunksCommand_initMedia(JNIEnv *env, jobject thiz, jstring localVideoPath) {
    free(split_video_path);
    split_video_path = copy_string(env, localVideoPath);
    return split_video_path != NULL && split_check_input(split_video_path) == 0 ? 0 : -1;
}

JNIEXPORT void JNICALL
Java_ru_cyvavo_together_commands_hls_SplitFileToChunksCommand_startReading(JNIEnv *env, jobject thiz) {
    split_start_reading(env, thiz);
}

/* ---------- converting and cutting ---------- */

JNIEXPORT void JNICALL
Java_ru_cyvavo_media_video_jni_ConvertVideoProxy_initializeTranscoder(JNIEnv *env, jobject thiz) {
    last_error_reason[0] = 0;
}

JNIEXPORT jstring JNICALL
Java_ru_cyvavo_media_video_jni_ConvertVideoProxy_startConvert(JNIEnv *env, jobject thiz, jstring inputFile,
                                                             jstring outputFile, jint startCutTime,
                                                             jint endCutTime, jint flags) {
    char *in = copy_string(env, inputFile);
    char *out = copy_string(env, outputFile);
    int result = in != NULL && out != NULL ? copy_file(in, out) : -1;
    free(in);
    free(out);
    if (result == -1) return (*env)->NewStringUTF(env, HLS_INIT_OPEN_INPUT_ERROR);
    if (result == -2) return (*env)->NewStringUTF(env, HLS_INIT_ALLOC_OUTPUT_CONTEXT_ERROR);
    call_back(env, thiz, "endFileProcessing", "(Ljava/lang/String;)V", inputFile);
    return (*env)->NewStringUTF(env, HLS_INIT_NO_ERRORS);
}

JNIEXPORT jint JNICALL
Java_ru_cyvavo_media_video_EditVideo_startCut(JNIEnv *env, jobject thiz, jstring inputFile, jstring outputFile,
                                              jfloat startCutTime, jfloat endCutTime, jint rotationDegrees) {
    char *in = copy_string(env, inputFile);
    char *out = copy_string(env, outputFile);
    int result = in != NULL && out != NULL ? copy_file(in, out) : -1;
    free(in);
    free(out);
    return result;
}

/* ---------- video info ---------- */

static MediaInfo extracted;
static int extracted_valid = 0;

JNIEXPORT jstring JNICALL
Java_ru_cyvavo_media_video_jni_VideoInfoExtractor_extractInfo(JNIEnv *env, jobject thiz, jstring videoPath) {
    char *path = copy_string(env, videoPath);
    extracted_valid = path != NULL && read_media_info(path, &extracted) == 0;
    if (!extracted_valid) {
        snprintf(last_error_reason, sizeof(last_error_reason), "Could not open input %s: %s",
                 path != NULL ? path : "(null)", strerror(errno));
    }
    free(path);
    return (*env)->NewStringUTF(env, extracted_valid ? HLS_INIT_NO_ERRORS : HLS_INIT_OPEN_INPUT_ERROR);
}

static int has_video(void) {
    return extracted_valid && extracted.has_video;
}

JNIEXPORT jstring JNICALL
Java_ru_cyvavo_media_video_jni_VideoInfoExtractor_getCodecName(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, has_video() ? extracted.codec : "unknown");
}

JNIEXPORT jint JNICALL
Java_ru_cyvavo_media_video_jni_VideoInfoExtractor_getWidth(JNIEnv *env, jobject thiz) {
    return has_video() ? extracted.width : 0;
}

JNIEXPORT jint JNICALL
Java_ru_cyvavo_media_video_jni_VideoInfoExtractor_getHeight(JNIEnv *env, jobject thiz) {
    return has_video() ? extracted.height : 0;
}

static int frame_rate_known(void) {
    return has_video() && extracted.samples > 0 && extracted.media_timescale > 0 && extracted.media_duration > 0;
}

JNIEXPORT jint JNICALL
Java_ru_cyvavo_media_video_jni_VideoInfoExtractor_getFrameRate(JNIEnv *env, jobject thiz) {
    if (!frame_rate_known()) return 30;
    return (jint) ((extracted.samples * extracted.media_timescale + extracted.media_duration / 2) / extracted.media_duration);
}

JNIEXPORT jint JNICALL
Java_ru_cyvavo_media_video_jni_VideoInfoExtractor_getBitRate(JNIEnv *env, jobject thiz) {
    if (!extracted_valid || extracted.duration_us <= 0) return 0;
    return (jint) (extracted.file_size * 8 * 1000000 / extracted.duration_us);
}

JNIEXPORT jstring JNICALL
Java_ru_cyvavo_media_video_jni_VideoInfoExtractor_getVideoRotate(JNIEnv *env, jobject thiz) {
    char text[8];
    snprintf(text, sizeof(text), "%d", has_video() ? extracted.rotate : 0);
    return (*env)->NewStringUTF(env, text);
}

/* Average frame rate as frames*1000/second over 1000 (e.g. 29970/1000). */
JNIEXPORT jint JNICALL
Java_ru_cyvavo_media_video_jni_VideoInfoExtractor_getAvgFrameRateNum(JNIEnv *env, jobject thiz) {
    if (!frame_rate_known()) return 30;
    return (jint) (extracted.samples * extracted.media_timescale * 1000 / extracted.media_duration);
}

JNIEXPORT jint JNICALL
Java_ru_cyvavo_media_video_jni_VideoInfoExtractor_getAvgFrameRateDen(JNIEnv *env, jobject thiz) {
    return frame_rate_known() ? 1000 : 1;
}
