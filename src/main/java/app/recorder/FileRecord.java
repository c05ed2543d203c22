/*
 * Serialises file metadata into org.json objects, either from stored FileRecord entries or
 * directly from a File on disk.
 */
package app.recorder;

import app.crypto.Sha256Util;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileRecord {
    public long fileSize;
    public String fileName;
    public String md5;
    public long time;

    public static JSONArray toJsonArray(List<FileRecord> files) {

        JSONArray filesArray = new JSONArray();
        // A record whose put throws JSONException is left out of the array, and the remaining
        // records are still added.
        for (FileRecord record : files) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("fileSize", record.fileSize);
                obj.put("fileName", record.fileName);
                obj.put("md5", record.md5);
                obj.put("time", record.time);
                filesArray.put(obj);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return filesArray;
    }


    public static JSONObject fileInfoJson(File file) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileName", file.getName());
            // The md5 key holds whatever Sha256Util.sha256File returns. fileSize is stored as a
            // string here but as a number in toJsonArray.
            jsonObject.put("md5", Sha256Util.sha256File(file));
            jsonObject.put("fileSize", String.valueOf(file.length()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
