/*
 * Runs one HTTP exchange from the command line. The arguments become a Request model, and
 * RequestToApacheHttpRequest turns that model into an Apache request. The host taken from the URI
 * is used both to build the HttpContext and in the client call. The context has no authentication,
 * and a handler made for ReturnType.STRING reads the reply into a Response model. The output is
 * the status code, each header as "Name: value", a blank line and the body text; the client is
 * closed by try-with-resources.
 */
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.martini.gloop.http.Auth;
import io.toro.martini.gloop.http.DefaultGloopHttpContextFactory;
import io.toro.martini.gloop.http.DefaultGloopResponseHandlerFactory;
import io.toro.martini.gloop.http.GloopHttpClient;
import io.toro.martini.gloop.http.GloopHttpRequestFactory;
import io.toro.martini.gloop.http.Header;
import io.toro.martini.gloop.http.Request;
import io.toro.martini.gloop.http.RequestToApacheHttpRequest;
import io.toro.martini.gloop.http.Response;
import io.toro.martini.gloop.http.ReturnType;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

/**
 * Sends one request through the library and prints the response's code, headers and body text.
 * Usage: HttpExample METHOD URL [BODY] (a BODY is sent as text/plain).
 */
public class HttpExample {

    public static void main(String[] args) throws Exception {
        // With fewer than two arguments the program exits with status 2 before any request is
        // built.
        if (args.length < 2) {
            System.err.println("Usage: HttpExample METHOD URL [BODY]");
            System.exit(2);
        }
        Request.Builder builder = Request.builder().method(args[0]).uri(args[1]);
        // A third argument becomes the body. Without one, the request has no body and this code
        // sets no Content-Type.
        if (args.length > 2) {
            builder.contentType("text/plain").body(args[2]);
        }
        Request request = Request.fromModel(builder.buildModel());

        GloopHttpRequestFactory requestFactory = new RequestToApacheHttpRequest();
        HttpRequest httpRequest = requestFactory.create(request);
        HttpHost host = URIUtils.extractHost(request.getUri());

        GloopModel authModel = Auth.createModel();
        authModel.setProperty("authType", Auth.None.TYPE);
        // The handler reads the target host, request and cookie store from the context it was made
        // with, so execute must be given this same context object.
        HttpContext context = new DefaultGloopHttpContextFactory().create(Auth.fromModel(authModel), host);
        ResponseHandler<GloopModel> handler = new DefaultGloopResponseHandlerFactory()
                .create(ReturnType.STRING, context, new GloopExecutionContext(), false);

        try (CloseableHttpClient client = GloopHttpClient.create(HttpClients.createDefault())) {
            Response response = Response.fromModel(client.execute(host, httpRequest, handler, context));
            System.out.println(response.getCode());
            for (Header header : response.getHeaders()) {
                System.out.println(header.getName() + ": " + header.getValue());
            }
            System.out.println();
            // The body is cast to GloopObject, and a null body prints as an empty line.
            GloopObject body = (GloopObject) response.getBody();
            System.out.println(body != null ? body.getValue() : "");
        }
    }
}
