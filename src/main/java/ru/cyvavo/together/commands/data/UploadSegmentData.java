/*
 * Describes one upload segment: its order, the bounds from and to, a total, two progress values, a
 * response code, a try count and an uploaded flag, all held as public fields written directly.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

public class UploadSegmentData extends InternalData{
    @SerializedName("responseCode")
    public int responseCode;
    @SerializedName("order")
    public int segmentOrder;
    @SerializedName("uploaded")
    public boolean uploaded;
    @SerializedName("progressProportion")
    public float progressProportion;
    @SerializedName("progress")
    public float uploadProgress;
    @SerializedName("total")
    public long total;
    @SerializedName("from")
    public long rangeFrom;
    @SerializedName("to")
    public long rangeTo;
    @SerializedName("tryNumber")
    public int tryNumber;
}
