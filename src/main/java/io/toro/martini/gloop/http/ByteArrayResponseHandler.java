/*
 * Fills the Response body with the whole HTTP entity, read into memory as a byte array through
 * EntityUtils.toByteArray; the constructor only passes the HTTP context, the Gloop context and the
 * 5xx-propagation flag on to GloopResponseHandler.
 */
package io.toro.martini.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.util.EntityUtils;

final class ByteArrayResponseHandler extends GloopResponseHandler
{

    ByteArrayResponseHandler(final HttpClientContext httpContext, final GloopExecutionContext gloopContext,
            boolean propagateOn5xx)
    {
        super(httpContext, gloopContext, propagateOn5xx);
    }

    @Override
    void populateBody(final Response.Builder builder, final HttpResponse response) throws IOException
    {
        final byte[] bytes = EntityUtils.toByteArray(response.getEntity());
        builder.body(bytes);
    }

}
