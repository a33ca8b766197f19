package io.toro.martini.gloop.http;

import io.toro.gloop.object.property.GloopObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ContentType;

/**
 * Entity that writes a GloopObject when it is sent; repeatable, of unknown length.
 */
abstract class GloopObjectEntity
    extends AbstractHttpEntity
{
    protected final GloopObject object;

    GloopObjectEntity(GloopObject object)
    {
        this.object = object;
    }

    /**
     * The charset a content type names, else UTF-8, the default of JSON, XML and YAML text.
     */
    static Charset charset(ContentType contentType)
    {
        // A type without a charset parameter, such as "application/json", is written in UTF-8.
        return contentType.getCharset() != null ? contentType.getCharset() : StandardCharsets.UTF_8;
    }

    @Override
    public boolean isRepeatable()
    {
        // Each writeTo rebuilds the bytes from the object, so a retried or re-authenticated
        // request can send the body again.
        return true;
    }

    @Override
    public long getContentLength()
    {
        // -1 marks the length as unknown, so HttpClient sends the body chunked.
        return -1;
    }

    @Override
    public boolean isStreaming()
    {
        return false;
    }

    /**
     * Gives the bytes that writeTo writes.
     */
    @Override
    public InputStream getContent()
        throws IOException
    {
        // The whole body is buffered in memory on every call.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
