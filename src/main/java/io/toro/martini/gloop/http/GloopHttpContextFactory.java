/*
 * Builds the HttpContext that applies an Auth configuration to requests sent to a host.
 */
package io.toro.martini.gloop.http;

import org.apache.http.HttpHost;
import org.apache.http.protocol.HttpContext;

public interface GloopHttpContextFactory {

    HttpContext create(Auth auth, HttpHost host);

    HttpContext create(Auth auth, HttpHost host, Trackable trackable);
}
