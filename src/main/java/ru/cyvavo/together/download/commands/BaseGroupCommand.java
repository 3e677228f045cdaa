/*
 * Runs one paged GET for a group list and hands the parsed reply to subclass hooks. process()
 * builds the URL, sends it with any known ETag, and stops on a kill, on a 304 or on an unparsed
 * body; otherwise parseJSON() and then manageRemoteData() run, with kill checks between the steps.
 * Whenever the reply's data is not fully handled after checkNonModified() stored its ETag, the
 * ETag is forgotten so the next request fetches the data again. Subclasses supply getGsonMap() and
 * usually override the two hooks.
 */
package ru.cyvavo.together.download.commands;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.enums.BroadcastHttpFields;
import ru.cyvavo.together.events.app.NotModifiedEvent;
import ru.cyvavo.together.manager.DataDownloadManager;
import ru.cyvavo.together.model.gson.BaseResponse;
import ru.cyvavo.together.model.gson.group.BaseGroupResponse;

/**
 * Group-list GET: a 304 posts NotModifiedEvent(groupData, method); otherwise the body is mapped
 * with getGsonMap(), then parseJSON() and manageRemoteData() run. limit, offset, the inline items
 * count and the query come from the group data.
 */
public abstract class BaseGroupCommand extends BaseCommand {

    protected DataDownloadManager.BaseGroupData groupData;

    protected int limit;

    protected int offset;

    public BaseGroupCommand(String method, DataDownloadManager.BaseGroupData groupData) {
        super(method);
        this.groupData = groupData;
        // Without group data, limit and offset stay 0 and the URL carries neither the inline count
        // nor a query.
        if (groupData != null) {
            limit = groupData.limit;
            offset = groupData.offset;
        }
    }

    protected abstract Class<? extends BaseResponse> getGsonMap();

    @Override
    protected void process() {
        super.process();
        String url = generateUrl();
        HttpClient httpclient = getHttpClient();
        HttpGet httpGet = createHttpGet(url);
        try {
            HttpResponse response = httpclient.execute(httpGet);
            // checkNonModified() has not run yet, so no new ETag was stored and none needs
            // forgetting.
            if (isKilled()) {
                TLog.d(this, "Force close command:", method);
                return;
            }
            if (checkNonModified(url, response)) {
                TLog.d(this, "Non-modified", method);
                app.eventBus.post(new NotModifiedEvent(groupData, method));
                return;
            }
            // getGsonMap() must name a BaseGroupResponse subclass; any other class fails this
            // cast, which the catch below handles.
            BaseGroupResponse result = (BaseGroupResponse) getMappedResponse(response, getGsonMap());
            if (result == null) {
                forgetETag(url);
                onFault(new Exception("Empty result for " + url));
                return;
            }
            if (isKilled()) {
                TLog.d(this, "Force close command:", method);
                forgetETag(url);
                return;
            }
            parseJSON(result);
            if (isKilled()) {
                TLog.d(this, "Force close command:", method);
                forgetETag(url);
                return;
            }
            manageRemoteData();
        } catch (Exception e) {
            forgetETag(url);
            onFault(e);
        } finally {
            // Runs on every path, early returns included, since each request gets its own client.
            httpclient.getConnectionManager().shutdown();
        }
    }

    protected void parseJSON(BaseGroupResponse response) {
        // An error message is only logged; manageRemoteData() still runs afterwards.
        if (response.message != null) {
            TLog.e(this, "Error in response:", response.message, "rc:", response.rc);
        }
        TLog.d(this, method, "total items:", response.totalItems);
    }

    protected void manageRemoteData() {
        TLog.d(this, "Manage remote data", method);
    }

    @Override
    public String generateUrl() {
        StringBuilder url = new StringBuilder(model.config.serverURL).append(method);
        // A method that already has a query string, such as groups?sort=new, gets its paging
        // fields after &.
        url.append(method.contains("?") ? "&" : "?");
        url.append(BroadcastHttpFields.LIMIT).append("=").append(limit);
        url.append("&").append(BroadcastHttpFields.OFFSET).append("=").append(offset);
        if (groupData != null) {
            url.append("&").append(BroadcastHttpFields.INLINE_ITEMS_COUNT).append("=").append(groupData.inlineitemsCount);
            // URLEncoder turns the query's spaces into +, so the final replace affects only spaces
            // in the server URL and the method.
            if (groupData.query != null && !groupData.query.isEmpty()) {
                try {
                    url.append("&").append(BroadcastHttpFields.QUERY).append("=").append(URLEncoder.encode(groupData.query, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    onFault(e);
                }
            }
        }
        // Group keys are part of the path; only their spaces need escaping there.
        return url.toString().replace(" ", "%20");
    }
}
