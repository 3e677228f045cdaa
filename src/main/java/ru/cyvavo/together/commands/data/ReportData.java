/*
 * Carries a report payload: an optional email, a message and the name of a logs file, which is set
 * after construction rather than through a constructor.
 */
package ru.cyvavo.together.commands.data;

import com.google.gson.annotations.SerializedName;

public class ReportData extends InternalData {
    public static final int ACTION_SEND_LOG = 2;
    public static final int ACTION_SEND_HTTP_ERROR = 3;
    public static final int ACTION_SEND_DEVICE_STAT = 4;
    public static final int ACTION_INVALIDATE_GCM = 5;

    @SerializedName("email")
    protected String email;
    @SerializedName("message")
    protected String message;
    @SerializedName("logsFileName")
    protected String logsFileName;

    /**
     * Leaves all three fields null; the one-argument constructor sets only the message.
     */
    public ReportData(){
    }

    public ReportData(String message){
        this.message = message;
    }

    public ReportData(String email, String message){
        this.email = email;
        this.message = message;
    }

    public String getEmail(){
        return email;
    }

    public String getMessage(){
        return message;
    }

    public void setLogsFileName(String zipFileName) { logsFileName = zipFileName; }

    public String getLogsFileName() {return logsFileName; }

}
