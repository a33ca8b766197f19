/*
 * Chooses the response handler that turns an HTTP response into a GloopModel, based on the
 * requested return type. The generic HttpContext is adapted to an HttpClientContext and passed on
 * with the execution context and the 5xx flag. All three GLOOP object types share one handler,
 * which also receives the type.
 */
package io.toro.martini.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

public class DefaultGloopResponseHandlerFactory implements GloopResponseHandlerFactory {

    @Override
    public ResponseHandler<GloopModel> create(ReturnType type, HttpContext httpContext, GloopExecutionContext gloopContext, boolean propagateOn5xx) {
        HttpClientContext clientContext = HttpClientContext.adapt(httpContext);

        switch(type) {
            case INPUT_STREAM:
                return new InputStreamResponseHandler(clientContext, gloopContext, propagateOn5xx);
            case BYTE_ARRAY:
                return new ByteArrayResponseHandler(clientContext, gloopContext, propagateOn5xx);
            case STRING:
                return new StringResponseHandler(clientContext, gloopContext, propagateOn5xx);
            case GLOOP_OBJECT:
            case JSON_GLOOP_OBJECT:
            case XML_GLOOP_OBJECT:
                return new GloopObjectResponseHandler(clientContext, gloopContext, propagateOn5xx, type);
        }

        // Types not listed in the switch fall through to this exception; a null type fails earlier
        // in the switch with a NullPointerException.
        throw new UnsupportedOperationException("No known ResponseHandler configured for " + type);
    }
}
