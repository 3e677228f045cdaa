/*
 * Static helpers that join strings or album titles into comma-separated text, and that diff local
 * records against a server album listing to decide which records to create, update or delete.
 */
package ru.cyvavo.together.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cyvavo.together.model.database.tables.Record;
import ru.cyvavo.together.model.gson.album.ItemOfAlbumResponse;
import ru.cyvavo.together.model.gson.album.ShortAlbumResponse;

public class ArrayUtil {
    /**
     * Joins the items with bare commas and no spaces, so ["a","b","c"] gives "a,b,c"; a null or
     * empty list gives an empty string.
     */
    public static String arrayToString(List<String> array){
        String string="";
        if(array!=null)
        {
        for(int i=0;i<array.size();i++){
            string+=array.get(i);
            if(i!=array.size()-1)
                string+=",";
            }
        }
        return string;
    }

    /**
     * Skips null or empty titles, so titles "x", "", "y" give "x,y"; a null or empty list gives an
     * empty string.
     */
    public static String albumsArrayToString(ArrayList<ShortAlbumResponse> shortAlbums){
        String string="";
        if(shortAlbums!=null&&shortAlbums.size()!=0){
            for(ShortAlbumResponse sa:shortAlbums){
                if(sa.title!=null&&!sa.title.isEmpty()){
                    // The comma is left out only for the first title that is actually written.
                    string+=(string.isEmpty()?"":",")+sa.title;
                }
            }
        }
        return string;
    }

    /**
     * Every local record with a mongo ID is first marked DELETE. Each remote item of type "record"
     * with a mongoId then turns an existing key into UPDATE, or adds the key as CREATE. Keys still
     * marked DELETE at the end exist only locally.
     */
    public static Map<String,DBOperation> compareRecords(ArrayList<Record> local,List<ItemOfAlbumResponse> jRecords){
        Map<String,DBOperation> result=new HashMap<String,DBOperation>();
        for(Record lt:local){
            if(lt.hasMongoID()&&!result.containsKey(lt.getMongoID())){
                result.put(lt.getMongoID(), new DBOperation(DBOType.DELETE, null));
            }
        }
        for(ItemOfAlbumResponse rt:jRecords){
            if(rt!=null&&rt.type!=null&&rt.type.equals("record")&&rt.mongoId!=null){
                if(result.containsKey(rt.mongoId)){
                    // indexOf returns the first equal element, so the stored position is that
                    // element's index in jRecords. A mongoId repeated in the remote list also
                    // becomes UPDATE on its second occurrence, because the first occurrence
                    // already put the key in the map.
                    result.put(rt.mongoId, new DBOperation(DBOType.UPDATE,jRecords.indexOf(rt)));
                }else{
                    result.put(rt.mongoId,new DBOperation(DBOType.CREATE,null));
                }
            }
        }
        return result;
    }

    public static enum DBOType{
        CREATE,
        DELETE,
        UPDATE;
    }

}
