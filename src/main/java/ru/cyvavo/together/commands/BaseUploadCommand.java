/*
 * Shared base for upload commands: it holds their status flags, the application, model and
 * database helper, builds authenticated HTTP requests and maps JSON responses. A subclass does its
 * work and then calls completeExecution with the local and remote outcome, which sets the success
 * or the fault flag and notifies the optional callback. Each request builder adds the session id
 * and Accept header and records a label that getMappedResponse later puts into its error report.
 * newTask wraps the command in a future whose cancel path calls kill, which only records the
 * isKilled and intentionToDelay flags.
 */
package ru.cyvavo.together.commands;

import android.content.ContentResolver;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.RunnableFuture;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.TogetherApplication;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.ReportData;
import ru.cyvavo.together.commands.report.SendHTTPErrorCommand;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.DatabaseHelper;
import ru.cyvavo.together.model.database.HelperFactory;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.service.executors.FutureTaskWrapper;

public abstract class BaseUploadCommand implements IUploadCommand {

    public static final String KEEP_DATA_COMMAND_ID = "commandId";
    public static final String HEADER_AUTH = "Authorization";
    public static final String HEADER_ACCEPT = "Accept";

    /**
     * When true, a failed remote step still counts as success in completeExecution;
     * getMappedResponse also switches it on for unparsed 5xx responses.
     */
    protected Boolean canBeDelayed = false;
    protected Boolean intentionToDelay = false;
    protected Boolean isCanceled = false;
    protected Boolean isSuccess = false;
    protected Boolean isFault = false;
    protected Boolean isKilled = false;

    protected TogetherApplication app = TogetherApplication.getInstance();
    protected Model model = Model.getInstance();
    protected DatabaseHelper dbHelper = HelperFactory.getHelper();

    /**
     * getSessionId and getInternalData read keptSessionId from this object, so it has to be set
     * before either is called; the no-argument constructor leaves it null.
     */
    protected InternalData internalData;
    protected UploadCommandStatusCallback callback;
    private long commandId;

    protected long startDelay = 100;

    /**
     * Overwritten by whichever request builder ran last, so the error report describes that
     * request; it stays empty if no builder was used.
     */
    private String httpTypeForErrorLog = "";

    public BaseUploadCommand() {
    }
    
    public BaseUploadCommand(InternalData internalData) {
        this.internalData = internalData;
    }

    public BaseUploadCommand(InternalData internalData, UploadCommandStatusCallback callback) {
        this.internalData = internalData;
        this.callback = callback;
    }

    @Override
    public void run() {
        TLog.i(this, "*--- Run", this, "Command");
    }

    protected Boolean isNetworkSuitable(){
        return app.isNetworkSuiable();
    }

    protected ContentResolver getContentResolver() {
        Context context = TogetherApplication.getInstance().getApplicationContext();
        return context == null ? null : context.getContentResolver();
    }

    /**
     * Writes the effective session id back into internalData before returning it. Example: with no
     * kept id and model.auth returning "abc", keptSessionId becomes "abc".
     */
    @Override
    public InternalData getInternalData() {
        if (getSessionId() != null && !getSessionId().isEmpty())
            internalData.keptSessionId = getSessionId();
        return internalData;
    }

    /**
     * Local failure means fault whatever the remote result. Local and remote success means
     * success. Local success with remote failure means success only if canBeDelayed, otherwise
     * fault.
     */
    protected void completeExecution(Boolean localSuccess, Boolean remoteSuccess) {
        TLog.i(this, "Complete execution");
        TLog.i(this, "Local and remote actions success: " + localSuccess + ", " + remoteSuccess);

        if (!localSuccess)
            onExecutionFault();
        else {
            if (remoteSuccess) {
                onExecutionSuccess();
            } else {
                if (canBeDelayed) {
                    TLog.d(this, "Remote actoin can be delayed. Add to queue");
                    onExecutionSuccess();
                } else {
                    TLog.e(this, "Remote actoin can not be dalyed. Call fault");
                    onExecutionFault();
                }
            }
        }
    }

    /**
     * The callback is optional; the flag is set before it is notified, so the callback already
     * sees getIsCompleted() as true.
     */
    protected void onExecutionSuccess(){
        isSuccess = true;
        TLog.d(this, "onExecutionSuccess");
        if(callback != null){
            callback.onReady(this);
        }
    }

    protected void onExecutionFault(){
        TLog.e(this, "onExecutionFault");
        isFault = true;
        if(callback != null){
            callback.onFault(this);
        }
    }


    protected void onExecutionCanceled(){
        isCanceled = true;
        TLog.d(this, "onExecutionCanceled");
        if(callback != null){
            callback.onCancel(this);
        }
    }

    /**
     * Reports isSuccess only, so a canceled or faulted command returns false here.
     */
    @Override
    public Boolean getIsCompleted() {
        return isSuccess;
    }

    @Override
    public Boolean getIsCanceled() {
        return isCanceled;
    }

    @Override
    public Boolean getIsFault() {
        return isFault;
    }

    @Override
    public boolean getCanBeDelayed() {
        return canBeDelayed;
    }

    /**
     * The builders without arguments append this value to the server URL, and the error report
     * prints it.
     */
    protected String getMethod(){
        return null;
    }

    protected String getServerUrl(){
        return model.config.serverURL;
    }

    /**
     * Prefers the id kept in internalData; a null, empty or "emptySession" value falls back to
     * model.auth. Example: kept "s1" gives "s1", while kept "emptySession" gives the current auth
     * session.
     */
    protected String getSessionId(){
        return internalData.keptSessionId != null && !internalData.keptSessionId.isEmpty() && !internalData.keptSessionId.equals("emptySession") ? internalData.keptSessionId : model.auth.getSessionId();
    }

    /**
     * Builds a new client on every call, with the device user agent and UTF-8 as the content
     * charset.
     */
    protected HttpClient getHttpClient() {
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.USER_AGENT, model.deviceInfo.getUserAgent());
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        return new DefaultHttpClient(params);
    }

    protected HttpPost getHttpPost(){
        HttpPost httpPost = new HttpPost(getServerUrl() + getMethod());
        httpPost.addHeader(HEADER_AUTH, getSessionId());
        httpPost.addHeader(HEADER_ACCEPT, model.config.accept);
        httpTypeForErrorLog = "POST";
        return httpPost;
    }

    /**
     * The argument is used as the complete URL; unlike getHttpPut(String), it is not appended to
     * the server URL.
     */
    protected HttpPost getHttpPost(String advancedUrl){
        HttpPost httpPost = new HttpPost(advancedUrl);
        httpPost.addHeader(HEADER_AUTH, getSessionId());
        httpPost.addHeader(HEADER_ACCEPT, model.config.accept);
        httpTypeForErrorLog = "POST " + advancedUrl;
        return httpPost;
    }

    protected HttpPut getHttpPut(){
        HttpPut httpPut = new HttpPut(getServerUrl() + getMethod());
        httpPut.addHeader(HEADER_AUTH, getSessionId());
        httpPut.addHeader(HEADER_ACCEPT, model.config.accept);
        httpTypeForErrorLog = "PUT";
        return httpPut;
    }

    protected HttpDelete getHttpDelete(){
        HttpDelete httpDelete = new HttpDelete(getServerUrl() + getMethod());
        httpDelete.addHeader(HEADER_AUTH, getSessionId());
        httpDelete.addHeader(HEADER_ACCEPT, model.config.accept);
        httpTypeForErrorLog = "DELETE";
        return httpDelete;
    }

    /**
     * Here the argument is appended to the server URL in place of getMethod().
     */
    protected HttpPut getHttpPut(String advancedMethod){
        HttpPut httpPut = new HttpPut(getServerUrl() + advancedMethod);
        httpPut.addHeader(HEADER_AUTH, getSessionId());
        httpPut.addHeader(HEADER_ACCEPT, model.config.accept);
        httpTypeForErrorLog = "PUT " + advancedMethod;
        return httpPut;
    }

    /**
     * Like getHttpPost(String), this takes a complete URL.
     */
    protected HttpGet createHttpGet(String advancedMethod){
        HttpGet httpGet = new HttpGet(advancedMethod);
        httpGet.addHeader(HEADER_AUTH, getSessionId());
        httpGet.addHeader(HEADER_ACCEPT, model.config.accept);
        httpTypeForErrorLog = "GET " + advancedMethod;
        return httpGet;
    }

    /**
     * Returns the parsed object, or null when the body does not map to gsonMap; the returned value
     * does not depend on the status code.
     */
    protected <T extends BaseResponse> T getMappedResponse(HttpResponse response, Class<T> gsonMap) throws IOException {
        T result = null;
        String resultString = null;
        HttpEntity entity = response.getEntity();
        InputStream inputStream = entity.getContent();
        // The body is buffered once so that getRespString can read it again as text after Gson has
        // consumed the reader.
        byte[] bytes = IOUtils.toByteArray(inputStream);
        Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes));
        Gson gson = new Gson();
        try {
            result = gson.fromJson(reader, gsonMap);
            resultString = result == null ? null : gson.toJson(result);
        } catch (JsonSyntaxException e) {
            TLog.e(this, "Error converting to Gson(JsonSyntaxException): ", e.getMessage());
        } catch (JsonIOException e) {
            TLog.e(this, "Error converting to Gson(JsonIOException): ", e.getMessage());
        }

        int responseCode = response.getStatusLine().getStatusCode();
        // Any status other than 200 and 614 is logged and reported; a parse failure with one of
        // those two statuses is only logged.
        if (responseCode != 200 && responseCode != 614) {
            if (resultString == null) {
                // Example: a 503 whose body did not map sets canBeDelayed, so
                // completeExecution(true, false) later counts as success; a 404 leaves the flag
                // unchanged.
                if (responseCode >= 500 && responseCode < 600) {
                    TLog.d(this, "Command will be delayed because of the internal server error");
                    canBeDelayed = true;
                }
                resultString = getRespString(bytes);
            }
            // Leaving out the report command keeps a failing report from creating more reports.
            if (!(this instanceof SendHTTPErrorCommand)) {
                String message =
                        "HTTP " +httpTypeForErrorLog+ " Response " + responseCode +
                                "\n Method " + getMethod() +
                                "\n Response " + resultString;
                TLog.e(this, message);
                // report the failed request to the server
                IUploadCommand sendHttpError = CommandsFactory.getInstance().getCommand(11, 3, new ReportData(message), callback);
                // The report runs synchronously on the current thread and receives this command's
                // callback.
                sendHttpError.run();
            }
        }
        return result;
    }

    /**
     * Uses the platform default charset and ends every line, the last included, with a newline;
     * null bytes give null.
     */
    private String getRespString(byte[] b) throws IOException {
        if(b==null) return null;
        BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(b)));
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line).append('\n');
        }
        return total.toString();
    }

    public abstract int getCommandActionType();
    public abstract int getCommandDataType();

    @Override
    public long getStartDelay() {
        return startDelay;
    }

    @Override
    public long getCommandId() {
        return commandId;
    }

    @Override
    public void setCommandId(long commandId) {
        this.commandId = commandId;
    }

    /**
     * Only records the two flags; nothing here interrupts a run that is already in progress.
     */
    @Override
    public synchronized void kill(boolean killToDelay) {
        TLog.d(this, "Command is killed with intention to delay", killToDelay);
        isKilled = true;
        intentionToDelay = killToDelay;
    }

    /**
     * getIsCompleted() is evaluated once, here, so the wrapper gets the state from before the
     * command runs; smartCancel forwards to kill, and getTaskId exposes commandId.
     */
    @Override
    public RunnableFuture<Boolean> newTask() {
        return new FutureTaskWrapper(this, getIsCompleted()) {
            @Override
            public void smartCancel(boolean killToDelay) {
                BaseUploadCommand.this.kill(killToDelay);
            }

            @Override
            public long getTaskId() {
                return BaseUploadCommand.this.commandId;
            }
        };
    }
}
