package jp.lorlevik.fluctsdk.internal.loader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.LorlevikUtils;

/**
 * Encapsulate parameters of the http request.
 */
public class HttpRequest {

    public static class HttpRequestBuilder {
        private String url;
        private HttpMethod method;
        private String tag;
        private final Map<String, String> headers;
        private final Map<String, String> queryParams;

        /**
         * Creates instance
         *
         * @param url url
         */
        public HttpRequestBuilder(String url) {
            this.url = url;
            this.method = HttpMethod.GET;
            this.headers = new HashMap<>();
            this.queryParams = new HashMap<>();
        }

        /**
         * Create by conversion from {@link HttpRequest}
         *
         * @param request {@link HttpRequest}
         */
        public HttpRequestBuilder(HttpRequest request) {
            this.url = request.getUrl().toString();
            this.method = request.getMethod();
            this.headers = new HashMap<>(request.getHeaders());
            this.tag = request.getTag();
            this.queryParams = new HashMap<>();
        }

        /**
         * Set method
         *
         * @param method  method
         * @return builder
         */
        public HttpRequestBuilder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        /**
         * Set QueryParam
         *
         * @param key       key
         * @param param     value of QueryParam
         * @return builder
         */
        public HttpRequestBuilder addQueryParam(String key, String param) {
            this.queryParams.put(key, LorlevikUtils.urlEncode(param));
            return this;
        }

        /**
         * Set tag
         *
         * @param tag tag
         * @return builder
         */
        public HttpRequestBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Set header
         *
         * @param key     key
         * @param header  header
         * @return builder
         */
        public HttpRequestBuilder addHeader(String key, String header) {
            this.headers.put(key, header);
            return this;
        }

        public HttpRequest build() {
            // build query params
            if (!queryParams.isEmpty()) {
                StringBuilder q = new StringBuilder();

                if (url.contains("?")) {
                    q.append("&");
                } else {
                    q.append("?");
                }

                for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                    q.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                }
                // delete trailing '&'
                q.delete(q.length() - 1, q.length());
                url = url + q.toString();
            }

            URL finalUrl;
            try {
                finalUrl = new URL(url);
            } catch (MalformedURLException e) {
                throw new IllegalStateException("illegal URL: " + url);
            }
            return new HttpRequest(finalUrl, method, tag, headers);
        }
    }

    private final URL url;
    private final HttpMethod method;
    private final String tag;
    private final Map<String, String> headers;

    private HttpRequest(URL url, HttpMethod method, String tag, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.tag = tag;
        this.headers = headers;
    }

    /**
     * Get the tag.
     *
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Get headers.
     *
     * @return the headers
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Get the request method.
     *
     * @return the method
     */
    public HttpMethod getMethod() {
        return method;
    }

    /**
     * Get the URL.
     *
     * @return the url
     */
    public URL getUrl() {
        return url;
    }
}
