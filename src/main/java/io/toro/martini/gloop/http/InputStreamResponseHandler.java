package io.toro.martini.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * Gives the body as the entity's open stream, to be read and closed by the caller after execute
 * returns.
 */
final class InputStreamResponseHandler
    extends GloopResponseHandler
{
    InputStreamResponseHandler(HttpClientContext httpContext, GloopExecutionContext gloopContext, boolean propagateOn5xx)
    {
        super(httpContext, gloopContext, propagateOn5xx);
    }

    @Override
    boolean consumesBody()
    {
        // GloopHttpClient must not consume this entity, or the stream handed back would already be
        // closed.
        return false;
    }

    @Override
    void populateBody(Response.Builder builder, HttpResponse response)
        throws IOException
    {
        // A response without an entity leaves the body null.
        final HttpEntity entity = response.getEntity();
        // The stream is not read here. Whoever reads the body must close it, which also frees the
        // connection.
        builder.body(entity != null ? entity.getContent() : null);
    }
}
