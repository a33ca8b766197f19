/*
 * Turns a Request description into an executable Apache HttpRequest.
 */
package io.toro.martini.gloop.http;

import org.apache.http.HttpRequest;

public interface GloopHttpRequestFactory {

    HttpRequest create(Request request);
}
