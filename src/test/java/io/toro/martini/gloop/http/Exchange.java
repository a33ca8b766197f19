/*
 * Test helper that performs one exchange, joining the library's parts in the example's order. It
 * builds a Request model, takes its host, makes an HttpContext carrying the auth, creates the
 * Apache request and a handler for the return type, and runs everything through GloopHttpClient.
 * It also starts mock servers on the loopback address and builds auth models from key-value pairs.
 */
package io.toro.martini.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockWebServer;

import org.apache.http.HttpHost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Joins the library's parts as the example does: Request model, RequestToApacheHttpRequest,
 * DefaultGloopHttpContextFactory, GloopHttpClient and DefaultGloopResponseHandlerFactory.
 */
final class Exchange {

    private Exchange() {
    }

    static MockWebServer server() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    static Request.Builder request(String method, MockWebServer server, String path) {
        return Request.builder().method(method).uri("http://127.0.0.1:" + server.getPort() + path);
    }

    /**
     * The auth model holds authType plus a nested details model stored under the type's name, so
     * auth("basic", "username", "u") gives authType=basic and basic={username=u}. Pairs are read
     * two at a time: an odd count throws ArrayIndexOutOfBoundsException, and a key that is not a
     * String throws ClassCastException.
     */
    static GloopModel auth(String type, Object... keysAndValues) {
        GloopModel auth = Auth.createModel();
        auth.setProperty("authType", type);
        GloopModel details = Auth.createModel();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            details.setProperty((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        auth.setProperty(type, details);
        return auth;
    }

    static Response send(Request.Builder request, ReturnType type) throws IOException {
        return send(request, auth(Auth.None.TYPE), type, false);
    }

    static Response send(Request.Builder request, GloopModel auth, ReturnType type, boolean propagateOn5xx) throws IOException {
        // A client of its own, so no cookie store is shared between tests.
        return send(GloopHttpClient.create(HttpClients.createDefault()), request, auth, type, propagateOn5xx);
    }

    static Response send(CloseableHttpClient client, Request.Builder request, GloopModel auth, ReturnType type,
            boolean propagateOn5xx) throws IOException {
        Request model = Request.fromModel(request.buildModel());
        HttpHost host = URIUtils.extractHost(model.getUri());
        // The same context goes to the handler factory and to execute, so the auth, the 401 URL
        // and the cookies all come from this exchange.
        HttpContext context = new DefaultGloopHttpContextFactory().create(Auth.fromModel(auth), host);
        return Response.fromModel(client.execute(host, new RequestToApacheHttpRequest().create(model),
                new DefaultGloopResponseHandlerFactory().create(type, context, new GloopExecutionContext(), propagateOn5xx), context));
    }
}
