/*
 * Converts server response objects into ContentValues rows for the local database, and converts
 * database or MediaStore rows back into model objects. Every date column is written and read as
 * text through the shared sqlLiteDateFormat, so a millisecond timestamp from the server becomes a
 * formatted string on write and is parsed back to milliseconds on read. It also turns yyyyMMdd
 * content-provider keys into display titles or server keys, turns storage figures into a
 * percentage, and picks a playable local file for an album. The static input and output formats
 * and the DateSorter are created on first use and then shared by later calls. convertCpKeyToTitle
 * only rebuilds its sorter after invalidateDateSorter has been called.
 */
package ru.cyvavo.together.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import android.webkit.DateSorter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.model.database.tables.TextOverlay;
import ru.cyvavo.together.model.gson.album.AlbumResponse;
import ru.cyvavo.together.model.gson.border.BorderImageResponse;
import ru.cyvavo.together.model.gson.image.ImageResponse;
import ru.cyvavo.together.model.gson.purchase.PurchaseResponse;
import ru.cyvavo.together.model.gson.record.ExtendedRecordGson;
import ru.cyvavo.together.model.gson.record.RecordResponse;
import ru.cyvavo.together.model.gson.record.VideoUrlRecordItem;
import ru.cyvavo.together.model.gson.soundtrack.SoundtrackResponse;
import ru.cyvavo.together.model.gson.sticker.StickerImageResponse;
import ru.cyvavo.together.model.vo.ItemToImport;

/**
 * All members are static, so the lazily created format and sorter fields are shared by every
 * caller of these converters.
 */
public class ConvertDataUtil {
    /**
     * Регулярка c запрещенными в пути символами
     */
    public static final String INVALID_CHARACTERS_REGEXP = "[\\?\\*\\|<>:]";

    /**
     * Формат даты из БД
     */
    @SuppressLint("SimpleDateFormat") public static SimpleDateFormat sqlLiteDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSSSSS");
    /**
     * Утилита для получения относительных дат
     */
    private static DateSorter dateSorter = null;
    /**
     * Нужно проинвалидировать текущий ДейтСортер?
     */
    private static boolean invalidateSorter = false;
    /**
     * Формат входящего ключа-даты
     */
    private static SimpleDateFormat inputFormat = null;
    /**
     * Формат выходной даты
     */
    private static SimpleDateFormat outputFormat = null;

    /**
     * Both times go through convertServersideDate; the response's endTime is stored under the
     * expirationTime column.
     */
    public static ContentValues convertPurchaseResponse(PurchaseResponse arg) {
        ContentValues cv = new ContentValues();

        cv.put("purchaseId", arg.purchaseId);
        cv.put("title", arg.title);
        cv.put("description", arg.description);
        cv.put("startTime", convertServersideDate((long)arg.startTime));
        cv.put("expirationTime", convertServersideDate((long)arg.endTime));
        return cv;
    }

    /**
     * The soundtrack columns are put only when a soundtrack object is present; without one those
     * keys are absent rather than null, so an SQLite update with these values leaves the existing
     * soundtrack columns as they were.
     */
    public static ContentValues convertAlbumResponse(AlbumResponse arg) {
        ContentValues cv = new ContentValues();
        cv.put("userID", arg.userMongoId);
        cv.put("mongoId", arg.mongoId);
        cv.put("title", arg.title);
        cv.put("shortId", arg.shortId);
        cv.put("status", arg.status);
        cv.put("updated", convertServersideDate((long)arg.updated));
        cv.put("created", convertServersideDate((long)arg.created));
        cv.put("processed", convertServersideDate((long)arg.processed));
        if (arg.soundtrack != null) {
            cv.put("soundtrackUrl", arg.soundtrack.url);
            cv.put("soundtrackTitle", arg.soundtrack.title);
            // The soundtrack's externalId is stored in the localSoundPath column.
            cv.put("localSoundPath", arg.soundtrack.externalId);
        }

        cv.put("borderRemoteId", arg.border);
        return cv;
    }

    /**
     * The value is treated as milliseconds since the epoch and formatted in the default time zone;
     * SimpleDateFormat pads the millisecond count to fill the six S letters, so a value ending in
     * 500 ms is written as ".000500", and parsing with the same pattern reads it back as 500 ms.
     */
    public static String convertServersideDate(long date) {
        return sqlLiteDateFormat.format(new Date(date));
    }

    /**
     * Counterpart of convertRecordContentValues; keys are only added for values that are present,
     * so absent sourceChanged, stream URLs, local path and coordinates leave those columns
     * untouched.
     */
    public static ContentValues convertRecordResponse(RecordResponse video) {
        ContentValues cv = new ContentValues();
        cv.put("mongoID", video.mongoId);
        cv.put("updated", convertServersideDate((long)video.updated));
        cv.put("title", video.title);
        cv.put("shortId", video.shortId);
        cv.put("snapshotImageURL", video.snapshotUrl);
        cv.put("snapshotImageURL600", video.snapshotUrl600);
        cv.put("durationSeconds", video.duration);
        cv.put("date", convertServersideDate((long)video.created));
        cv.put("processed", convertServersideDate((long)video.processed));
        // A sourceChangedTime of 0 counts as not set; convertRecordContentValues maps a missing
        // sourceChanged back to 0.
        if (video.sourceChangedTime != 0) {
            cv.put("sourceChanged", convertServersideDate((long)video.sourceChangedTime));
        }
        cv.put("utc_offset", video.utcOffset);
        if (video.streamUrls != null) {
            cv.put("hls", video.streamUrls.hls);
            cv.put("hds", video.streamUrls.hds);
        }
        if (video.localVideoPath != null) {
            // Paths with the assets-library: prefix are kept exactly as given, because the
            // replacement below would turn their colon into an underscore.
            if (video.localVideoPath.startsWith("assets-library:")) {
                cv.put("localVideoPath", video.localVideoPath);
            } else {
                // Each of ? * | < > : becomes an underscore, so "clip:1?.mp4" is stored as
                // "clip_1_.mp4".
                cv.put("localVideoPath", video.localVideoPath.replaceAll(INVALID_CHARACTERS_REGEXP,"_"));
            }
        }
        cv.put("status", video.status);
        cv.put("shareState", video.shareState);
        // Coordinates are stored only when the list holds exactly two values, index 0 as latitude
        // and index 1 as longitude.
        if (video.coordinates != null && video.coordinates.size() == 2) {
            cv.put("latitude", video.coordinates.get(0));
            cv.put("longitude", video.coordinates.get(1));
        }
        cv.put("locality", video.locality);
        return cv;
    }

    /**
     * Counterpart of convertImageContentValues, sharing its column names with the record
     * converter.
     */
    public static ContentValues convertPhotoResponse(ImageResponse photo) {
        ContentValues values = new ContentValues();
        values.put("mongoID", photo.mongoId);
        values.put("title", photo.title);
        values.put("date", convertServersideDate((long)photo.created));
        values.put("updated", convertServersideDate((long)photo.updated));
        values.put("snapshotImageURL", photo.imageUrl);
        values.put("snapshotImageURL600", photo.imageUrlOriginal);
        values.put("durationSeconds", photo.duration);
        values.put("status", photo.status);
        // Only the first effect is checked, and only "zoom" is kept; an empty list or any other
        // first effect is stored as an empty string, which convertImageContentValues reads back as
        // no effects.
        String effect = "";
        if (photo.effects != null && photo.effects.size() > 0) {
            if ("zoom".equals(photo.effects.get(0))) {
                effect = "zoom";
            }
        }
        values.put("effects", effect);
        return values;
    }

    public static ContentValues convertSoundtrackResponse(SoundtrackResponse sound) {
        ContentValues values = new ContentValues();
        // 2 — звук альбома
        values.put("type", 2);
        values.put("mongoID", sound.mongoId);
        values.put("title", sound.title);
        values.put("audioUrl", sound.audioUrl);
        values.put("band", sound.band);
        values.put("duration", sound.duration);
        values.put("paid", sound.paid);
        return values;
    }

    public static ContentValues convertBorderImageResponse(BorderImageResponse borderImage) {
        ContentValues values = new ContentValues();
        values.put("url", borderImage.url);
        // Width and height are set only when sizes has exactly two entries, in the order width
        // then height; otherwise both columns are left out.
        if (borderImage.sizes != null && borderImage.sizes.length == 2) {
            values.put("width", borderImage.sizes[0]);
            values.put("height", borderImage.sizes[1]);
        }
        return values;
    }

    public static ContentValues convertStickerImageResponse(StickerImageResponse stickerImage) {
        ContentValues values = new ContentValues();
        values.put("url", stickerImage.url);
        // Same two-entry rule as for border images: index 0 is width, index 1 is height, anything
        // else leaves both out.
        if (stickerImage.sizes != null && stickerImage.sizes.length == 2) {
            values.put("width", stickerImage.sizes[0]);
            values.put("height", stickerImage.sizes[1]);
        }
        return values;
    }

    /**
     * Writes every TextOverlay field, including _id, under the same keys that
     * convertTextContentValues reads.
     */
    public static ContentValues convertTextOverlay(TextOverlay arg) {
        ContentValues cv = new ContentValues();

        //BaseColumns
        cv.put("_id", arg._id);

        //Meta and bindings
        cv.put("refId", arg.refId);
        cv.put("refType", arg.refType);
        cv.put("previousSource", arg.previousSource);
        cv.put("presetId", arg.presetId);

        //Content
        cv.put("text", arg.text);
        cv.put("secondaryText", arg.secondaryText);

        //Appearance
        cv.put("fontFamily", arg.fontFamily);
        cv.put("fontStyle", arg.fontStyle);
        cv.put("textSize", arg.textSize);
        cv.put("textColor", arg.textColor);
        cv.put("backgroundColor", arg.backgroundColor);
        cv.put("horizontalAlign", arg.horizontalAlign);
        cv.put("verticalAlign", arg.verticalAlign);

        //Time
        cv.put("durationStart", arg.durationStart);
        cv.put("durationEnd", arg.durationEnd);
        cv.put("animation", arg.animation);

        return cv;
    }

    /**
     * Inverse of convertTextOverlay; _id and refId fall back to -1 when their key is missing or
     * null, while the other fields take whatever the ContentValues getters return.
     */
    public static TextOverlay convertTextContentValues(ContentValues cv) {
        TextOverlay to = new TextOverlay();

        //BaseColumns
        to._id = cv.get("_id") == null ? -1 : cv.getAsInteger("_id");

        //Meta and bindings
        to.refId = cv.get("refId") == null ? -1 : cv.getAsInteger("refId");
        to.refType = cv.getAsString("refType");
        to.previousSource = cv.getAsString("previousSource");
        to.presetId = cv.getAsInteger("presetId");

        //Content
        to.text = cv.getAsString("text");
        to.secondaryText = cv.get("secondaryText") == null ? null : cv.getAsString("secondaryText");

        //Appearance
        to.fontFamily = cv.getAsString("fontFamily");
        to.fontStyle = cv.getAsInteger("fontStyle");
        to.textSize = cv.getAsInteger("textSize");
        to.textColor = cv.getAsInteger("textColor");
        to.backgroundColor  = cv.getAsInteger("backgroundColor");
        to.horizontalAlign  = cv.getAsString("horizontalAlign");
        to.verticalAlign = cv.getAsString("verticalAlign");

        //Time
        to.durationStart = cv.getAsInteger("durationStart");
        to.durationEnd = cv.getAsInteger("durationEnd");
        to.animation = cv.getAsString("animation");

        return to;
    }

    /**
     * Builds a record from a database row and also reads local-only columns (recordID,
     * snapshotLocalURL, localDeviceVideoPath, download and upload state) that
     * convertRecordResponse never writes.
     */
    public static ExtendedRecordGson convertRecordContentValues(ContentValues c) {
        ExtendedRecordGson item = new ExtendedRecordGson();
        item.localId = c.getAsInteger("recordID");
        item.snapshotLocalUrl = c.getAsString("snapshotLocalURL");
        item.mongoId = c.getAsString("mongoID");
        // All four dates are parsed in one try, so a ParseException on one date skips the ones
        // after it; updated and date must be present, while a missing processed or sourceChanged
        // becomes 0.
        try {
            item.updated = sqlLiteDateFormat.parse(c.getAsString("updated")).getTime();
            item.created = sqlLiteDateFormat.parse(c.getAsString("date")).getTime();
            item.processed = c.getAsString("processed") == null ?
                    0 : sqlLiteDateFormat.parse(c.getAsString("processed")).getTime();
            item.sourceChangedTime = c.getAsString("sourceChanged") != null ?
                    sqlLiteDateFormat.parse(c.getAsString("sourceChanged")).getTime() : 0;
        } catch (ParseException e) {
            TLog.e("ConvertDataUtil", "Can't manage dates: ", e.getMessage());
        }
        item.title = c.getAsString("title");
        item.shortId = c.getAsString("shortId");
        item.snapshotUrl = c.getAsString("snapshotImageURL");
        item.snapshotUrl600 = c.getAsString("snapshotImageURL600");
        item.duration = c.getAsFloat("durationSeconds");
        item.utcOffset = c.getAsString("utc_offset");
        VideoUrlRecordItem urls = new VideoUrlRecordItem();
        urls.hls = c.getAsString("hls");
        urls.hds = c.getAsString("hds");
        // streamUrls becomes null only when both hls and hds are missing, which matches
        // convertRecordResponse skipping both when streamUrls is null.
        if (urls.hls == null && urls.hds == null) {
            item.streamUrls = null;
        } else {
            item.streamUrls = urls;
        }
        item.localVideoPath = c.getAsString("localVideoPath");
        item.localDeviceVideoPath = c.getAsString("localDeviceVideoPath");
        item.status = c.getAsInteger("status");
        // Missing download and upload states default to 0.
        item.downloadState = c.getAsInteger("downloadState") == null ?
                0 : c.getAsInteger("downloadState");
        item.uploadState = c.getAsInteger("uploadState") == null ?
                0 : c.getAsInteger("uploadState");
        item.shareState = c.getAsInteger("shareState");
        // The list always gets two entries, latitude then longitude; getAsFloat returns null for a
        // missing key, so an entry can be null.
        item.coordinates = new ArrayList<Float>();
        item.coordinates.add(c.getAsFloat("latitude"));
        item.coordinates.add(c.getAsFloat("longitude"));
        item.locality = c.getAsString("locality");
        return item;
    }

    /**
     * Reads a photo row back into an ImageResponse, taking localId from the _id column.
     */
    public static ImageResponse convertImageContentValues(ContentValues c) {
        ImageResponse result = new ImageResponse();

        result.localId = c.getAsInteger("_id");
        result.mongoId = c.getAsString("mongoID");
        result.duration = c.getAsFloat("durationSeconds");
        result.title = c.getAsString("title");
        result.imageUrl = c.getAsString("snapshotImageURL");
        result.imageUrlOriginal = c.getAsString("snapshotImageURL600");
        result.imageLocalUrl = c.getAsString("snapshotLocalURL");
        result.status = c.getAsInteger("status");
        result.effects = new ArrayList<String>();
        String effect = c.getAsString("effects");
        // A null or empty effects column yields an empty, non-null list; otherwise the single
        // stored effect becomes the only entry.
        if (effect != null && !effect.isEmpty()) {
            result.effects.add(effect);
        }

        // A ParseException on updated also skips created, because both are parsed in the same try.
        try {
            result.updated = sqlLiteDateFormat.parse(c.getAsString("updated")).getTime();
            result.created = sqlLiteDateFormat.parse(c.getAsString("date")).getTime();
        } catch (ParseException e) {
            TLog.e("ConvertDataUtil", "Can't manage dates: ", e.getMessage());
        }

        return result;
    }

    /**
     * Перевод ключа контент-провайдера в заголовок (не ключ для сервера)
     * @param context текущий контекст
     * @param key оригинальный ключ для разделения
     * @param asDate это дата?
     * @return переведеный в человечий вид ключ
     */
    public static String convertCpKeyToTitle(Context context, String key, boolean asDate) {
        // Non-date keys pass through unchanged.
        if (!asDate) {
            return key;
        }

        Date time = null;
        try {
            // The yyyyMMdd parser is created once and shared with convertDateCpKeyToServersideKey;
            // a parsed key is midnight of that day in the default time zone.
            if (inputFormat == null) {
                inputFormat = new SimpleDateFormat("yyyyMMdd");
            }
            time = inputFormat.parse(key);
        } catch (ParseException e) {
            TLog.e(context, "Can't parse content provider key for date ", key, e.getMessage());
        }
        // A key that cannot be parsed is returned as the title itself.
        if (time == null) {
            return key;
        }

        // The sorter fixes its day boundaries when it is built, so it keeps the boundaries of the
        // day it was made until invalidateDateSorter sets the flag.
        if (dateSorter == null || invalidateSorter) {
            dateSorter = new DateSorter(context);
            invalidateSorter = false;
        }

        // getBoundary(0) is the start of today, so any key day after today, however far ahead,
        // gets the tomorrow string.
        if (dateSorter.getBoundary(0) < time.getTime()) {
            return context.getResources().getString(R.string.tomorrow);
        }

        // Adding 1 ms moves the key's midnight just past its own day's start boundary: today's key
        // at midnight gives index 0 and yesterday's gives index 1, instead of landing on the
        // boundary shared with the day before.
        int idx = dateSorter.getIndex(time.getTime() + 1);
        switch (idx) {
            case 0:
                return context.getResources().getString(R.string.today);
            case 1:
                return context.getResources().getString(R.string.yesterday);
            default:
                // Days older than yesterday are shown as day, short month name and year in the
                // default locale.
                if (outputFormat == null) {
                    outputFormat = new SimpleDateFormat("d MMM yyyy");
                }
                return outputFormat.format(time);
        }
    }

    /**
     * Выставляет признак того, что внутреняя утилита получения раздела по дате протухла
     */
    public static void invalidateDateSorter() {
        // Only raises the flag; the next convertCpKeyToTitle call builds a new DateSorter and
        // clears it.
        invalidateSorter = true;
    }

    /**
     * Попытка перевести ключ контент-провайдера в ключ для сервера записей
     * @param key оригинальный ключ
     * @return Ключ-дата для сервера, если произошла ошибка - то ключ не конвертировался.
     */
    public static String convertDateCpKeyToServersideKey(String key) {
        // Parses the key with the same shared yyyyMMdd parser; an unparsable key is returned
        // unchanged.
        Date time = null;
        try {
            if (inputFormat == null) {
                inputFormat = new SimpleDateFormat("yyyyMMdd");
            }
            time = inputFormat.parse(key);
        } catch (ParseException e) {
            TLog.e("Can't parse content provider key for date ", key, e.getMessage());
        }
        if (time == null) {
            return key;
        }
        // The same day is written back with hyphens between year, month and day, with a new
        // formatter made on each call.
        SimpleDateFormat serverliFormat = new SimpleDateFormat("yyyy-MM-dd");
        return serverliFormat.format(time);
    }

    /**
     * Преобразует значения записи MediaStore.Video в описание импортируемого видео
     * @param cursor значения одной записи; для null или пустых возвращается null
     * @return описание импортируемого видео
     */
    public static ItemToImport convertVideoContentValues(ContentValues cursor) {
        // Returns null for a null or empty row; other columns are read without checks, except the
        // optional ones below.
        ItemToImport item = null;
        if (cursor == null || cursor.size() == 0) {
            return item;
        }
        item = new ItemToImport();
        item.contentId = cursor.getAsInteger(MediaStore.Video.VideoColumns._ID);
        item.dateCreated = cursor.getAsLong(MediaStore.Video.VideoColumns.DATE_TAKEN);
        // Missing latitude or longitude is stored as 0 rather than null.
        item.latitude = cursor.get(MediaStore.Video.VideoColumns.LATITUDE) == null ?
                0 : cursor.getAsFloat(MediaStore.Video.VideoColumns.LATITUDE);
        item.longitude = cursor.get(MediaStore.Video.VideoColumns.LONGITUDE) == null ?
                0 : cursor.getAsFloat(MediaStore.Video.VideoColumns.LONGITUDE);
        // Unlike the photo converter, itemType is not set here and keeps ItemToImport's default.
        item.duration = cursor.getAsInteger(MediaStore.Video.VideoColumns.DURATION);
        // A missing album name stays null.
        item.albumTitle = cursor.get(MediaStore.Video.VideoColumns.ALBUM) == null ?
                null : cursor.getAsString(MediaStore.Video.VideoColumns.ALBUM);
        item.localPath = cursor.getAsString(MediaStore.Video.VideoColumns.DATA);
        return item;
    }

    /**
     * Преобразует значения записи MediaStore.Images в описание импортируемого изображения
     * @param cursor значения одной записи; для null или пустых возвращается null
     * @return описание импортируемого изображения
     */
    public static ItemToImport convertMediaStorePhotoContentValues(ContentValues cursor) {
        ItemToImport item = null;
        if (cursor == null || cursor.size() == 0) {
            return item;
        }
        item = new ItemToImport();
        // 1 — фото
        item.itemType = 1;
        item.contentId = cursor.getAsInteger(MediaStore.Images.ImageColumns._ID);
        item.dateCreated = cursor.getAsLong(MediaStore.Images.ImageColumns.DATE_TAKEN);
        item.latitude = cursor.get(MediaStore.Images.ImageColumns.LATITUDE) == null ?
                0 : cursor.getAsFloat(MediaStore.Images.ImageColumns.LATITUDE);
        item.longitude = cursor.get(MediaStore.Images.ImageColumns.LONGITUDE) == null ?
                0 : cursor.getAsFloat(MediaStore.Images.ImageColumns.LONGITUDE);
        item.albumTitle = cursor.getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        item.localPath = cursor.getAsString(MediaStore.Images.ImageColumns.DATA);
        return item;
    }

    /**
     * Преобразование значений занятой памяти в проценты
     * @param spaceUsed Сколько занято
     * @param spaceAvailable Сколько всего
     * @return округлено вверх до целой части
     */
    public static int convertSpaceUsedToPercent(float spaceUsed, int spaceAvailable) {
        // A total of zero returns 0 instead of dividing by zero.
        if (spaceAvailable == 0) {
            return 0;
        }
        // Rounded up, e.g. 1.2 used of 50 gives 120 / 50 = 2.4, returned as 3; the result is not
        // capped, so 60 of 50 gives 120.
        return (int) Math.ceil(spaceUsed * 100f / spaceAvailable);
    }

    /**
     * Prefers the downloaded server video, then falls back to the locally transcoded one; when
     * neither qualifies the result has a null path and isDownloadedOne false.
     */
    public static AlbumLocalPath findAlbumLocalPath(ContentValues album) {
        AlbumLocalPath result = new AlbumLocalPath();

        String url = album.get("videoUrl") == null ?
                null : album.getAsString("videoUrl");
        // The server copy is considered only when videoUrl is non-empty and
        // FileUtils.checkFileExist reports the file present.
        if (url != null && !url.isEmpty() && FileUtils.checkFileExist(url)) {
            int downloadState = album.get("downloadState") == null ?
                    0 : album.getAsInteger("downloadState");
            String downloaded = album.get("downloaded") == null ?
                    null : album.getAsString("downloaded");
            String processed = album.get("processed") == null ?
                    null : album.getAsString("processed");
            long downloadDate = 0;
            long processedDate = 0;
            // Both timestamps stay 0 unless both strings exist; if the second parse fails,
            // processedDate stays 0 and the check below rejects the download.
            if (downloaded != null && processed != null) {
                try {
                    downloadDate = sqlLiteDateFormat.parse(downloaded).getTime();
                    processedDate = sqlLiteDateFormat.parse(processed).getTime();
                } catch (ParseException e) {
                    TLog.e("ConvertDataUtil", "Can't parse date", TLog.getStackTraceString(e));
                }
            }
            // 4 — загрузка завершена
            if (downloadState == 4 &&
                    (downloadDate != 0 && processedDate != 0 && downloadDate >= processedDate)) {
                // Chosen only when downloadState is 4 and the download is no earlier than the last
                // processing, so a file downloaded before the album was processed again is
                // skipped.
                result.path = url;
                result.isDownloadedOne = true;
            }
        }
        // The local export is tried only if the downloaded file was not chosen.
        if (result.path == null) {
            String local = album.get("locallyTranscodedVideoUrl") == null ?
                    null : album.getAsString("locallyTranscodedVideoUrl");
            if (local != null && !local.isEmpty() && FileUtils.checkFileExist(local)) {
                int localState = album.get("statusLocal") == null ?
                        0 : album.getAsInteger("statusLocal");
                // 2 — локальный экспорт завершен
                if (localState == 2) {
                    // Used only when its file exists and statusLocal is 2; this branch also sets
                    // isDownloadedOne to true.
                    result.path = local;
                    result.isDownloadedOne = true;
                }
            }
        }
        return result;
    }

    /**
     * Result holder: a null path means no usable local file, and each branch that sets path also
     * sets isDownloadedOne to true.
     */
    public static class AlbumLocalPath {
        public String path = null;
        public boolean isDownloadedOne = false;
    }
}
