/*
 * Performs one blocking HTTP exchange per call with HttpURLConnection and wraps the status and
 * body text in an HttpResponse. The request's method and headers are set first, then both
 * timeouts, then for a POST with a tag the tag text is written as the body; asking for the status
 * code sends the request. Failures to connect or read propagate as IOException, after the
 * connection is disconnected and any opened streams are closed.
 */
package jp.lorlevik.fluctsdk.internal.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;

public class HttpClient {

    /**
     * Used as both the connect and the read timeout, each being this many milliseconds.
     */
    public int timeoutMillis = 5_000;

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public HttpResponse execute(HttpRequest request) throws IOException {
        URL url = request.getUrl();
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        OutputStream os = null;
        int responseCode;
        String responseBody = "";
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(request.getMethod().toString());
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // A POST without a tag, or any other method, sends no body and never opens the output
            // stream.
            if (request.getMethod() == HttpMethod.POST && request.getTag() != null) {
                connection.setDoOutput(true);
                os = connection.getOutputStream();
                String requestBody = request.getTag();
                LorlevikInternalLog.dLarge("HttpClient", String.format(Locale.ROOT, "requestBody: %s", requestBody));
                os.write(requestBody.getBytes());
            }
            // For 4xx and 5xx codes, such as 404 (404 / 100 == 4), the body comes from the error
            // stream, because getInputStream throws for error statuses.
            responseCode = connection.getResponseCode();
            // body to string
            InputStream is = (responseCode / 100 == 4 || responseCode / 100 == 5) ?
                    connection.getErrorStream() : connection.getInputStream();
            // The error stream can be null, for example when the server sent no body; the body
            // then stays the empty string.
            if (is != null) {
                reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder result = new StringBuilder();
                String line;
                // readLine strips line breaks, so a multi-line body comes back joined into one
                // line.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                responseBody = result.toString();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    LorlevikInternalLog.w("HttpClient", e);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LorlevikInternalLog.w("HttpClient", e);
                }
            }
        }
        LorlevikInternalLog.d("HttpClient", "responseCode: %d", responseCode);
        LorlevikInternalLog.d("HttpClient", "responseBody: %s", responseBody);
        return new HttpResponse(request, responseCode, responseBody);
    }

}
