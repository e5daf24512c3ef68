// Stand-in for the Kingdee Cosmic platform: one web API request (path, headers, body, query string), built by the host.
package kd.bos.entity.api;

import java.util.HashMap;
import java.util.Map;

public class WebApiContext {
    private final String requestURL;
    private final Map<String, Object> requestHeaders = new HashMap<>();
    private final Map<String, Object> data;
    private final Map<String, Object> queryString;

    /** Host: null maps are empty. */
    public WebApiContext(String requestURL, Map<String, Object> headers, Map<String, Object> data, Map<String, Object> queryString) {
        this.requestURL = requestURL;
        if (headers != null) requestHeaders.putAll(headers);
        this.data = data == null ? new HashMap<>() : data;
        this.queryString = queryString == null ? new HashMap<>() : queryString;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public Map<String, Object> getRequestHeaders() {
        return requestHeaders;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Map<String, Object> getQueryString() {
        return queryString;
    }
}
