/*
 * Resolves a redirect for the URL held in method and reports the outcome on the app event bus as a
 * RedirectEvent. process checks the network, issues one GET with redirect following turned off,
 * and passes the raw response to manageResponse. That method posts either the first Location
 * header or a numeric code. Connection failures post code 1, other exceptions go to onFault, and
 * the client's connection manager is shut down on every path once the GET has been attempted.
 */
package ru.cyvavo.together.download.commands.getdata;

import com.google.common.eventbus.EventBus;

import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import ru.cyvavo.core.utils.log.TLog;
import ru.cyvavo.together.download.commands.BaseCommand;
import ru.cyvavo.together.events.RedirectEvent;
import ru.cyvavo.together.model.Model;

public class HLSRedirectCommand extends BaseCommand
{
	/**
	 * Shared app-wide bus; every outcome of this command, success or failure, is reported only
	 * through posts to it.
	 */
	private EventBus eventBus = app.eventBus;

	public HLSRedirectCommand(String method)
	{
		super(method);
	}

	@Override
	protected void process()
	{
		super.process();

		// проверяем может ли в принципе выполняться команда
		if (!isNetworkSuitable()) {
			// Code 1 marks the cases where no request could reach the host: unsuitable network
			// here, plus connection refusal and DNS failure below.
			eventBus.post(new RedirectEvent(true, 1));
			return;
		}

		// генерируем полный url
		String url = generateUrl();

		HttpClient httpclient = getHttpClient();

		HttpGet httpGet = createHttpGet(url);

		HttpResponse response;
		try {
			// The client was built by getHttpClient with redirects off, so this response is the
			// 301/302 itself and not the target page.
			response = httpclient.execute(httpGet);
			// проверяем, были ли изменения с последней закачки
            if (checkNonModified(url, response)) {
                // Returns without posting any event and without the isKilled check; the finally
                // block still shuts the client down.
                TLog.d(this, "Non-modified. Skiping remote operation");
                return;
            } else {
				manageResponse(response);
			}
		} catch (HttpHostConnectException e) {
			eventBus.post(new RedirectEvent(true, 1));
			return;
		} catch (UnknownHostException e) {
			eventBus.post(new RedirectEvent(true, 1));
			return;
		} catch (Exception e) {
			onFault(e);
			return;
		} finally {
			// Runs after both the normal and the catch-and-return paths, so the connection manager
			// is released exactly once per call.
			httpclient.getConnectionManager().shutdown();
		}

		// проверяем был ли произведен force close при работе команды
		if (isKilled()) {
			// имитируем закрытие
			TLog.d(this, "Force close command: redirect url = " + method);
			// Reached only after manageResponse has already posted its event, so a force close
			// here only clears the running flag.
			isRunning = false;
		}
	}

	private void manageResponse(HttpResponse response)
	{
		// Posts code 0 for a null response, code 2 for any status other than 301 or 302, and
		// otherwise the first Location value. For example, 302 with "Location: a" posts (method,
		// "a"), and 301 with no Location posts (method, null).
		if (response==null)
		{
			eventBus.post(new RedirectEvent(true, 0));
		} else {
			int status_code = response.getStatusLine().getStatusCode();
			if (status_code != 302 && status_code != 301) {
				TLog.e(this, "Redirect status not equals 'moved'. Status code: "+status_code, true);
				eventBus.post(new RedirectEvent(true, 2));
			} else {
				// Only the first Location header is used; further ones are ignored.
				Header [] loc = response.getHeaders("Location");
				if (loc != null && loc.length > 0)
					eventBus.post(new RedirectEvent(method, loc[0].getValue()));
				else
					eventBus.post(new RedirectEvent(method, null));
			}
		}
	}

	@Override
	protected HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		params.setParameter("http.useragent", Model.getInstance().deviceInfo.getUserAgent());
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		// Turning redirects off is what makes the 301/302 status and its Location header visible;
		// with it on, the client would follow the hop and manageResponse would see the final
		// status instead.
		HttpClientParams.setRedirecting(params, false);
		HttpClient httpclient = new DefaultHttpClient(params);
		return httpclient;
	}

	@Override
	protected boolean checkNoImportIntersection() {
		// Always true, so this command is never blocked by the inherited intersection check.
		return true;
	}

	@Override
	public String generateUrl() {
		// The method string is already the full URL, so no base address or parameters are added.
		return method;
	}
}
