package ru.cyvavo.together.download.commands;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.CommandsFactory;
import ru.cyvavo.together.commands.IUploadCommand;
import ru.cyvavo.together.commands.data.ReportData;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.model.gson.ItemBaseResponse;
import ru.cyvavo.together.model.gson.ItemBaseResponseDeserializer;

/**
 * GET helpers shared by the download tasks: an authorized request on a full URL, ETag /
 * If-None-Match handling with a 304 check, JSON mapping of the body and fault reporting.
 * Subclasses implement run() and generateUrl().
 */
public abstract class BaseGetRunnable extends RunningRunnable {

    public static final String HEADER_ETAG = "ETag";
    public static final String HEADER_IF_NONE_MATCH = "If-None-Match";

    /**
     * Last ETag seen per URL, shared by all tasks for the life of the process.
     */
    private static final Map<String, String> etags = new HashMap<String, String>();

    protected Model model = Model.getInstance();

    /**
     * Group replies hold polymorphic items; the deserializer picks the concrete class by id key.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ItemBaseResponse.class, new ItemBaseResponseDeserializer())
            .create();

    public BaseGetRunnable() {
    }

    public abstract String generateUrl();

    /**
     * A new client per request, with the device user agent and UTF-8 content charset.
     */
    protected HttpClient getHttpClient() {
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.USER_AGENT, model.deviceInfo.getUserAgent());
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        return new DefaultHttpClient(params);
    }

    /**
     * The argument is a full URL. The ETag known for it, if any, goes out as If-None-Match.
     */
    protected HttpGet createHttpGet(String url) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader(BaseUploadCommand.HEADER_AUTH, model.auth.getSessionId());
        httpGet.addHeader(BaseUploadCommand.HEADER_ACCEPT, model.config.accept);
        String etag = getActualETag(url);
        if (etag != null && !etag.isEmpty()) {
            httpGet.addHeader(HEADER_IF_NONE_MATCH, etag);
        }
        return httpGet;
    }

    /**
     * True on 304: the resource behind the url is unchanged since the ETag that was sent.
     * Otherwise the ETag of the response, if any, is remembered for the url and handed to
     * customManageEtag.
     */
    protected boolean checkNonModified(String url, HttpResponse response) {
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
            EntityUtils.consumeQuietly(response.getEntity());
            return true;
        }
        Header header = response.getFirstHeader(HEADER_ETAG);
        if (header != null && header.getValue() != null && !header.getValue().isEmpty()) {
            synchronized (etags) {
                etags.put(url, header.getValue());
            }
            customManageEtag(header.getValue());
        }
        return false;
    }

    /**
     * Forgets the ETag remembered for the url, for a reply whose data was not handled, so the
     * next request gets the data again instead of a 304.
     */
    protected void forgetETag(String url) {
        synchronized (etags) {
            etags.remove(url);
        }
    }

    /**
     * ETag hook: the ETag to send for the url; null when none is known.
     */
    protected String getActualETag(String url) {
        synchronized (etags) {
            return etags.get(url);
        }
    }

    /**
     * ETag hook: called with each new ETag; subclasses persist the ones they keep.
     */
    protected void customManageEtag(String etag) {
        TLog.d(this, "New ETag", etag);
    }

    /**
     * Returns null when the body does not parse. Any status other than 200 is logged and reported
     * to the server; the parsed body is still returned.
     */
    protected BaseResponse getMappedResponse(HttpResponse response, Class<? extends BaseResponse> gsonMap) throws IOException {
        BaseResponse result = null;
        HttpEntity entity = response.getEntity();
        byte[] bytes = entity == null ? new byte[0] : IOUtils.toByteArray(entity.getContent());
        Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes), HTTP.UTF_8);
        try {
            result = gson.fromJson(reader, gsonMap);
        } catch (JsonSyntaxException e) {
            TLog.e(this, "Error converting to Gson(JsonSyntaxException): ", e.getMessage());
        } catch (JsonIOException e) {
            TLog.e(this, "Error converting to Gson(JsonIOException): ", e.getMessage());
        }

        int responseCode = response.getStatusLine().getStatusCode();
        if (responseCode != HttpStatus.SC_OK) {
            String message = "HTTP GET Response " + responseCode
                    + "\n Url " + generateUrl()
                    + "\n Response " + new String(bytes, HTTP.UTF_8);
            TLog.e(this, message);
            IUploadCommand sendHttpError = CommandsFactory.getInstance().getCommand(11, 3, new ReportData(message), null);
            sendHttpError.run();
        }
        return result;
    }

    protected void onFault(Exception e) {
        TLog.e(this, "Fault:", e == null ? null : TLog.getStackTraceString(e));
    }
}
