/*
 * Describes one numbered piece of a file for upload, with its file name and duration, in
 * Gson-serializable form. The constructor sets only those three values, so uploaded starts false
 * and both progress counters start at 0.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

public class ChunkData extends InternalData {
    @SerializedName("uploaded")
    public boolean uploaded;
    @SerializedName("filename")
    public String filename;
    @SerializedName("duration")
    public float duration;
    @SerializedName("number")
    public int number;
    @SerializedName("progressProportion")
    public int progressProportion;
    public int uploadProgress;

    public ChunkData(String filename, float duration, int number) {
        this.filename = filename;
        this.duration = duration;
        this.number = number;
    }
}
