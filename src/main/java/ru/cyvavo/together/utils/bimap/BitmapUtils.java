package ru.cyvavo.together.utils.bimap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;

/**
 * Bitmap helpers: MediaStore video thumbnails sized for the pick grid, EXIF orientation, decoding
 * and shrinking photos, and storing JPEGs under a folder of the external storage. Paths returned
 * by storeBitmap are relative to the external storage directory.
 */
public class BitmapUtils {
    /**
     * Bounds of the grid thumbnails made by createThumb; PickVideosFragment sets them from the
     * display.
     */
    public static int MAX_WIDTH = 384;
    public static int MAX_HEIGHT = 288;

    /**
     * Longest side of a stored or decoded photo.
     */
    private static final int MAX_IMAGE_SIDE = 1280;
    private static final int JPEG_QUALITY = 90;

    /**
     * The MediaStore thumbnail of video id, scaled to fit MAX_WIDTH x MAX_HEIGHT; null when there is
     * none.
     */
    public static Bitmap createThumb(ContentResolver contentResolver, int id) {
        Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id,
                MediaStore.Video.Thumbnails.MINI_KIND, null);
        if (thumb == null) {
            return null;
        }
        Bitmap scaled = scaleToFit(thumb, MAX_WIDTH, MAX_HEIGHT);
        if (scaled != thumb) {
            thumb.recycle();
        }
        return scaled;
    }

    /**
     * A picked image (content or file uri) decoded to at most MAX_IMAGE_SIDE on its longer side.
     */
    public static Bitmap getThumbnail(Uri uri) throws IOException {
        ContentResolver resolver = TogetherApplication.getInstance().getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream input = resolver.openInputStream(uri);
        try {
            BitmapFactory.decodeStream(input, null, bounds);
        } finally {
            input.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_IMAGE_SIDE);
        input = resolver.openInputStream(uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            return bitmap == null ? null : scaleToFit(bitmap, MAX_IMAGE_SIDE, MAX_IMAGE_SIDE);
        } finally {
            input.close();
        }
    }

    /**
     * The EXIF orientation tag (ExifInterface.ORIENTATION_*) of the file; ORIENTATION_NORMAL when it
     * has none or can't be read.
     */
    public static int getFileExifOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            TLog.e(BitmapUtils.class, "Can't read EXIF of ", path, TLog.getStackTraceString(e));
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Writes the bitmap as a new JPEG in basePath (relative to external storage) and returns its
     * relative path, e.g. "/together/snapshot/1400000000000.jpg"; null when it can't be written.
     */
    public static String storeBitmap(Bitmap bitmap, String basePath) {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory() + basePath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            TLog.e(BitmapUtils.class, "Can't create folder ", dir.getAbsolutePath());
            return null;
        }
        String relativePath = basePath + "/" + System.currentTimeMillis() + ".jpg";
        try {
            storeBitmapToFile(bitmap, new File(Environment.getExternalStorageDirectory() + relativePath));
        } catch (IOException e) {
            TLog.e(BitmapUtils.class, "Can't store bitmap ", TLog.getStackTraceString(e));
            return null;
        }
        return relativePath;
    }

    /**
     * Stores the photo at srcPath turned upright by its EXIF orientation (as read before any
     * rewrite) and shrunk to MAX_IMAGE_SIDE; see storeBitmap(Bitmap, String).
     */
    public static String storeBitmap(String srcPath, String basePath, int orientation) {
        Bitmap bitmap = decodeFile(srcPath);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        String result = storeBitmap(bitmap, basePath);
        bitmap.recycle();
        return result;
    }

    /**
     * The photo at path, at most MAX_IMAGE_SIDE on its longer side; null when it can't be decoded.
     */
    public static Bitmap decodeFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_IMAGE_SIDE);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : scaleToFit(bitmap, MAX_IMAGE_SIDE, MAX_IMAGE_SIDE);
    }

    /**
     * Rewrites the photo at path as a JPEG of at most MAX_IMAGE_SIDE when it is larger; true when
     * it was rewritten. The rewrite carries no EXIF, so the orientation is to be read first.
     */
    public static boolean resizeBitmapFile(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (Math.max(bounds.outWidth, bounds.outHeight) <= MAX_IMAGE_SIDE) {
            return false;
        }
        Bitmap bitmap = decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        try {
            storeBitmapToFile(bitmap, new File(path));
            return true;
        } catch (IOException e) {
            TLog.e(BitmapUtils.class, "Can't resize ", path, TLog.getStackTraceString(e));
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    public static void storeBitmapToFile(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Largest power of two that keeps the longer side at least maxSide.
     */
    private static int sampleSize(int width, int height, int maxSide) {
        int sample = 1;
        while (Math.max(width, height) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
