package ru.cyvavo.together.utils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.cyvavo.core.utils.log.TLog;

/**
 * Reads plain-text and XML replies (balancer, stream hosts).
 */
public class HTTPParser {

    /**
     * The whole body as a string (UTF-8 unless the response names a charset); empty when there is
     * no body.
     */
    public static String parsePostResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return "";
        }
        return EntityUtils.toString(entity, HTTP.UTF_8);
    }

    /**
     * Parses the string as XML; null when it is null or not well-formed.
     */
    public static Document getXMLDom(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource source = new InputSource(new StringReader(xml));
            return builder.parse(source);
        } catch (Exception e) {
            TLog.e("HTTPParser", "Can't parse XML:", e.getMessage());
            return null;
        }
    }
}
