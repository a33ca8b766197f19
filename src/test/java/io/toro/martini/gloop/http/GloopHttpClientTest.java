package io.toro.martini.gloop.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.toro.gloop.object.property.GloopObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;

class GloopHttpClientTest {

    @Test
    void getIsReadBackAsString() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            server.enqueue(new MockResponse().setBody("hello").addHeader("X-Reply", "yes"));

            Response response = Exchange.send(Request.builder().method("GET").uri(server.url("/hi").toString()), ReturnType.STRING);

            assertEquals(200, response.getCode());
            assertEquals("yes", response.getHeaders().stream().filter(h -> h.getName().equals("X-Reply")).findFirst().get().getValue());
            assertEquals("hello", ((GloopObject) response.getBody()).getValue());
            assertEquals("GET /hi", server.takeRequest().getRequestLine().replace(" HTTP/1.1", ""));
        }
    }

    @Test
    void requestCookiesAreSentAsOneHeader() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            server.enqueue(new MockResponse());

            Exchange.send(Request.builder().method("GET").uri(server.url("/").toString()).cookie("a", "1").cookie("b"), ReturnType.STRING);

            assertEquals("a=1; b=", server.takeRequest().getHeader("Cookie"));
        }
    }

    @Test
    void redirectsAreFollowedOnlyWhenConfigured() throws Exception {
        try (MockWebServer server = Exchange.server()) {
            server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/next"));
            server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/next"));
            server.enqueue(new MockResponse().setBody("arrived"));
            Request.Builder request = Request.builder().method("GET").uri(server.url("/start").toString());

            assertEquals(302, Exchange.send(request, ReturnType.STRING).getCode());

            Response followed = Exchange.send(request.config(Config.builder().followRedirect(true).build()), ReturnType.STRING);
            assertEquals(200, followed.getCode());
            assertEquals("arrived", ((GloopObject) followed.getBody()).getValue());
            assertEquals(3, server.getRequestCount());
        }
    }
}
