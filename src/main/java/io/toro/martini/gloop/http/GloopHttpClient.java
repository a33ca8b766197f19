package io.toro.martini.gloop.http;

import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper {@link org.apache.http.impl.client.CloseableHttpClient} implementation which delegates to another client.
 * Response handlers that do not consume the body are given the response directly, leaving it open.
 */
public final class GloopHttpClient extends CloseableHttpClient {
    /**
     * Wraps another client so handlers that return the open response can read the body after
     * execute returns.
     */
    private static final Logger logger = LoggerFactory.getLogger(GloopHttpClient.class);
    private final CloseableHttpClient delegate;

    private GloopHttpClient(CloseableHttpClient delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate http client");
    }

    /**
     * Wrap an HTTP client.
     * @param delegate the client to delegate to
     * @return the wrapping client
     */
    public static CloseableHttpClient create(CloseableHttpClient delegate) {
        return new GloopHttpClient(delegate);
    }

    /**
     * Create a wrapper around a minimal Apache HTTP client.
     *
     * @return the wrapping client
     */
    public static CloseableHttpClient createMinimal() {
        return new GloopHttpClient(HttpClients.createMinimal());
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException {

        Preconditions.checkArgument(responseHandler != null, "null Response handler");

        // Handlers that are not GloopResponseHandler, or that consume the body, go through the
        // delegate, which releases the response after handling.
        if (handlerConsumesBody(responseHandler)) {
            return delegate.execute(target, request, responseHandler, context);
        }

        // Here the response is handed over unconsumed; closing it is up to the handler or its
        // caller.
        CloseableHttpResponse response = execute(target, request, context);

        try {

            // On success the entity is left open; an IOException or runtime exception drains it
            // before rethrowing.
            return responseHandler.handleResponse(response);
        } catch (IOException | RuntimeException e) {
            // Must drain output, so responses do not leak
            HttpEntity entity = response.getEntity();
            try {
                // A failure while draining is logged, not thrown, so the original exception still
                // reaches the caller.
                EntityUtils.consume(entity);
            } catch (Exception consumeError) {
                logger.warn("Error consuming content after an exception.", consumeError);
            }
            throw e;
        }
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        return delegate.execute(target, request, context);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    /**
     * Returns true for any handler type other than GloopResponseHandler, so unknown handlers get
     * the delegate's consuming behaviour.
     */
    private boolean handlerConsumesBody(ResponseHandler handler) {
        if (!(handler instanceof GloopResponseHandler)) {
            return true;
        }

        GloopResponseHandler gloopHandler = (GloopResponseHandler) handler;
        return gloopHandler.consumesBody();
    }
}
