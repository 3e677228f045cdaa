/*
 * Works out where the app keeps its files: a together folder on external storage when that storage
 * is mounted, otherwise the internal files directory. Each folder is created on request. The other
 * helpers test and delete files and directories, optionally also removing the matching MediaStore
 * rows, pack files into a flat zip, and derive output names and extensions. Every directory path
 * returned ends with a slash, so callers append plain names.
 */
package ru.cyvavo.together.utils;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.model.gson.record.ExtendedRecordGson;

public class FileUtils {

    /**
     * Extensions are stored without a leading dot, the same form getFileExtensionFromUrl returns.
     */
    public static final String EXTENSION_MP4 = "mp4";
    public static final String EXTENSION_3GP = "3gp";
    public static final String EXTENSION_M3U8 = "m3u8";

    // return date/time string to prepending into filenames
    public static String getDateTimeFilenamePrefix() {
        // Locale.ROOT keeps the digits ASCII whatever the device language. The pattern uses
        // hyphens and an underscore, so the result contains no colons or spaces.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
        Date now = new Date();
        return sdfDate.format(now);
    }

    /**
     * filename should not start with a slash, since the directory already ends with one.
     */
    public static String getFullFilenamePath(final String filename) {
        String dirname = getTogetherDir();
        return  dirname + filename;
    }

    /**
     * Checks the storage state on every call, so the result can switch between external and
     * internal storage from one call to the next.
     */
    public static String getTogetherDir() {
        String togetherDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String appName = "/together/";
            togetherDir = Environment.getExternalStorageDirectory().getPath() + appName;
        } else {
            togetherDir = TogetherApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath() + "/";
        }
        // Creating the folder here lets getChunksDir and getAlbumsDir rely on the parent existing,
        // which mkdir requires.
        makeDirectoryIfNotExist(togetherDir);
        return  togetherDir;
    }
    public static String getChunksDir(){
        String chunksDir =getTogetherDir()+"chunks/";
        makeDirectoryIfNotExist( chunksDir);
        return  chunksDir;
    }
    public static String getAlbumsDir(){
        String chunksDir =getTogetherDir()+"albums/";
        makeDirectoryIfNotExist( chunksDir);
        return  chunksDir;
    }
    /**
     * mkdir creates only the last path element and fails when the parent is missing. Its result is
     * ignored, so the returned File may still not exist.
     */
    public static File makeDirectoryIfNotExist(final String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }

    /**
     * Prefers localVideoPath and falls back to localDeviceVideoPath. A path counts only if its
     * file exists now; a null record, or neither file existing, gives null.
     */
    public static String getLocalVideoPath(ExtendedRecordGson rec){
        String res = null;
        if(rec != null && rec.localVideoPath!=null && !rec.localVideoPath.isEmpty() && checkFileExist(rec.localVideoPath)){
            res = rec.localVideoPath;
        }else if(rec != null && rec.localDeviceVideoPath!=null && !rec.localDeviceVideoPath.isEmpty() && checkFileExist(rec.localDeviceVideoPath)){
            res =rec.localDeviceVideoPath;
        }
        return res;
    }
    public static boolean checkLocalVideoFileExist(ExtendedRecordGson currentRecord){
      return getLocalVideoPath(currentRecord) != null;
    }

    public static boolean checkFileExist(String localVideoPath) {
        boolean res = false;
        if(localVideoPath!=null && !localVideoPath.isEmpty()) {
            File f = new File(localVideoPath);
            res = f.exists();
        }
        return res;
    }

    /**
     * Deletes only the direct children, through deleteFile, which cannot remove a non-empty
     * subfolder, and leaves the folder itself in place. The non-short-circuit & keeps deleting
     * after a failure. The result is true only if every delete succeeded, true for an empty
     * folder, and false for a path that is not a directory.
     */
    public static boolean cleanDirectory(final String dirPath, boolean deleteFromMediaContentResolver) {
        File path = new File(dirPath);
        boolean res = false;
        if(!path.isDirectory()){
            res = false;
        }else{
            File fileList[] = path.listFiles();
            res = true;
            for (File f : fileList) {
                res = res & FileUtils.deleteFile(f.getAbsolutePath(), deleteFromMediaContentResolver);
            }
        }
        return res;
    }
    /**
     * Removes children one level deep and then the folder. Per-child results are ignored, so the
     * return value only says whether the folder itself was removed, which fails while any child
     * remains.
     */
    public static boolean deleteDirectory(String fromDir, boolean deleteFromMediaContentResolver) {
        boolean res = false;
        File dir = new File(fromDir);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length;i++){
                    if(deleteFromMediaContentResolver){
                        FileUtils.deleteFile(dir+"/"+children[i], true);
                    }else {
                        new File(dir, children[i]).delete();
                    }
                }
            }
            res = dir.delete();
        }
        return res;
    }
    /**
     * The MediaStore row is removed only when the file existed, and the result reports the file
     * deletion alone.
     */
    public static boolean deleteFile(String filePath, boolean deleteFromMediaContentResolver){
        boolean res = false;
        File f= new File(filePath);
        if(f!=null && f.exists()){
            res=  f.delete();
            if(deleteFromMediaContentResolver){
                  Uri mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                String where = MediaStore.Video.Media.DATA + "=?";
                // Files other than jpg and png are looked up in the video table. The query matches
                // the stored path exactly, so the path string must be in the same form that was
                // recorded.
                if(filePath.endsWith(".mp4") || filePath.endsWith(".ts")){
                    where = MediaStore.Video.Media.DATA + "=?";
                }else if(filePath.endsWith(".jpg") || filePath.endsWith(".png")){
                    mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    where = MediaStore.Images.Media.DATA + "=?";
                }
                TogetherApplication context = TogetherApplication.getInstance();
                int count = context.getContentResolver().delete(mediaContentUri, where,
                        new String[]{filePath});
                // Logs whether exactly one row was removed.
                TLog.d("File deleted from MediaStore", count == 1);
            }
        }
        return res;
    }

    /**
     * Each entry is stored under the file's bare name, so the archive is flat, and directories in
     * the array are skipped. Two files with the same name make ZipOutputStream throw on the second
     * entry. Any exception is caught and gives false, possibly leaving a partial archive; true is
     * returned only after out.close() succeeds.
     */
    public static boolean zipFiles(java.io.File[] _files, String zipFileName){
        boolean res = false;
        final int BUFFER = 2048;
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        try {
            dest = new FileOutputStream(zipFileName);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];
            for (int i = 0; i < _files.length; i++) {
                if(_files[i].isDirectory())
                    continue;
                TLog.d("ZIP Compress",  "Adding: " + _files[i].getName());
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(_files[i].getName());
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                // Each input stream is closed after its entry. The finally block closes only the
                // last one again, which has no further effect.
                origin.close();
            }
            out.close();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(origin);
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(dest);
        }
        return res;
    }
    /**
     * Cuts the name at the earliest of the markers "rotated", "_cut201", "effect", "text" or
     * "_2gzr", then appends "_2gzr" plus the current time in milliseconds, so repeated processing
     * replaces the suffix instead of stacking it. For example, "clip_effect1" has "effect" at
     * index 5, giving "clip_" + "_2gzr" + millis. Null or empty input returns null.
     */
    public static String getFileName2Gzr(String fileNameWithOutExt){
        String fileName = null;
        if(fileNameWithOutExt!=null && !fileNameWithOutExt.isEmpty()){
            int _2gzrIndex = Integer.MAX_VALUE;
            int tmpIndex = fileNameWithOutExt.indexOf("rotated");
            if(tmpIndex>=0)
                _2gzrIndex = Math.min(_2gzrIndex, tmpIndex );
            tmpIndex = fileNameWithOutExt.indexOf("_cut201");
            if(tmpIndex>=0)
                _2gzrIndex = Math.min(_2gzrIndex, tmpIndex );
            tmpIndex = fileNameWithOutExt.indexOf("effect");
            if(tmpIndex>=0)
                _2gzrIndex = Math.min(_2gzrIndex, tmpIndex );
            tmpIndex = fileNameWithOutExt.indexOf("text");
            if(tmpIndex>=0)
                _2gzrIndex = Math.min(_2gzrIndex, tmpIndex );
            tmpIndex = fileNameWithOutExt.indexOf("_2gzr");
            if(tmpIndex>=0)
                _2gzrIndex = Math.min(_2gzrIndex, tmpIndex );
            // Integer.MAX_VALUE means no marker was found, and then the whole name is kept.
            if(_2gzrIndex<Integer.MAX_VALUE && _2gzrIndex>=0){
                fileName = fileNameWithOutExt.substring(0,_2gzrIndex)+"_2gzr"+ Calendar.getInstance().getTimeInMillis();
            }else{
                fileName = fileNameWithOutExt+"_2gzr"+ Calendar.getInstance().getTimeInMillis();
            }
        }
        return fileName;
    }
    /**
     * Tries MimeTypeMap first, then falls back to the text after the last dot, so "video.mp4"
     * gives "mp4". Null, empty or dotless input gives "".
     */
    public static String getFileExtensionFromUrl(String path){
        String res = "";
        if(path!=null && !path.isEmpty()){
            res = MimeTypeMap.getFileExtensionFromUrl(path);
            if(res==null || res.isEmpty()) {
                int lastDotindex = path.lastIndexOf(".");
                if(lastDotindex!=-1){
                    res = path.substring(lastDotindex+1);
                }

            }
        }
        return res;
    }
}
