package io.toro.martini.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Makes the handler that reads a response into a Response model, its body in the given return type.
 */
public interface GloopResponseHandlerFactory {

    /**
     * Handlers read the target host, request and cookie store from httpContext, so it must be the
     * context later given to execute.
     */
    ResponseHandler<GloopModel> create(ReturnType type, HttpContext httpContext, GloopExecutionContext gloopContext, boolean propagateOn5xx);
}
