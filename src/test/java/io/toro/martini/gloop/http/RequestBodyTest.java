/*
 * Checks how a Request body or its parameters become the Apache HttpEntity that
 * RequestToApacheHttpRequest attaches to a POST. Each case goes through the same path: builder,
 * then model, then Request, then Apache request. The entity's bytes, length and content type are
 * then inspected. The body's Java type, or for a model the Content-Type's format and charset,
 * decides how the bytes are written. Parameters without a body become a form or multipart entity.
 * Only the first test sends a request over the network.
 */
package io.toro.martini.gloop.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObjectObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Clob;
import java.util.Arrays;

import javax.sql.rowset.serial.SerialBlob;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.junit.jupiter.api.Test;

class RequestBodyTest {

    /**
     * Base POST builder. Most tests only convert it and never send it, so the URI is never
     * contacted.
     */
    private static Request.Builder post() {
        return Request.builder().method("POST").uri("http://127.0.0.1/upload");
    }

    private static HttpEntityEnclosingRequest convert(Request.Builder request) {
        // The cast holds because POST requests are converted to entity-enclosing Apache requests.
        return (HttpEntityEnclosingRequest) new RequestToApacheHttpRequest().create(Request.fromModel(request.buildModel()));
    }

    private static HttpEntity entity(Request.Builder request) {
        return convert(request).getEntity();
    }

    private static String text(HttpEntity entity) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // writeTo is used instead of reading getContent, so the same helper also works for
        // entities that can be read only once.
        entity.writeTo(out);
        return out.toString("UTF-8");
    }

    private static GloopModel item() {
        return GloopModelBuilder.New("item").property(new GloopObjectObject("name", "pen"))
                .property(new GloopObjectObject("count", 2)).build();
    }

    /**
     * A model that references the MultipartFile type, with a file name, a content type and a
     * content stream. A null content type is used for the "bare" part.
     */
    private static GloopModel file(String contentType, String content) {
        return GloopModelBuilder.New("file").reference(MultipartFile.QUALIFIED_GLOOP_NAME)
                .property(new GloopObjectObject("originalFilename", "a.txt"))
                .property(new GloopObjectObject("contentType", contentType))
                .property(new GloopObjectObject("inputStream", new ByteArrayInputStream(content.getBytes(UTF_8)))).build();
    }

    @Test
    void modelBodyIsSentAsJson() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            server.enqueue(new MockResponse());

            Exchange.send(Exchange.request("POST", server, "/items")
                    .contentType("application/json").body(item()), ReturnType.STRING);

            RecordedRequest received = server.takeRequest();
            assertEquals("application/json", received.getHeader("Content-Type"));
            // The JSON is compact and keeps the model's properties in the order they were added.
            assertEquals("{\"name\":\"pen\",\"count\":2}", received.getBody().readUtf8());
        }
    }

    @Test
    void eachBodyTypeIsSentAsGiven() throws Exception {
        File file = File.createTempFile("body", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file".getBytes(UTF_8));
        // Every method call on this proxy returns a new stream of "clob", whatever the method.
        Clob clob = (Clob) Proxy.newProxyInstance(Clob.class.getClassLoader(), new Class<?>[] { Clob.class },
                (proxy, method, args) -> new ByteArrayInputStream("clob".getBytes(UTF_8)));

        assertEquals("text", text(entity(post().body("text"))));
        assertEquals("bytes", text(entity(post().body("bytes".getBytes(UTF_8)))));
        assertEquals("file", text(entity(post().body(file))));
        assertEquals("reader", text(entity(post().body(new StringReader("reader")))));
        assertEquals("clob", text(entity(post().body(clob))));
        assertEquals("blob", text(entity(post().body(new SerialBlob("blob".getBytes(UTF_8))))));
        // A plain ByteArrayInputStream reports its length, 6 bytes for "stream". The same kind of
        // bytes behind a BufferedInputStream report -1, an unknown length.
        HttpEntity fixed = entity(post().body(new ByteArrayInputStream("stream".getBytes(UTF_8))));
        assertEquals(6, fixed.getContentLength());
        assertEquals("stream", text(fixed));
        assertEquals(-1, entity(post().body(new BufferedInputStream(new ByteArrayInputStream(new byte[3])))).getContentLength());
    }

    @Test
    void modelBodyIsWrittenInTheFormatOfItsContentType() throws Exception {
        // A vendor type ending in +json still selects JSON. Without forceSetContentLength the
        // entity is streamed, so its length is -1.
        HttpEntity json = entity(post().contentType("application/vnd.item+json").body(item()));
        assertEquals(-1, json.getContentLength());
        assertEquals("{\"name\":\"pen\",\"count\":2}", text(json));

        // forceSetContentLength makes the entity report its size. The XML text is all ASCII, so
        // its character count equals its byte count.
        Config fixedLength = Config.builder().forceSetContentLength(true).build();
        HttpEntity xml = entity(post().contentType("text/xml").body(item()).config(fixedLength));
        String xmlText = "<item>\n  <name>pen</name>\n  <count>2</count>\n</item>\n";
        assertEquals(xmlText, text(xml));
        assertEquals(xmlText.length(), xml.getContentLength());
        // Without the forced length, the XML is written exactly the same way, pretty-printed with
        // two-space indents.
        assertEquals(xmlText, text(entity(post().contentType("text/xml").body(item()))));

        // A Content-Type given as a plain header selects YAML just as contentType does, and it
        // becomes the entity's content type.
        HttpEntity yaml = entity(post().header("Content-Type", "application/x-yaml").body(item()));
        assertEquals("---\nname: \"pen\"\ncount: 2\n", text(yaml));
        assertEquals("application/x-yaml", yaml.getContentType().getValue());

        GloopModel accented = GloopModelBuilder.New("item").property(new GloopObjectObject("name", "café")).build();
        // A charset parameter changes the encoding. In ISO-8859-1, "é" is one byte, so decoding
        // with ISO-8859-1 gives back "café" only if that charset was used to write it. UTF-8 would
        // decode as "cafÃ©".
        for (String type : new String[] { "text/xml", "application/x-yaml" }) {
            ByteArrayOutputStream latin = new ByteArrayOutputStream();
            entity(post().contentType(type + "; charset=ISO-8859-1").body(accented)).writeTo(latin);
            assertTrue(latin.toString("ISO-8859-1").contains("café"), type);
        }
        // text() decodes as UTF-8, so this shows the JSON written with a forced length is UTF-8.
        assertEquals("{\"name\":\"café\"}", text(entity(post().contentType("application/json").body(accented).config(fixedLength))));
    }

    @Test
    void parametersWithoutBodyAreSentAsFormOrMultipart() throws Exception {
        // Form parameters keep their insertion order. A space becomes "+", the number 3 becomes
        // "3", and a list repeats its key, giving "c=x&c=y".
        HttpEntity form = entity(post().contentType("application/x-www-form-urlencoded").parameter("a", "1 2").parameter("b", 3)
                .parameter("c", Arrays.asList("x", "y")));
        assertEquals("a=1+2&b=3&c=x&c=y", text(form));
        // The header name is matched without regard to case, so "content-type" also triggers form
        // encoding.
        assertEquals("a=1", text(entity(post().header("content-type", "application/x-www-form-urlencoded").parameter("a", "1"))));

        HttpEntityEnclosingRequest multipart = convert(post().header("Content-Type", "multipart/form-data; boundary=given")
                .parameter("text", "t").parameter("n", 3).parameter("bin", "b".getBytes(UTF_8))
                .parameter("list", Arrays.asList("x", "y")).parameter("file", file("text/plain", "F"))
                .parameter("bare", file(null, "B")));
        // CRLF line ends are turned into "\n" so the expected part texts can be written plainly.
        String content = text(multipart.getEntity()).replace("\r\n", "\n");
        // The multipart Content-Type header is removed, boundary and all, and the entity gets its
        // own boundary instead of "given". The same happens for a lower-case header that has no
        // boundary.
        assertEquals(0, multipart.getHeaders("Content-Type").length);
        assertFalse(multipart.getEntity().getContentType().getValue().contains("given"));
        assertEquals(0, convert(post().header("content-type", "multipart/form-data").parameter("a", "1")).getHeaders("Content-Type").length);
        // Strings and numbers become text parts in ISO-8859-1 with 8bit transfer encoding. Byte
        // arrays become binary application/octet-stream parts.
        assertTrue(content.contains("name=\"text\"\nContent-Type: text/plain; charset=ISO-8859-1\nContent-Transfer-Encoding: 8bit\n\nt\n"));
        assertTrue(content.contains("name=\"n\"\nContent-Type: text/plain; charset=ISO-8859-1\nContent-Transfer-Encoding: 8bit\n\n3\n"));
        assertTrue(content.contains("name=\"bin\"\nContent-Type: application/octet-stream\nContent-Transfer-Encoding: binary\n\nb\n"));
        // A list parameter yields one part per element, both under the same name.
        assertTrue(content.matches("(?s).*name=\"list\".*\n\nx\n.*name=\"list\".*\n\ny\n.*"));
        // A file model with a content type gives a part with its file name and that content type.
        // With a null content type, the part gets application/octet-stream and no filename,
        // although the model has one.
        assertTrue(content.contains("name=\"file\"; filename=\"a.txt\"\nContent-Type: text/plain\nContent-Transfer-Encoding: binary\n\nF\n"));
        assertTrue(content.contains("name=\"bare\"\nContent-Type: application/octet-stream\nContent-Transfer-Encoding: binary\n\nB\n"));
    }

    @Test
    void unconvertibleBodiesAndPartsAreRefused() {
        // A model body fails with IllegalArgumentException when there is no content type, or one
        // that names no model format such as text/plain. Any other unsupported body type fails the
        // same way.
        assertThrows(IllegalArgumentException.class, () -> entity(post().body(item())));
        assertThrows(IllegalArgumentException.class, () -> entity(post().contentType("text/plain").body(item())));
        assertThrows(IllegalArgumentException.class, () -> entity(post().body(new Object())));
        // An unconvertible parameter fails while the multipart or form entity is being built, with
        // a message that names the parameter's Java type.
        RuntimeException part = assertThrows(RuntimeException.class, () -> entity(post().parameter("p", new Object())));
        assertTrue(part.getMessage().startsWith("Could not convert object of type java.lang.Object"));
    }
}
