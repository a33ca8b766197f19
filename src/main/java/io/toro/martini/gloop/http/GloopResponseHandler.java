/*
 * Base of the response handlers. handleResponse checks the status first, then copies the code,
 * every header and the cookie store's cookies into a Response builder, and leaves the body to the
 * subclass's populateBody. The HttpClientContext passed in must be the one the request runs with,
 * because the 401 path reads its target host and request and the cookies come from its store.
 * consumesBody tells GloopHttpClient whether the entity may be consumed after the handler returns.
 */
package io.toro.martini.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * Reads a response into a Response model: code, headers, the cookies of the context's cookie
 * store and a body that each subclass reads in its own type.
 */
abstract class GloopResponseHandler
    implements ResponseHandler<GloopModel>
{
    private final HttpClientContext httpContext;
    private final GloopExecutionContext gloopContext;
    /**
     * When true, any status of 500 or above throws instead of becoming a Response.
     */
    private final boolean propagateOn5xx;

    GloopResponseHandler(HttpClientContext httpContext, GloopExecutionContext gloopContext, boolean propagateOn5xx)
    {
        this.httpContext = httpContext;
        this.gloopContext = gloopContext;
        this.propagateOn5xx = propagateOn5xx;
    }

    /**
     * When false, GloopHttpClient hands the response over unconsumed, so the body stays open.
     */
    boolean consumesBody()
    {
        return true;
    }

    /**
     * Called last in handleResponse. A subclass that leaves the builder alone gives a response
     * with no body.
     */
    abstract void populateBody(Response.Builder builder, HttpResponse response)
        throws IOException;

    /**
     * A 401 throws RequestUnauthorizedException, and a 5xx throws HttpResponseException when
     * propagateOn5xx is set.
     */
    @Override
    public GloopModel handleResponse(HttpResponse response)
        throws IOException
    {
        final StatusLine status = response.getStatusLine();
        // The 401 check runs before the 5xx check and does not depend on propagateOn5xx.
        if (status.getStatusCode() == 401) {
            final URI target = URI.create(httpContext.getTargetHost().toURI());
            throw new RequestUnauthorizedException(target.resolve(httpContext.getRequest().getRequestLine().getUri()).toString());
        }
        if (propagateOn5xx && status.getStatusCode() >= 500) {
            throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
        }

        final Response.Builder builder = Response.builder(status.getStatusCode());
        // Headers are added in arrival order, duplicates included.
        for (org.apache.http.Header header : response.getAllHeaders()) {
            builder.header(header.getName(), header.getValue());
        }

        // A context without a cookie store leaves the cookies unset. Otherwise every cookie the
        // store holds is copied, including cookies from earlier exchanges in the same context.
        final CookieStore cookieStore = httpContext.getCookieStore();
        if (cookieStore != null) {
            final List<GloopModel> cookies = cookieStore.getCookies().stream()
                .map(c -> Cookie.builder(c.getName(), c.getValue())
                    .expiryDate(c.getExpiryDate())
                    .persistent(c.isPersistent())
                    .path(c.getPath())
                    .secure(c.isSecure())
                    .buildModel())
                .collect(Collectors.toList());
            builder.cookies(cookies);
        }

        populateBody(builder, response);
        return builder.buildModel();
    }
}
