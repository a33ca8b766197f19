package io.toro.martini.gloop.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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
        assertEquals("session=abc flag=null", request.getCookies().stream().map(c -> c.getName() + "=" + c.getValue()).collect(Collectors.joining(" ")));
        assertEquals("{page=2, tags=[a, b]}", new java.util.TreeMap<>(request.getParameters()).toString());
        assertEquals("text", request.getBody());
        assertEquals(true, request.getConfig().isFollowRedirect());
        assertEquals(5, request.getConfig().getSocketTimeout());
    }

    @Test
    void requestIsConvertedToApacheRequest() {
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
        assertEquals(3, config.getMaxRedirects());
        assertEquals(7, config.getConnectTimeout());
        assertNull(((HttpRequestBase) converted).getFirstHeader("Content-Length"));
        assertEquals(false, converted instanceof HttpEntityEnclosingRequest);
    }
}
