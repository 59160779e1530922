/*
 * Looks up the dispatcher host for a client version in a text list fetched over HTTP, then POSTs a
 * request to a host and decodes its answer. call takes a host string of the kind fetchHost
 * returns, and a Codec that both writes the request body and reads the reply. Network and status
 * failures in call are thrown to the caller. In fetchHost they become null.
 */
package com.zaldarel.remote;

import com.zaldarel.common.util.CodecFactory;
import com.zaldarel.core.model.ConnectionRecord;
import com.zaldarel.core.model.Response;
import com.zaldarel.net.HttpFetcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the dispatcher. The host list is plain text, one "version host" pair a line (blank
 * lines and lines starting with # are skipped); a host is "name:port", or a full http(s) URL.
 */
public class RemoteCaller {

    /**
     * Sentinel returned by fetchHost. It is kept apart from null, which means the list itself
     * could not be fetched.
     */
    public static final String VERSION_NOT_FOUND = "versionnotfound";

    /**
     * Returns the host listed for version, VERSION_NOT_FOUND when the list names none, and null
     * when the list cannot be read.
     */
    public static String fetchHost(String url, String version) {
        String text;
        try {
            text = HttpFetcher.fetch(new URL(url));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Lines are split on newline only. The trim below also removes a trailing carriage return,
        // so lines ending in CRLF still match.
        for (String line : text.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            // A blank line splits into one empty part and fails the length check. The first
            // matching line wins, and any columns after the host are ignored.
            if (parts.length >= 2 && !parts[0].startsWith("#") && parts[0].equals(version)) {
                return parts[1];
            }
        }
        return VERSION_NOT_FOUND;
    }

    /**
     * POSTs the encoded request to the host and decodes the answer. Any status other than 200
     * throws.
     */
    public static Response call(CodecFactory.Codec codec, String host, ConnectionRecord request) throws Exception {
        URL url = new URL(host.contains("://") ? host : "http://" + host + "/");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            // The request body must be written and closed before the response code is read,
            // because reading the code sends the request.
            os.write(codec.encode(request));
            os.close();
            // Non-200 answers throw before the body is read, so an error body never reaches the
            // codec.
            if (c.getResponseCode() != 200) {
                throw new Exception("Response code: " + c.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream is = c.getInputStream();
            byte[] buffer = new byte[1024];
            // Reads in 1 KB chunks until end of stream, so the whole answer is buffered before
            // decoding.
            for (int read; (read = is.read(buffer)) != -1; ) {
                answer.write(buffer, 0, read);
            }
            is.close();
            return codec.decode(answer.toByteArray());
        } finally {
            // disconnect runs on success and on every thrown path.
            c.disconnect();
        }
    }
}
