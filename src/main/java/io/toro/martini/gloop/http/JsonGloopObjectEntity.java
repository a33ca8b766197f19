package io.toro.martini.gloop.http;

import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * Entity that streams a GloopObject as compact JSON with a fixed Content-Type header.
 */
final class JsonGloopObjectEntity
    extends GloopObjectEntity
{
    private final org.apache.http.Header contentType;

    JsonGloopObjectEntity(GloopObject object, ContentType contentType)
    {
        super(object);
        this.contentType = new BasicHeader(HTTP.CONTENT_TYPE, contentType.toString());
    }

    @Override
    public org.apache.http.Header getContentType()
    {
        return contentType;
    }

    @Override
    public void writeTo(OutputStream outstream)
        throws IOException
    {
        try (Writer writer = new OutputStreamWriter(outstream)) {
            writer.write(object.asJson(false, false));
        }
    }
}
