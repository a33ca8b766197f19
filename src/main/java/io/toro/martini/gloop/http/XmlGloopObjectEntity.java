/*
 * Sends a GloopObject as an HTTP entity serialised to XML. The Content-Type header is fixed when
 * the entity is built, by default from ContentType.APPLICATION_XML. writeTo reads that same header
 * back to choose the writer's charset, then streams the object's XML into the output.
 */
package io.toro.martini.gloop.http;

import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

final class XmlGloopObjectEntity
    extends GloopObjectEntity
{
    private final org.apache.http.Header contentType;


    XmlGloopObjectEntity(GloopObject object)
    {
        this(object, ContentType.APPLICATION_XML);
    }

    XmlGloopObjectEntity(GloopObject object, ContentType contentType)
    {
        super(object);
        // toString renders the MIME type plus any charset parameter, and writeTo later parses this
        // header to pick the charset.
        this.contentType = new BasicHeader(HTTP.CONTENT_TYPE, contentType.toString());
    }

    @Override
    public org.apache.http.Header getContentType()
    {
        // Returns the header made in the constructor, which getLenientOrDefault(this) in writeTo
        // relies on.
        return contentType;
    }

    @Override
    public org.apache.http.Header getContentEncoding()
    {
        return super.getContentEncoding();
    }

    @Override
    public void writeTo(OutputStream outstream)
        throws IOException
    {
        // The writer uses the charset the header names, else UTF-8, and closing it also closes
        // outstream.
        try (Writer writer = new OutputStreamWriter(outstream, charset(ContentType.getLenientOrDefault(this)))) {
            // Serialises straight into the writer without building the whole document in memory
            // first.
            object.asXml(writer);
        }
    }
}
