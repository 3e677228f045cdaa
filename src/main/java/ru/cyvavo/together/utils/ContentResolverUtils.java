/*
 * Read-only lookups against the app's content provider and the device MediaStore. Each lookup
 * opens a cursor, reads only the first row or the row count, and closes it before returning.
 * Several queries are scoped to the signed-in user through
 * Model.getInstance().auth.getUserLocalId(), where -1 means no user. Album id resolution tries the
 * server id, then the title, then creates the album through an upload command. A miss yields 0,
 * -1, null or an empty string depending on the method.
 */
package ru.cyvavo.together.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.R;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.AlbumData;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;

public class ContentResolverUtils {
    /**
     * The aggregate count(*) query returns a single row for the current user's records, and its
     * value is the result; a null resolver or a missing row gives 0.
     */
    public static int getTotalRecordsCount(ContentResolver cr){
        int result = 0;
        if(cr!=null){
            Cursor c = cr.query(Contract.RECORD_CONTENT_URI, new String[]{"recordID", "count(*)"}, "userID=?", new String[]{String.valueOf(Model.getInstance().auth.getUserLocalId())}, null);
            if(c!=null){
                if (c.moveToFirst()) {
                    result=c.getInt(c.getColumnIndex("count(*)"));
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * Counts the rows behind the by-album URI, passing the album as the album_id query parameter;
     * an albumId of -1 gives 0 without a query.
     */
    public static int getAlbumCount(ContentResolver cr,int albumId){
        int result=0;
        if(cr!=null&&albumId!=-1){
            Uri.Builder uribuilder= Uri.parse(Contract.CONTENT_URI_BY_ALBUM.toString()).buildUpon().appendQueryParameter("album_id", String.valueOf(albumId));
            Cursor c = cr.query(uribuilder.build(), null, null, null, null);
            if(c!=null){
                result=c.getCount();
                c.close();
            }
        }
        return result;
    }

    /**
     * The title already in the response wins and is returned even when it is empty. Only a null
     * title leads to a lookup of the local album by mongoId. A null response or a miss gives null.
     */
    public static String getAlbumTitleByShortAlbum(ContentResolver cr,ShortAlbumResponse shortAlbum){
        String albumTitle=null;
        if(shortAlbum!=null&&shortAlbum.title!=null){
            albumTitle=shortAlbum.title;
        }else if(shortAlbum!=null&&shortAlbum.mongoId!=null&&!shortAlbum.mongoId.isEmpty()){
            Cursor c=cr.query(Contract.ALBUM_CONTENT_URI, new String[]{"albumID as _id", "title"}, "mongoId=?", new String[]{shortAlbum.mongoId}, null);
            if(c!=null){
                if (c.moveToFirst()) {
                    albumTitle=c.getString(c.getColumnIndex("title"));
                }
                c.close();
            }
        }
        return albumTitle;
    }

    /**
     * Returns null for -1 or when no album has that local id.
     */
    public static String getAlbumTitleByLocalId(ContentResolver cr,int albumLocalId){
        String albumTitle=null;
        if(cr!=null&&albumLocalId!=-1){
            Cursor c=cr.query(Contract.ALBUM_CONTENT_URI, new String[]{"albumID as _id", "title"}, "_id=?", new String[]{String.valueOf(albumLocalId)}, null);
            if(c!=null){
                if (c.moveToFirst()) {
                    albumTitle=c.getString(c.getColumnIndex("title"));
                }
                c.close();
            }
        }
        return albumTitle;
    }

    /**
     * A null or empty title is returned unchanged. Otherwise the result is reset to null first, so
     * a title with no matching album returns null rather than the title itself.
     */
    public static String getAlbumMongoIdByTitle(ContentResolver cr,String title){
        String result=title;
        if(title!=null&&!title.isEmpty()){
            result=null;
            // The match is limited to the current user; if several albums share the title, the
            // provider's first row wins.
            Cursor c = cr.query(Contract.ALBUM_CONTENT_URI, new String[]{"albumID as _id", "mongoId"}, "title=? and userID=?", new String[]{title,String.valueOf(Model.getInstance().auth.getUserLocalId())}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    result = c.getString(c.getColumnIndex("mongoId"));
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * Resolves a local album id in three steps, each run only while the result is still -1. It
     * first matches by mongoId across all users, then by title for the current user, and finally
     * creates the album through the factory command with an AlbumData. Any exception, including
     * one from a null shortAlbum, is logged and the method returns -1.
     */
    public static int getAlbumIdByShortAlbum(ContentResolver cr, ShortAlbumResponse shortAlbum, UploadCommandStatusCallback callback){
        int result=-1;
        try{
            if(shortAlbum.mongoId!=null&&!shortAlbum.mongoId.isEmpty()){
                Cursor c=cr.query(Contract.ALBUM_CONTENT_URI, new String[]{"albumID as _id"}, "mongoId=?", new String[]{shortAlbum.mongoId}, null);
                if(c!=null){
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        result=c.getInt(c.getColumnIndex("_id"));
                    }
                    c.close();
                }
            }
            if(result==-1&&shortAlbum.title!=null&&!shortAlbum.title.isEmpty()){
                Cursor c = cr.query(Contract.ALBUM_CONTENT_URI, new String[]{"albumID as _id"}, "title=? and userID=?", new String[]{shortAlbum.title,String.valueOf(Model.getInstance().auth.getUserLocalId())}, null);
                if (c != null) {
                    if (c.getCount() != 0) {
                        c.moveToFirst();
                        result = c.getInt(c.getColumnIndex("_id"));
                    }
                    c.close();
                }
            }
            if(result==-1){
                // No local album found: create one
                IUploadCommand cmd= CommandsFactory.getInstance().getCommand(2, 1,new AlbumData(shortAlbum.title,shortAlbum.mongoId),callback);
                // The command runs on the calling thread, so its internal data can be read right
                // after. A fault or missing data leaves the result at -1.
                cmd.run();
                if(!cmd.getIsFault()&&cmd.getInternalData()!=null){
                    result=((AlbumData)cmd.getInternalData()).getAlbumLocalId();
                }
            }
        }catch(Exception ex){
            TLog.e("ContentResolverUtils","Can't find album by mongoId and Title");
        }
        return result;
    }

    // TODO: Библейский код переписать!
    public static String getFirstPossibleAlbumName(ContentResolver cr){
        if(cr==null)
            return null;

        String possibleNewMovieName  = TogetherApplication.getInstance().getResources().getString(R.string.hint_new_movie);
        ContentValues lastAlbum = null;
        int maxInt=-1;
        // The LIKE prefix match is not limited to the current user, so every matching album in the
        // table is counted.
        Cursor c=cr.query(Contract.ALBUM_CONTENT_URI, new String[]{"albumID", "title"}, "title like ?", new String[]{possibleNewMovieName+"%"}, "created ASC");
        if(c!=null){
            int cnt=c.getCount();
            for (int i=0;i<cnt;i++){
                c.moveToPosition(i);

                lastAlbum=new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, lastAlbum);
                if(lastAlbum!=null){
                    String lastTitle = lastAlbum.getAsString("title");
                    if (lastTitle!=null){
                        //Если имя начинается на "Новое видео , и длина lastTitle больше possibleNewMovieName"
                        if(lastTitle.length()>possibleNewMovieName.length()){
                            String num=null;
                            // Skipping one character past the hint drops the separator, so "H 12"
                            // yields "12". A title only one character longer than H yields an
                            // empty string and is ignored.
                            try{
                                //TODO: parsing NumberFormatException - fix
                                num=lastTitle.substring(possibleNewMovieName.length()+1);
                            }catch(IndexOutOfBoundsException ex){
                                TLog.e("ContentResolverUtils","Error while finding first possible album name",TLog.getStackTraceString(ex));
                            }
                            if(num!=null&&!num.isEmpty()){
                                int numInt=-1;
                                try{
                                    // A suffix that is not an integer, such as "H abc", leaves
                                    // numInt at -1, so that title does not change maxInt.
                                    numInt=Integer.parseInt(num);
                                }catch(NumberFormatException ex){
                                    TLog.e("ContentResolverUtils","Error while finding first possible album name",TLog.getStackTraceString(ex));
                                }
                                // if numInt>maxInt-переопределяем номер
                                if(numInt!=-1){
                                    if(numInt>maxInt){
                                        maxInt=numInt;
                                    }
                                }
                            }
                        }else{//если длина lastTitle меньше или равна possibleNewMovieName и maxInt==-1
                            // A bare title raises maxInt only from -1 to 0, so it never lowers a
                            // number already found.
                            if(maxInt==-1)
                                maxInt=0;
                        }
                    }
                }
            }
            c.close();
        }
        if(maxInt!=-1)
            return possibleNewMovieName+" "+String.valueOf(maxInt+1);
        else
            return possibleNewMovieName;
    }

    /**
     * Joins the first name and a trailing space, if the first name is not empty, with the last
     * name, if it is not null. First "X" with last "Y" gives "X Y"; first "X" with a null last
     * name gives "X " with a trailing space. No user, a null resolver or no row gives "".
     */
    public static String getCurrentUserFullName(ContentResolver cr){
        String result="";

        if(cr!=null){
            Model model = Model.getInstance();
            if(model.auth.getUserLocalId() != -1){
                Cursor c=cr.query(
                        Contract.USER_CONTENT_URI,
                        new String[]{"userID as _id", "firstName","lastName"},
                        "_id=?",
                        new String[]{String.valueOf(model.auth.getUserLocalId())},
                        null);

                if(c!=null){
                    if (c.moveToFirst()) {
                        String userFirstName = null;
                        String userSecondNam = null;

                        if(!c.isNull(c.getColumnIndex("firstName")))
                            userFirstName=c.getString(c.getColumnIndex("firstName"));
                        if(!c.isNull(c.getColumnIndex("lastName")))
                            userSecondNam=c.getString(c.getColumnIndex("lastName"));

                        if(userFirstName!=null&&!userFirstName.isEmpty())
                        {
                            result += userFirstName + " ";
                        }
                        if(userSecondNam!=null)
                        {
                            result += userSecondNam ;
                        }

                    }
                    c.close();
                }

            }

            TLog.d("<ContentResolverUtils>","User full name ",result);
        }

        return result;
    }

    /**
     * Follows the same pattern as the full-name lookup and returns the avatar column, or "" for no
     * user, no row or a null value.
     */
    public static String getCurrentUserAvatar(ContentResolver cr){
        String result="";

        if(cr!=null){
            Model model = Model.getInstance();
            if(model.auth.getUserLocalId() != -1){
                Cursor c=cr.query(
                        Contract.USER_CONTENT_URI,
                        new String[]{"userID as _id", "avatar"},
                        "_id=?",
                        new String[]{String.valueOf(model.auth.getUserLocalId())},
                        null);

                if(c!=null){
                    if (c.moveToFirst()) {
                        if(!c.isNull(c.getColumnIndex("avatar")))
                            result=c.getString(c.getColumnIndex("avatar"));
                    }
                    c.close();
                }

            }

            TLog.d("<ContentResolverUtils>","User avatar name ",result);
        }

        return result;
    }

    /**
     * Returns the coverUrl column, or "" when there is no user, no row or a null value.
     */
    public static String getCurrentUserCover(ContentResolver cr){
        String result="";

        if(cr!=null){
            Model model = Model.getInstance();
            if(model.auth.getUserLocalId() != -1){
                Cursor c=cr.query(
                        Contract.USER_CONTENT_URI,
                        new String[]{"userID as _id", "coverUrl"},
                        "_id=?",
                        new String[]{String.valueOf(model.auth.getUserLocalId())},
                        null);

                if(c!=null){
                    if (c.moveToFirst()) {
                        if(!c.isNull(c.getColumnIndex("coverUrl")))
                            result=c.getString(c.getColumnIndex("coverUrl"));
                    }
                    c.close();
                }

            }

            TLog.d("<ContentResolverUtils>","User cover url ",result);
        }

        return result;
    }

    /**
     * Returns the email column, or "" when there is no user, no row or a null value.
     */
    public static String getCurrentUserEmail(ContentResolver cr){
        String result="";

        if(cr!=null){
            Model model = Model.getInstance();
            if(model.auth.getUserLocalId() != -1){
                Cursor c=cr.query(
                        Contract.USER_CONTENT_URI,
                        new String[]{"userID as _id", "email"},
                        "_id=?",
                        new String[]{String.valueOf(model.auth.getUserLocalId())},
                        null);

                if(c!=null){
                    if (c.moveToFirst()) {
                        if(!c.isNull(c.getColumnIndex("email")))
                            result=c.getString(c.getColumnIndex("email"));
                    }
                    c.close();
                }

            }

            TLog.d("<ContentResolverUtils>","User email ",result);
        }

        return result;
    }


    /**
     * Picks the narrowest border whose width still covers the screen. With widths 720, 1080 and
     * 1440 and a 1080-pixel screen, it returns the 1080 url. If no border is wide enough, or
     * remoteId is -1, it returns null.
     */
    public static String getBigBorderByRemoteId(ContentResolver cr, int remoteId)
    {
        String result = null;

        if(remoteId == -1)
            return result;

        Cursor c=cr.query(
                Contract.BORDER_CONTENT_URI,
                new String[]{"_id", "url"},
                "remoteId=? AND width>=?",
                new String[]{String.valueOf(remoteId),String.valueOf(Model.getInstance().deviceInfo.pixelsWidth)},
                "width ASC");


        if(c!=null){
            if (c.moveToFirst()) {
                ContentValues cv=new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                 result= cv.getAsString("url");
            }
            c.close();
        }

        return result;
    }

    /**
     * Sorting by width descending makes the first row the widest sticker stored for that remote
     * id.
     */
    public static String getBigStickerByRemoteId(ContentResolver cr, int remoteId)
    {
        String result = null;

        if(remoteId == -1)
            return result;

        Cursor c=cr.query(
                Contract.STICKER_CONTENT_URI,
                new String[]{"_id", "url"},
                "remoteId=?",
                new String[]{String.valueOf(remoteId)},
                "width DESC");


        if(c!=null){
            if (c.moveToFirst()) {
                ContentValues cv=new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                result= cv.getAsString("url");
            }
            c.close();
        }

        return result;
    }

    /**
     * Among the stickers whose height and width are both at least size, it returns the widest, not
     * the closest. With size 200 and widths 150, 300 and 600, it returns the 600 url.
     */
    public static String getStickerBySize(ContentResolver cr, int remoteId, int size)
    {
        String result = null;

        if(remoteId == -1)
            return result;

        Cursor c=cr.query(
                Contract.STICKER_CONTENT_URI,
                new String[]{"_id", "url"},
                "remoteId=? AND height >=? AND width >=?",
                new String[]{String.valueOf(remoteId),String.valueOf(size),String.valueOf(size)},
                "width DESC");


        if(c!=null){
            if (c.moveToFirst()) {
                ContentValues cv=new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                result= cv.getAsString("url");
            }
            c.close();
        }

        return result;
    }

    /**
     * The width>=0 filter with ascending order makes the category come from the narrowest border
     * row of that remote id.
     */
    public static String getBorderNameByRemoteId(ContentResolver cr, int remoteId)
    {
        String result = null;

        if(remoteId == -1)
            return result;

        Cursor c=cr.query(
                Contract.BORDER_CONTENT_URI,
                new String[]{"_id", "category"},
                "remoteId=? AND width>=?",
                new String[]{String.valueOf(remoteId), "0"},
                "width ASC");


        if(c!=null){
            if (c.moveToFirst()) {
                ContentValues cv=new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, cv);
                result= cv.getAsString("category");
            }
            c.close();
        }

        return result;
    }

    /**
     * Counts device videos except files ending in .ts, files whose path contains together/albums/,
     * and files of 100000 bytes or less; the single count row is read through the alias num.
     */
    public static int getNumberOfVideosToImport(ContentResolver cr) {
        int result=0;
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor c1=cr.query(externalUri, new String[]{MediaStore.Video.Media._ID, "count(*) as num"}, MediaStore.Video.Media.DATA + " NOT like ? and "+MediaStore.Video.Media.DATA + " NOT like ? and "+MediaStore.Video.Media.SIZE + " > ?", new String[]{"%.ts","%together/albums/%", String.valueOf(100000)}, null);
        if (c1 != null) {
            if (c1.moveToFirst()) {
                result = c1.getInt(c1.getColumnIndex("num"));
            }
            c1.close();
        }
        return result;
    }

    /**
     * Counts the current user's records like getTotalRecordsCount, but returns 0 without querying
     * when no user is signed in.
     */
    public static int getNumberOfImportedVideos(ContentResolver cr) {
        int result=0;
        Model model = Model.getInstance();
        if(model.auth.getUserLocalId() != -1){
             Cursor c1=cr.query(Contract.RECORD_CONTENT_URI, new String[]{"recordID as _id", "count(*) as num"}, "userID=?", new String[]{String.valueOf(model.auth.getUserLocalId())}, null);
            if(c1!=null){
                if (c1.moveToFirst()) {
                    result=c1.getInt(c1.getColumnIndex("num"));
                }
                c1.close();
            }
        }
        return result;
    }
}
