/*
 * Fills the response body with the entity's content decoded as text, on top of the shared response
 * handling in GloopResponseHandler.
 */
package io.toro.martini.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.util.EntityUtils;

final class StringResponseHandler
    extends GloopResponseHandler
{
    StringResponseHandler(HttpClientContext httpContext, GloopExecutionContext gloopContext, boolean propagateOn5xx)
    {
        super(httpContext, gloopContext, propagateOn5xx);
    }

    @Override
    void populateBody(Response.Builder builder, HttpResponse response)
        throws IOException
    {
        final HttpEntity entity = response.getEntity();
        // A response without an entity leaves the builder's body unset, so it stays null.
        if (entity == null) {
            return;
        }
        // Reads the whole entity into a String, using the charset from its Content-Type header.
        builder.body(EntityUtils.toString(entity));
    }
}
