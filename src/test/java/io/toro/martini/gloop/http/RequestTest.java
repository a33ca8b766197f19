/*
 * Checks the Request wrapper in two ways. First, a built request survives the model round trip.
 * Second, RequestToApacheHttpRequest turns it into an Apache HttpUriRequest: parameters become the
 * query or the body, headers and config carry over, and defaults are filled in only where the
 * request gives none. A request missing its method or URI is refused when the model is built.
 */
package io.toro.martini.gloop.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class RequestTest {

    @Test
    void builtRequestIsReadBack() {
        // Covers every builder setter at once. The query already in the URI is kept as given, and
        // parameters are stored apart from it.
        Request request = Request.fromModel(Request.builder()
                .method("PUT").uri("http://127.0.0.1/items?x=1")
                .contentType("text/plain")
                .header("X-Trace", "t1")
                .cookie("session", "abc").cookie("flag")
                .parameter("page", 2).parameter("dropped").parameter("tags", Arrays.asList("a", "b"))
                .body("text")
                .config(Config.builder().followRedirect(true).socketTimeout(5).build())
                .buildModel());

        assertEquals(HttpMethod.PUT, request.getMethod());
        assertEquals("http://127.0.0.1/items?x=1", request.getUri().toString());
        assertEquals("text/plain", request.getContentType());
        assertEquals("X-Trace=t1", request.getHeaders().stream().map(h -> h.getName() + "=" + h.getValue()).collect(Collectors.joining()));
        // A cookie given only a name reads back with a null value.
        assertEquals("session=abc flag=null", request.getCookies().stream().map(c -> c.getName() + "=" + c.getValue()).collect(Collectors.joining(" ")));
        // The TreeMap sorts the keys so the comparison does not depend on map order. The parameter
        // "dropped", given no value, does not appear at all.
        assertEquals("{page=2, tags=[a, b]}", new java.util.TreeMap<>(request.getParameters()).toString());
        assertEquals("text", request.getBody());
        assertEquals(true, request.getConfig().isFollowRedirect());
        assertEquals(5, request.getConfig().getSocketTimeout());
    }

    @Test
    void requestIsConvertedToApacheRequest() {
        // A GET has no entity, so its parameters are appended to the URI. "x y" becomes "x+y", and
        // the list [1, 2] repeats its key, giving "n=1&n=2".
        HttpUriRequest converted = new RequestToApacheHttpRequest().create(Request.fromModel(Request.builder()
                .method("GET").uri("http://127.0.0.1/search")
                .parameter("q", "x y").parameter("n", Arrays.asList(1, 2))
                .header("X-Trace", "t1")
                .config(Config.builder().maxRedirects(3).connectTimeout(7).build())
                .buildModel()));

        assertEquals("GET", converted.getMethod());
        assertEquals("http://127.0.0.1/search?q=x+y&n=1&n=2", converted.getURI().toString());
        assertEquals("t1", converted.getFirstHeader("X-Trace").getValue());
        assertEquals("*/*", converted.getFirstHeader("Accept").getValue());
        RequestConfig config = ((HttpRequestBase) converted).getConfig();
        // maxRedirects and connectTimeout from Config are copied into the Apache RequestConfig.
        assertEquals(3, config.getMaxRedirects());
        assertEquals(7, config.getConnectTimeout());
        assertNull(((HttpRequestBase) converted).getFirstHeader("Content-Length"));
        assertEquals(false, converted instanceof HttpEntityEnclosingRequest);
    }

    @Test
    void requestWithoutUriOrMethodIsRefused() {
        // buildModel checks both fields, throwing IllegalStateException when either the URI or the
        // method is missing.
        assertThrows(IllegalStateException.class, () -> Request.builder().method("GET").buildModel());
        assertThrows(IllegalStateException.class, () -> Request.builder().uri("http://127.0.0.1/").buildModel());
    }

    @Test
    void conversionAddsDefaultsOnlyWhereNoneIsGiven() {
        RequestToApacheHttpRequest factory = new RequestToApacheHttpRequest();
        // The provider supplies the User-Agent used when a request sets none.
        factory.setDefaultAgentProvider(() -> "gloop/1");

        HttpUriRequest empty = factory.create(Request.fromModel(Request.builder().method("POST").uri("http://127.0.0.1/x").buildModel()));
        // A POST with no body still gets an explicit Content-Length of "0". Redirects stay off
        // because the default Config does not follow them.
        assertEquals("0", empty.getFirstHeader("Content-Length").getValue());
        assertEquals("gloop/1", empty.getFirstHeader("User-Agent").getValue());
        assertFalse(((HttpRequestBase) empty).getConfig().isRedirectsEnabled());

        HttpUriRequest given = factory.create(Request.fromModel(Request.builder().method("POST").uri("http://127.0.0.1/x")
                .header("user-agent", "mine").header("Accept", "text/plain").parameter("p", "1").body("b")
                .config(Config.builder().followRedirect(true).build()).buildModel()));
        // Apache matches header names without regard to case, so the given "user-agent" counts as
        // the User-Agent and no default is added beside it.
        assertEquals(1, given.getHeaders("User-Agent").length);
        assertEquals("mine", given.getFirstHeader("User-Agent").getValue());
        assertEquals("text/plain", given.getFirstHeader("Accept").getValue());
        // When a body is present, the parameters go into the query string, "?p=1", rather than
        // into the entity. No Content-Length header is set in that case either.
        assertEquals("http://127.0.0.1/x?p=1", given.getURI().toString());
        assertNull(given.getFirstHeader("Content-Length"));
        assertTrue(((HttpRequestBase) given).getConfig().isRedirectsEnabled());
    }
}
