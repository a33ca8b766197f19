/*
 * Unchecked exception for a request rejected over invalid credentials; it keeps the non-null
 * request URI and builds its message from it on each call.
 */
package io.toro.martini.gloop.http;

import java.util.Objects;

public class RequestUnauthorizedException extends RuntimeException {

    private final String requestUri;

    public RequestUnauthorizedException(String requestUri) {
        this.requestUri = Objects.requireNonNull(requestUri, "requestUri is null");
    }

    public String getRequestUri() {
        return requestUri;
    }

    @Override
    public String getMessage() {
        return String.format("Request to URI '%s' cannot be processed due to invalid credentials.", requestUri);
    }
}
