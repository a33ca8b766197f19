/*
 * Turns a response entity into a GloopObject body named "content". JSON_GLOOP_OBJECT and
 * XML_GLOOP_OBJECT choose the format outright. Any other return type is resolved by matching the
 * entity's Content-Type against each GloopMediaType in declaration order: JSON, then XML, then
 * YAML. GloopResponseHandler calls populateBody last, after code, headers and cookies are already
 * on the builder.
 */
package io.toro.martini.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.protocol.HttpClientContext;
import org.springframework.http.MediaType;

/**
 * Reads the body into a GloopObject: JSON or XML when the return type names one, otherwise the
 * format the response's Content-Type names.
 */
final class GloopObjectResponseHandler
    extends GloopResponseHandler
{
    /**
     * Only the two GloopObject return types above bypass the Content-Type lookup.
     */
    private final ReturnType type;

    GloopObjectResponseHandler(HttpClientContext httpContext, GloopExecutionContext gloopContext, boolean propagateOn5xx,
            ReturnType type)
    {
        super(httpContext, gloopContext, propagateOn5xx);
        this.type = type;
    }

    @Override
    void populateBody(Response.Builder builder, HttpResponse response)
        throws IOException
    {
        final HttpEntity entity = response.getEntity();
        // A response with no entity leaves the body unset instead of failing.
        if (entity == null) {
            return;
        }
        final GloopMediaType mediaType = resolveMediaType(entity);
        // The stream is closed once parsing finishes or throws.
        try (InputStream content = entity.getContent()) {
            switch (mediaType) {
                case JSON:
                    builder.body(GloopObject.fromJson("content", content));
                    break;
                case XML:
                    builder.body(GloopObject.fromXml("content", content));
                    break;
                // Only YAML reaches this branch, because resolveMediaType either returns one of
                // the three constants or throws.
                default:
                    builder.body(GloopObject.fromYaml("content", content));
            }
        }
    }

    private GloopMediaType resolveMediaType(HttpEntity entity)
        throws ClientProtocolException
    {
        if (type == ReturnType.JSON_GLOOP_OBJECT) {
            return GloopMediaType.JSON;
        }
        if (type == ReturnType.XML_GLOOP_OBJECT) {
            return GloopMediaType.XML;
        }
        final String contentType = entity.getContentType() != null ? entity.getContentType().getValue() : null;
        for (GloopMediaType mediaType : GloopMediaType.values()) {
            if (mediaType.supports(MediaType.parseMediaTypes(contentType))) {
                return mediaType;
            }
        }
        throw new ClientProtocolException("Cannot read a GloopObject from a response of type " + contentType);
    }
}
