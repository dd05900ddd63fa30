package jp.lorlevik.fluctsdk.internal.loader;

/**
 * Encapsulate parameters of the HTTP response.
 */
public class HttpResponse {
    private final HttpRequest request;
    private final int statusCode;
    private final String body;

    public HttpResponse(HttpRequest request, int statusCode, String body) {
        this.request = request;
        this.statusCode = statusCode;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    /**
     * Get the request.
     *
     * @return the request
     */
    public HttpRequest getRequest() {
        return request;
    }

    /**
     * Get the status code.
     *
     * @return the status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("status code: ").append(statusCode).append(" body: ").append(body);
        return sb.toString();
    }
}
