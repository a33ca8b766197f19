/*
 * Runs the HTTP client end to end against a local MockWebServer. Each test queues canned replies,
 * sends a Request.Builder through the Exchange helper, and checks either the returned Response or
 * the request the server recorded. The server hands out queued replies in order, one per request
 * it receives. Every test therefore queues exactly as many replies as it sends requests, redirect
 * hops included. The tests check how each status, header, cookie and body form comes back to the
 * caller.
 */
package io.toro.martini.gloop.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

class GloopHttpClientTest {

    @Test
    void getIsReadBackAsString() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            server.enqueue(new MockResponse().setBody("hello").addHeader("X-Reply", "yes"));

            Response response = Exchange.send(Exchange.request("GET", server, "/hi"), ReturnType.STRING);

            assertEquals(200, response.getCode());
            // findFirst().get() throws NoSuchElementException when the X-Reply header is missing,
            // so that case fails as an error rather than as an assertion.
            assertEquals("yes", response.getHeaders().stream().filter(h -> h.getName().equals("X-Reply")).findFirst().get().getValue());
            assertEquals("hello", ((GloopObject) response.getBody()).getValue());
            // The server records the line as "GET /hi HTTP/1.1", and the protocol part is stripped
            // so that only the method and the path are compared.
            assertEquals("GET /hi", server.takeRequest().getRequestLine().replace(" HTTP/1.1", ""));
        }
    }

    @Test
    void requestCookiesAreSentAsOneHeader() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            server.enqueue(new MockResponse());

            // The test expects both cookies joined with "; " in a single Cookie header, and a
            // cookie given only a name is sent with an empty value, as "b=".
            Exchange.send(Exchange.request("GET", server, "/").cookie("a", "1").cookie("b"), ReturnType.STRING);

            assertEquals("a=1; b=", server.takeRequest().getHeader("Cookie"));
        }
    }

    @Test
    void redirectsAreFollowedOnlyWhenConfigured() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            // Two 302 replies are queued because the same request is sent twice. The first send,
            // without a config, gets a 302 back unchanged. The second send, with followRedirect,
            // gets the other 302, follows it to /next and receives "arrived". That is three
            // requests in all, as the count checks.
            server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/next"));
            server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/next"));
            server.enqueue(new MockResponse().setBody("arrived"));
            Request.Builder request = Exchange.request("GET", server, "/start");

            assertEquals(302, Exchange.send(request, ReturnType.STRING).getCode());

            Response followed = Exchange.send(request.config(Config.builder().followRedirect(true).build()), ReturnType.STRING);
            assertEquals(200, followed.getCode());
            assertEquals("arrived", ((GloopObject) followed.getBody()).getValue());
            assertEquals(3, server.getRequestCount());
        }
    }

    /**
     * Queues one reply, sends GET / and unwraps the body's value. A null body is passed through as
     * null instead of being cast, which the 204 case relies on.
     */
    private static Object body(MockWebServer server, MockResponse reply, ReturnType type) throws Exception {
        server.enqueue(reply);
        Object body = Exchange.send(Exchange.request("GET", server, "/"), type).getBody();
        return body != null ? ((GloopObject) body).getValue() : null;
    }

    @Test
    void bodyIsReadInTheReturnType() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            assertArrayEquals("bytes".getBytes(UTF_8), (byte[]) body(server, new MockResponse().setBody("bytes"), ReturnType.BYTE_ARRAY));
            try (InputStream stream = (InputStream) body(server, new MockResponse().setBody("stream"), ReturnType.INPUT_STREAM)) {
                assertEquals("stream", IOUtils.toString(stream, UTF_8));
            }
            // A 204 reply carries no content, and the Response body is expected to be null rather
            // than an empty string.
            assertNull(body(server, new MockResponse().setResponseCode(204), ReturnType.STRING));
        }
        // fromString matches only the exact type spelling, so "String" maps to STRING while the
        // lower-case "string" gives an empty Optional.
        assertEquals(Optional.of(ReturnType.STRING), ReturnType.fromString("String"));
        assertEquals(Optional.of(ReturnType.BYTE_ARRAY), ReturnType.fromString("byte[]"));
        assertEquals(Optional.of(ReturnType.INPUT_STREAM), ReturnType.fromString("InputStream"));
        assertEquals(Optional.of(ReturnType.GLOOP_OBJECT), ReturnType.fromString("GloopObject"));
        assertEquals(Optional.empty(), ReturnType.fromString("string"));
    }

    @Test
    void gloopObjectBodyIsParsedFromItsFormat() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            // No Content-Type header is set here, so JSON_GLOOP_OBJECT parses as JSON without
            // looking at the header. The nested object "a" comes back as a model, and the array
            // "c" of objects comes back as a child whose value is a list of models.
            GloopModel json = (GloopModel) body(server, new MockResponse().setBody("{\"a\":{\"b\":1},\"c\":[{\"d\":2}]}"), ReturnType.JSON_GLOOP_OBJECT);
            assertEquals(1, ((GloopModel) json.getChild("a")).getChild("b").getValue());
            assertEquals(2, ((List<GloopModel>) json.getChild("c").getValue()).get(0).getChild("d").getValue());

            GloopModel xml = (GloopModel) body(server, new MockResponse().setBody("<r><b>1</b><b>2</b></r>"), ReturnType.XML_GLOOP_OBJECT);
            // The repeated <b> elements are gathered under one child whose value prints as "[1,
            // 2]".
            assertEquals("[1, 2]", xml.getChild("b").getValue().toString());

            // Plain GLOOP_OBJECT picks its parser from the reply's Content-Type. application/yaml
            // is read as YAML, and application/atom+xml, an XML type with the +xml suffix, is read
            // as XML.
            MockResponse yaml = new MockResponse().setBody("a: 1\n").addHeader("Content-Type", "application/yaml");
            assertEquals(1, ((GloopModel) body(server, yaml, ReturnType.GLOOP_OBJECT)).getChild("a").getValue());
            MockResponse xmlByType = new MockResponse().setBody("<r><a>x</a></r>").addHeader("Content-Type", "application/atom+xml");
            assertEquals("x", ((GloopModel) body(server, xmlByType, ReturnType.GLOOP_OBJECT)).getChild("a").getValue());

            MockResponse plain = new MockResponse().setBody("text").addHeader("Content-Type", "text/plain");
            // When the Content-Type maps to no parser, the read fails with
            // ClientProtocolException, and its message names the offending type.
            ClientProtocolException unreadable = assertThrows(ClientProtocolException.class, () -> body(server, plain, ReturnType.GLOOP_OBJECT));
            assertTrue(unreadable.getMessage().contains("text/plain"));
        }
    }

    @Test
    void cookiesComeFromTheContextsCookieStore() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            // The Expires date lies in the future and no Secure attribute is given. The cookie
            // read back is therefore expected to be persistent, not secure, and to keep the path
            // /app.
            server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=42; Path=/app; Expires=Wed, 09-Jun-2100 10:18:14 GMT"));

            Response response = Exchange.send(Exchange.request("GET", server, "/app"), ReturnType.STRING);

            Cookie cookie = response.getCookies().get(0);
            assertEquals("sid=42 /app true false", cookie.getName() + "=" + cookie.getValue() + " " + cookie.getPath()
                    + " " + cookie.isPersistent() + " " + cookie.isSecure());
            assertTrue(cookie.getExpiryDate().getTime() > System.currentTimeMillis());
        }
    }

    @Test
    void serverErrorsAndUnauthorizedAnswers() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            Request.Builder request = Exchange.request("GET", server, "/secret");
            // One client is shared by the first two sends, so the second request can travel over
            // the connection the first one used.
            CloseableHttpClient client = GloopHttpClient.create(HttpClients.createDefault());
            GloopModel none = Exchange.auth(Auth.None.TYPE);
            // The replies are consumed in order: the first 503 by the throwing send, the second
            // 503 by the send that keeps the response, and the 401 by the last send.
            server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
            server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
            server.enqueue(new MockResponse().setResponseCode(401));

            // With the final flag true, a 503 is raised as HttpResponseException carrying the
            // status code. With the flag false, the same status comes back as an ordinary Response
            // with its body.
            HttpResponseException error = assertThrows(HttpResponseException.class,
                    () -> Exchange.send(client, request, none, ReturnType.INPUT_STREAM, true));
            assertEquals(503, error.getStatusCode());
            Response kept = Exchange.send(client, request, none, ReturnType.STRING, false);
            assertEquals(503, kept.getCode());
            assertEquals("down", ((GloopObject) kept.getBody()).getValue());
            // the drained body let the connection be used again
            server.takeRequest();
            assertEquals(1, server.takeRequest().getSequenceNumber());

            // The 401 reply surfaces as RequestUnauthorizedException, which carries the full
            // request URI built from the server's host, port and path.
            RequestUnauthorizedException unauthorized = assertThrows(RequestUnauthorizedException.class,
                    () -> Exchange.send(request, ReturnType.STRING));
            assertEquals("http://127.0.0.1:" + server.getPort() + "/secret", unauthorized.getRequestUri());
        }
    }
}
