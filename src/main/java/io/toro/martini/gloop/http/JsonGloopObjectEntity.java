/*
 * Sends a GloopObject as compact JSON text, serializing it again on every writeTo call.
 */
package io.toro.martini.gloop.http;

import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.http.entity.ContentType;

/**
 * Entity that streams a GloopObject as compact JSON with a fixed Content-Type header.
 */
final class JsonGloopObjectEntity
    extends GloopObjectEntity
{
    JsonGloopObjectEntity(GloopObject object, ContentType contentType)
    {
        super(object);
        // The content type is kept as a header string and parsed back in writeTo to find the
        // charset.
        setContentType(contentType.toString());
    }

    @Override
    public void writeTo(OutputStream outstream)
        throws IOException
    {
        // A content type without a charset is written as UTF-8. Closing the writer flushes it and
        // also closes the given stream.
        try (Writer writer = new OutputStreamWriter(outstream, charset(ContentType.getLenientOrDefault(this)))) {
            writer.write(object.asJson(false, false));
        }
    }
}
