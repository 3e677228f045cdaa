/*
 * Lazily creates one shared Apache HttpClient configured for HTTP/1.1, the device user agent and
 * UTF-8 content, and returns that same cached instance on later calls.
 */
package ru.cyvavo.together.utils.http;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import ru.cyvavo.together.model.Model;

public class TogetherHTTPClient {
	private static HttpClient httpClient;

	public static HttpClient getHttpClient() {
		// Parameters are built only on the first call, so a user agent that changes afterwards is
		// not picked up by the cached client.
		if (httpClient == null) {
			HttpParams httpParams = new BasicHttpParams();
			httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			httpParams.setParameter(CoreProtocolPNames.USER_AGENT, Model.getInstance().deviceInfo.getUserAgent());
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

			httpClient = new DefaultHttpClient(httpParams);
		}
		return httpClient;
	}
}
