/*
 * Builds an Apache HttpClient context that carries the credentials and scheme for one of several
 * authentication kinds, chosen by the type string of an Auth model. Each per-kind overload follows
 * the same path. It stores credentials in a BasicCredentialsProvider under an AuthScope for the
 * target host. It then puts a scheme for that host into an auth cache, so the client can
 * authenticate on the first request without waiting for a challenge. The nested Hawk, AWS4, OAuth
 * 1 and bearer schemes build the Authorization header themselves in authenticate. Each reads what
 * it needs from the principal of the credentials stored for its context.
 */
package io.toro.martini.gloop.http;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.toro.martini.gloop.security.Authentication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.jalg.hawkj.Algorithm;
import net.jalg.hawkj.AuthorizationHeader;
import net.jalg.hawkj.HawkContext;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.signature.AuthorizationHeaderSigningStrategy;
import oauth.signpost.signature.HmacSha1MessageSigner;
import oauth.signpost.signature.PlainTextMessageSigner;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.BasicUserPrincipal;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultGloopHttpContextFactory implements GloopHttpContextFactory {
    private static final Logger logger = LoggerFactory.getLogger(DefaultGloopHttpContextFactory.class);

    /**
     * Dispatches on the type string: "digest" and "digestAuth" both take the digest path, and any
     * other unlisted string throws UnsupportedOperationException. A null type fails in the string
     * switch with a NullPointerException.
     */
    @Override
    public HttpContext create(Auth auth, HttpHost host) {
        switch (auth.getType()) {
            case "none":
                return createContext(auth.none());

            case "basic":
                return createContext(auth.basic(), host);

            case "digest":
            case "digestAuth":
                return createContext(auth.digest(), host);

            case "oauth1":
                return createContext(auth.oauth(), host);

            case "oauth2":
                return createContext(auth.oauth2(), host);

            case "hawk":
                return createContext(auth.hawk(), host);

            case "aws4":
                return createContext(auth.aws4(), host);

            default:
                throw new UnsupportedOperationException("Authentication scheme " + auth.getType() + " not yet supported");
        }
    }

    @Override
    public HttpContext create(Auth auth, HttpHost host, Trackable trackable) {
        // The trackable argument is ignored, so both overloads yield the same kind of context.
        return create(auth, host);
    }

    /**
     * A null realm in AuthScope means any realm, so these credentials match whatever realm a
     * challenge names.
     */
    private AuthScope createAuthScope(HttpHost host) {
        return createAuthScope(host, null);
    }

    private AuthScope createAuthScope(HttpHost host, String realm) {
        // A host without an explicit port has port -1, which AuthScope treats as any port.
        return new AuthScope(host.getHostName(), host.getPort(), realm);
    }

    private HttpClientContext createContext(Auth.None none) {
        // The context carries no credentials and no cached scheme, so requests go out
        // unauthenticated.
        return HttpClientContext.create();
    }

    /**
     * The BasicScheme is built with UTF-8, so the username and password are encoded as UTF-8
     * before base64.
     */
    private HttpClientContext createContext(Auth.Basic model, HttpHost host) {

        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(model.getUsername(), model.getPassword());
        AuthScope authScope = createAuthScope(host);

        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(authScope, credentials);

        BasicAuthCache authCache = new BasicAuthCache();
        authCache.put(host, new BasicScheme(StandardCharsets.UTF_8));

        HttpClientContext context = HttpClientContext.create();
        context.setAuthCache(authCache);
        context.setTargetHost(host);
        context.setCredentialsProvider(provider);

        return context;
    }

    /**
     * Unlike basic, the credentials are scoped to the model's realm, so only challenges naming
     * that realm, or queries for any realm, match them.
     */
    private HttpClientContext createContext(Auth.Digest model, HttpHost host) {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(model.getUsername(), model.getPassword());

        AuthScope authScope = createAuthScope(host, model.getRealm());

        DigestScheme scheme = new DigestScheme(StandardCharsets.UTF_8);
        // Overriding these parameters gives the cached DigestScheme the values a server challenge
        // would normally supply.
        scheme.overrideParamter("realm", model.getRealm());
        scheme.overrideParamter("nonce", model.getNonce());
        scheme.overrideParamter("qop", model.getQop());
        scheme.overrideParamter("opaque", model.getOpaque());
        scheme.overrideParamter("charset", model.getCharset());
        scheme.overrideParamter("cnonce", model.getClientNonce());
        // The nonce count is set only when present and is sent as its decimal text, for example 1
        // becomes "1".
        if (model.getNonceCount() != null) {
            scheme.overrideParamter("nc", model.getNonceCount() + "");
        }

        // The algorithm is set only when non-empty, so a blank model value leaves the scheme's own
        // handling in place.
        if (!Strings.isNullOrEmpty(model.getAlgorithm())) {
            scheme.overrideParamter("algorithm", model.getAlgorithm());
        }


        AuthCache authCache = new BasicAuthCache();
        authCache.put(host, scheme);

        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(authScope, credentials);

        HttpClientContext context = HttpClientContext.create();
        context.setAuthCache(authCache);
        context.setTargetHost(host);
        context.setCredentialsProvider(provider);

        return context;
    }

    private HttpClientContext createContext(Auth.OAuth model, HttpHost host) {
        // Credentials are scoped to the model's realm, like digest.
        AuthScope authScope = createAuthScope(host, model.getRealm());

        // OAuthScheme.authenticate requires the principal of these credentials to be an
        // Auth.OAuth.
        Credentials credentials = new Authentication(model);

        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(authScope, credentials);

        BasicAuthCache authCache = new BasicAuthCache();
        authCache.put(host, new OAuthScheme(host));

        HttpClientContext context = HttpClientContext.create();
        context.setAuthCache(authCache);
        context.setTargetHost(host);
        context.setCredentialsProvider(provider);

        return context;
    }

    /**
     * The access token is exposed as the principal's name, with no password; BearerScheme reads it
     * back through getName.
     */
    private HttpClientContext createContext(final Auth.OAuth2 model, HttpHost host) {

        final AuthScope authScope = createAuthScope(host);

        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(authScope, new Credentials() {
            @Override
            public Principal getUserPrincipal() {
                return new BasicUserPrincipal(model.getAccessToken());
            }

            @Override
            public String getPassword() {
                return null;
            }
        });

        BasicAuthCache authCache = new BasicAuthCache();
        authCache.put(host, new BearerScheme());

        HttpClientContext context = HttpClientContext.create();
        context.setAuthCache(authCache);
        context.setTargetHost(host);
        context.setCredentialsProvider(provider);

        return context;
    }

    private HttpClientContext createContext(final Auth.Hawk model, HttpHost host) {

        final AuthScope authScope = createAuthScope(host);

        // HawkScheme.authenticate requires the principal of these credentials to be an Auth.Hawk.
        Credentials credentials = new Authentication(model);

        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(authScope, credentials);

        BasicAuthCache authCache = new BasicAuthCache();
        authCache.put(host, new HawkScheme(host));

        HttpClientContext context = HttpClientContext.create();
        context.setAuthCache(authCache);
        context.setTargetHost(host);
        context.setCredentialsProvider(provider);
        // Naming "hawk" as the preferred target scheme makes the client pick HawkScheme when a
        // challenge offers several schemes.
        context.setRequestConfig(RequestConfig.custom().setTargetPreferredAuthSchemes(Collections.singletonList("hawk")).build());

        return context;
    }

    private HttpClientContext createContext(final Auth.Aws4 model, HttpHost host) {

        final AuthScope authScope = createAuthScope(host);

        // Aws4Scheme.authenticate requires the principal of these credentials to be an Auth.Aws4.
        Credentials credentials = new Authentication(model);

        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(authScope, credentials);

        BasicAuthCache authCache = new BasicAuthCache();
        authCache.put(host, new Aws4Scheme(host));

        HttpClientContext context = HttpClientContext.create();
        context.setAuthCache(authCache);
        context.setTargetHost(host);
        context.setCredentialsProvider(provider);

        return context;
    }



    private static class PreconfiguredDigestScheme extends DigestScheme {
        private static class Factory extends DigestSchemeFactory {
            private final DigestScheme delegate;

            private Factory(DigestScheme delegate) {
                this.delegate = delegate;
            }

            @Override
            public AuthScheme create(HttpContext context) {
                // Hands back the same preset scheme for every context, and creates a fresh
                // DigestScheme only when none was supplied.
                return delegate != null ? delegate : super.create(context);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper classes
    ///////////////////////////////////////////////////////////////////////////

    private static class HawkScheme extends RFC2617Scheme {

        /**
         * Supplies the host name and port that go into the Hawk MAC, since the request line holds
         * only the method and path.
         */
        private final HttpHost host;
        /**
         * Stays false until processChallenge has parsed a challenge.
         */
        private boolean complete;

        HawkScheme(HttpHost host) {
            this.host = host;
        }

        @Override
        public void processChallenge(Header header) throws MalformedChallengeException {
            // The superclass parses the challenge parameters first; a malformed header throws
            // before complete is set.
            super.processChallenge(header);
            complete = true;
        }

        @Override
        public String getSchemeName() {
            return "hawk";
        }

        @Override
        public boolean isConnectionBased() {
            return false;
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        @Override
        public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
            Principal principal = credentials.getUserPrincipal();
            // The check throws IllegalArgumentException when the principal is anything other than
            // the Hawk model.
            Preconditions.checkArgument(principal instanceof Auth.Hawk, "Expecting a principal of type HawkDetails");
            Auth.Hawk details = (Auth.Hawk) principal;


            final String method = request.getRequestLine().getMethod();
            final String path = request.getRequestLine().getUri();
            final String hostName = host.getHostName();
            // A URL without a port takes its scheme's default, as the receiver sees it.
            final int port = host.getPort() != -1 ? host.getPort() : "https".equalsIgnoreCase(host.getSchemeName()) ? 443 : 80;


            // The algorithm name comes straight from the model; the hawkj library resolves it to
            // its Algorithm value.
            Algorithm algorithm = Algorithm.fromString(details.getAlgorithm());
            HawkContext.HawkContextBuilder_C builder = HawkContext.request(method, path, hostName, port).credentials(details.getAuthId(), details.getAuthKey(), algorithm);

            // A fixed timestamp and nonce are used only when both are given; with either missing,
            // neither is passed to the builder.
            if (details.getTimestamp() != null && details.getNonce() != null) {
                builder.tsAndNonce(details.getTimestamp(), details.getNonce());
            }
            if (details.getApp() != null) {
                builder.app(details.getApp());
            }

            if (details.getExt() != null) {
                builder.ext(details.getExt());
            }

            if (details.getDlg() != null) {
                builder.dlg(details.getDlg());
            }

            // The built context computes the MAC over method, path, host, port and the optional
            // fields, and the header holds its serialized form.
            AuthorizationHeader header = builder.build().createAuthorizationHeader();

            return new BasicHeader("Authorization", header.toString());
        }

        /**
         * Gives each HttpContext a new HawkScheme bound to the same host, so the per-instance
         * complete flag is never shared.
         */
        private static class Factory implements AuthSchemeProvider {
            private final HttpHost host;

            Factory(HttpHost host) {
                this.host = host;
            }

            @Override
            public AuthScheme create(HttpContext context) {
                return new HawkScheme(host);
            }
        }
    }

    /**
     * Signs requests with the AWS SDK's version 4 signer, using the access key, secret key,
     * service and region taken from the principal.
     */
    private static class Aws4Scheme extends RFC2617Scheme {
        private final HttpHost host;
        private boolean complete;

        Aws4Scheme(HttpHost host) {
            this.host = host;
        }

        @Override
        public void processChallenge(Header header) throws MalformedChallengeException {
            super.processChallenge(header);
            complete = true;
        }

        @Override
        public String getSchemeName() {
            // The scheme name matches the algorithm token that AWS4 Authorization headers begin
            // with.
            return "AWS4-HMAC-SHA256";
        }

        @Override
        public boolean isConnectionBased() {
            return false;
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        @Override
        public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
            Principal principal = credentials.getUserPrincipal();
            // The check throws IllegalArgumentException when the principal is anything other than
            // the AWS4 model.
            Preconditions.checkArgument(principal instanceof Auth.Aws4, "Expecting a principal of type Aws4Details");
            Auth.Aws4 details = (Auth.Aws4) principal;


            // A new signer is made for each call, configured with the model's service name and
            // region.
            AWS4Signer signer = new AWS4Signer();
            signer.setServiceName(details.getServiceName());
            signer.setRegionName(details.getRegion());

            final BasicAWSCredentials awsCreds = new BasicAWSCredentials(details.getAccessKey(), details.getSecretKey());
            // The signer takes the host as endpoint, and the path and query pairs apart from it.
            final URI uri = URI.create(request.getRequestLine().getUri());

            DefaultRequest<Object> awsRequest = new DefaultRequest<>(details.getServiceName());
            awsRequest.setEndpoint(URI.create(host.toURI()));
            awsRequest.setResourcePath(uri.getPath());
            // For a request line "/bucket/key?a=1&b=x%20y", the resource path is "/bucket/key" and
            // the decoded parameters are a=1 and b="x y".
            URLEncodedUtils.parse(uri, StandardCharsets.UTF_8).forEach(p -> awsRequest.addParameter(p.getName(), p.getValue()));
            // Headers are copied so the signature covers them; the values of a repeated header
            // name are joined with commas.
            awsRequest.setHeaders(Arrays.stream(request.getAllHeaders()).collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue, (a, b) -> a + "," + b)));
            // The signed method must equal the one actually sent, so it is read from the same
            // request line.
            awsRequest.setHttpMethod(HttpMethodName.fromValue(request.getRequestLine().getMethod()));
            // A body that can be written again is hashed into the signature; others sign as empty.
            // The content is always set, so the signer never moves the query of a POST into it.
            HttpEntity entity = request instanceof HttpEntityEnclosingRequest ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (entity != null && entity.isRepeatable()) {
                try {
                    entity.writeTo(body);
                } catch (IOException e) {
                    throw new AuthenticationException("Unable to read the request body", e);
                }
            }
            awsRequest.setContent(new ByteArrayInputStream(body.toByteArray()));


            // The date the signer adds to its own copy and signs over is sent as well.
            signer.sign(awsRequest, awsCreds);
            request.setHeader("X-Amz-Date", awsRequest.getHeaders().get("X-Amz-Date"));

            // The signer leaves its Authorization header in the signing request's header map,
            // which is where this value comes from.
            String authHeaderValue = awsRequest.getHeaders().get("Authorization");

            return new BasicHeader("Authorization", authHeaderValue);
        }
    }

    /**
     * Signs with OAuth 1.0a through Signpost, taking consumer and token credentials, signature
     * method, nonce and timestamp from the principal.
     */
    private static class OAuthScheme extends RFC2617Scheme {

        private final HttpHost host;
        private boolean complete;

        OAuthScheme(HttpHost host) {
            this.host = host;
        }

        @Override
        public void processChallenge(Header header) throws MalformedChallengeException {
            super.processChallenge(header);
            complete = true;
        }

        @Override
        public String getSchemeName() {
            return "oauth1";
        }

        @Override
        public boolean isConnectionBased() {
            return false;
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        @Override
        public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
            Principal principal = credentials.getUserPrincipal();
            // The check throws IllegalArgumentException when the principal is anything other than
            // the OAuth 1 model.
            Preconditions.checkArgument(principal instanceof Auth.OAuth, "Expecting a principal of type OAuthDetails");
            Auth.OAuth oauth1 = (Auth.OAuth) principal;

            // The nonce and timestamp from the model replace the generated ones when they are set.
            CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(oauth1.getConsumerKey(), oauth1.getConsumerSecret(),
                    oauth1.getNonce(), oauth1.getTimestamp());

            // Only HMAC-SHA1 and PLAINTEXT are handled; HMAC-SHA256 and any other name throw
            // UnsupportedOperationException, and a null name throws a NullPointerException.
            switch (oauth1.getSignatureMethod()) {
                case "HMAC-SHA1":
                    consumer.setMessageSigner(new HmacSha1MessageSigner());
                    break;
                case "PLAINTEXT":
                    consumer.setMessageSigner(new PlainTextMessageSigner());
                    break;
                case "HMAC-SHA256":
                default:
                    throw new UnsupportedOperationException("Signature method " + oauth1.getSignatureMethod());
            }

            // The OAuth parameters and signature are written into the Authorization header rather
            // than into the query string.
            consumer.setSigningStrategy(new AuthorizationHeaderSigningStrategy());
            consumer.setTokenWithSecret(oauth1.getToken(), oauth1.getTokenSecret());

            // Request parameters are added to the signature base string, as OAuth 1 requires for
            // query and form parameters.
            HttpParameters params = new HttpParameters();
            if (request instanceof HttpRequestBase) {
                HttpRequestBase base = (HttpRequestBase) request;
                List<NameValuePair> pairs = new ArrayList<>();
                // For a GET, the parameters are the decoded query pairs of the request URI.
                if (base instanceof HttpGet) {
                    pairs = URLEncodedUtils.parse(base.getURI(), StandardCharsets.UTF_8);

                } else if (base instanceof HttpEntityEnclosingRequest) {
                    HttpEntity entity = ((HttpEntityEnclosingRequest) base).getEntity();
                    // For other methods, only a URL-encoded form body contributes parameters; any
                    // other body adds none.
                    if (entity instanceof UrlEncodedFormEntity) {
                        try {
                            pairs = URLEncodedUtils.parse(entity);
                        } catch (IOException e) {
                        }
                    }

                }

                // Requests that are not HttpRequestBase are signed with an empty parameter set.
                pairs.forEach(p -> params.put(p.getName(), p.getValue()));
            }
            consumer.setAdditionalParameters(params);

            try {
                HttpUriRequest uriRequest = (HttpUriRequest) request;

                HttpRequestWrapper wrappedRequest = HttpRequestWrapper.wrap(uriRequest, host);
                wrappedRequest.setURI(URI.create(host + uriRequest.getURI().toString()));

                oauth.signpost.http.HttpRequest signed = consumer.sign(wrappedRequest);
                return new BasicHeader("Authorization", signed.getHeader("Authorization"));
            } catch (OAuthMessageSignerException | OAuthExpectationFailedException | OAuthCommunicationException e) {
                // A signing failure is logged at debug level and null is returned in place of a
                // header.
                logger.debug("Failed to sign request", e);
                return null;
            }
        }
    }

    /**
     * Lets a fixed nonce and timestamp from the model replace the random nonce and current time
     * Signpost would otherwise use.
     */
    private static class CommonsHttpOAuthConsumer extends oauth.signpost.commonshttp.CommonsHttpOAuthConsumer {
        private final String nonce;
        private final Long timestamp;

        CommonsHttpOAuthConsumer(String consumerKey, String consumerSecret, String nonce, Long timestamp) {
            super(consumerKey, consumerSecret);
            this.nonce = nonce;
            this.timestamp = timestamp;
        }

        @Override
        protected String generateNonce() {
            // A null nonce falls back to the generated one.
            return nonce != null ? nonce : super.generateNonce();
        }

        @Override
        protected String generateTimestamp() {
            // The timestamp is sent as its decimal text, for example 12345 becomes "12345"; a null
            // timestamp falls back to the generated one.
            return timestamp != null ? timestamp + "" : super.generateTimestamp();
        }
    }

    /**
     * Sends the OAuth 2 access token as a bearer token; unlike the other schemes, it needs no
     * host.
     */
    private static class BearerScheme extends RFC2617Scheme {

        private boolean complete;
        @Override
        public String getSchemeName() {
            return "bearer";
        }

        @Override
        public void processChallenge(Header header) throws MalformedChallengeException {
            super.processChallenge(header);
            complete = true;
        }

        @Override
        public boolean isConnectionBased() {
            return false;
        }

        @Override
        public boolean isComplete() {
            return complete;
        }

        @Override
        public Header authenticate(Credentials credentials, HttpRequest request) throws AuthenticationException {
            Principal principal = credentials.getUserPrincipal();
            // In the OAuth 2 context, the principal is the BasicUserPrincipal whose name is the
            // access token.
            String accessToken = principal.getName();
            String headerValue = "Bearer " + accessToken;
            return new BasicHeader("Authorization", headerValue);
        }
    }
}
