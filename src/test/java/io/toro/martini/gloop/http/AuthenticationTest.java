/*
 * Checks each authentication scheme by what a mock server actually receives. Every request goes
 * through Exchange with an auth model, and the recorded Authorization header is recomputed
 * independently and compared. Digest and OAuth 1 use fixed nonces so their values can be
 * recomputed, Hawk is checked with a separate library, and AWS4 is re-signed with the AWS SDK
 * signer at the date the request carried. The last test covers refusals: a type name in the wrong
 * case, a missing required field and an unsupported signature method.
 */
package io.toro.martini.gloop.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;

import io.toro.gloop.object.property.GloopModel;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.jalg.hawkj.Algorithm;
import net.jalg.hawkj.AuthorizationHeader;
import net.jalg.hawkj.HawkContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.junit.jupiter.api.Test;

class AuthenticationTest {

    /**
     * Queues one default reply, sends a single GET and returns what the server recorded. The
     * server is closed on return, so each call serves exactly one request.
     */
    private static RecordedRequest sendGet(String path, GloopModel auth) throws Exception {
        try (MockWebServer server = Exchange.server()) {
            server.enqueue(new MockResponse());
            Exchange.send(Exchange.request("GET", server, path), auth, ReturnType.STRING, false);
            return server.takeRequest();
        }
    }

    /**
     * The name="value" or name=value pairs of an Authorization header.
     */
    private static Map<String, String> authParameters(String header) {
        Map<String, String> parameters = new HashMap<>();
        // Group 2 holds a quoted value and group 3 a bare one, so nonce="n0nce", nc=00000001 maps
        // nonce to n0nce and nc to 00000001. A scheme word such as Digest has no "=" and is
        // skipped, and a repeated name overwrites the earlier value.
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        while (m.find()) {
            parameters.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return parameters;
    }

    /**
     * The fixed nonce and timestamp make the signature predictable, so the test can recompute it.
     */
    private static GloopModel oauth1(String signatureMethod) {
        return Exchange.auth("oauth1", "consumerKey", "ck", "consumerSecret", "cs", "token", "tk", "tokenSecret", "ts",
                "signatureMethod", signatureMethod, "nonce", "n0nce", "timestamp", 1700000000L);
    }

    @Test
    void noneBasicAndBearerSendTheirCredentials() throws Exception {
        // The None type sends no Authorization header at all.
        assertNull(sendGet("/", Exchange.auth(Auth.None.TYPE)).getHeader("Authorization"));

        String basic = sendGet("/", Exchange.auth("basic", "username", "user", "password", "pässword")).getHeader("Authorization");
        assertTrue(basic.startsWith("Basic "));
        // The non-ASCII password checks that Basic credentials are encoded as UTF-8 before Base64.
        assertEquals("user:pässword", new String(Base64.getDecoder().decode(basic.substring(6)), UTF_8));

        assertEquals("Bearer t0ken", sendGet("/", Exchange.auth("oauth2", "accessToken", "t0ken")).getHeader("Authorization"));
    }

    @Test
    void digestAnswersPreemptivelyWithTheModelsNonce() throws Exception {
        // Both type names, "digestAuth" here and "digest" below, produce a Digest header.
        assertTrue(sendGet("/", Exchange.auth("digestAuth", "realm", "r", "username", "u", "password", "p", "nonce", "n",
                "qop", "auth", "opaque", "o")).getHeader("Authorization").startsWith("Digest "));
        // No 401 challenge is queued, so the header can only come preemptively from the nonce and
        // opaque in the model.
        RecordedRequest received = sendGet("/private", Exchange.auth("digest", "realm", "r@host", "username", "user",
                "password", "secret", "nonce", "n0nce", "qop", "auth", "opaque", "op4que"));

        String header = received.getHeader("Authorization");
        assertNotNull(header);
        Map<String, String> p = authParameters(header);
        assertEquals("n0nce", p.get("nonce"));
        assertEquals("op4que", p.get("opaque"));
        // The expected response is MD5 over HA1, the nonce, the header's own nc and cnonce, qop
        // auth and HA2, each joined by colons.
        String ha1 = DigestUtils.md5Hex("user:r@host:secret");
        String ha2 = DigestUtils.md5Hex("GET:" + p.get("uri"));
        assertEquals("/private", p.get("uri"));
        assertEquals(DigestUtils.md5Hex(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2), p.get("response"));
    }

    @Test
    void aws4SignsTheRequestItSends() throws Exception {
        // The test runs once with a body and once without, so both payload hashes are covered. The
        // body is passed as the assertion message to tell the two runs apart.
        for (String body : new String[] { "payload", null }) {
            RecordedRequest received;
            try (MockWebServer server = Exchange.server()) {
                server.enqueue(new MockResponse());
                // The query is out of order, b before a, so the signatures match only if both
                // sides order query parameters the same way.
                Exchange.send(Exchange.request("POST", server, "/bucket/item?b=2&a=x").body(body), Exchange.auth("aws4",
                        "accessKey", "AKID", "secretKey", "SECRET", "awsRegion", "us-east-1", "serviceName", "execute-api"),
                        ReturnType.STRING, false);
                received = server.takeRequest();
            }

            String date = received.getHeader("X-Amz-Date");
            assertNotNull(date);
            HttpUrl url = received.getRequestUrl();
            // The SDK request is rebuilt only from what arrived: the Host header, the encoded
            // path, the query parameters, the body and every header except Authorization.
            DefaultRequest<Object> resigned = new DefaultRequest<>("execute-api");
            resigned.setEndpoint(URI.create("http://" + received.getHeader("Host")));
            resigned.setResourcePath(url.encodedPath());
            url.queryParameterNames().forEach(name -> resigned.addParameter(name, url.queryParameter(name)));
            resigned.setHttpMethod(HttpMethodName.POST);
            resigned.setContent(new ByteArrayInputStream(received.getBody().readByteArray()));
            received.getHeaders().names().stream().filter(name -> !name.equals("Authorization"))
                    .forEach(name -> resigned.addHeader(name, received.getHeader(name)));
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            AWS4Signer signer = new AWS4Signer();
            signer.setServiceName("execute-api");
            signer.setRegionName("us-east-1");
            // Signing at the request's own X-Amz-Date, read in the compact UTC form, makes the two
            // signatures comparable.
            signer.setOverrideDate(format.parse(date));
            signer.sign(resigned, new BasicAWSCredentials("AKID", "SECRET"));

            assertEquals(resigned.getHeaders().get("Authorization"), received.getHeader("Authorization"), body);
        }
    }

    @Test
    void oauth1SignsWithHmacSha1OrPlaintext() throws Exception {
        RecordedRequest hmac = sendGet("/photos?size=original", oauth1("HMAC-SHA1"));
        // The base URL leaves out the query. Instead, size=original joins the oauth_ parameters,
        // sorted by name, in the parameter string.
        String url = "http://" + hmac.getHeader("Host") + "/photos";
        String parameters = "oauth_consumer_key=ck&oauth_nonce=n0nce&oauth_signature_method=HMAC-SHA1"
                + "&oauth_timestamp=1700000000&oauth_token=tk&oauth_version=1.0&size=original";
        Mac mac = Mac.getInstance("HmacSHA1");
        // The HMAC key is the consumer secret and the token secret joined by "&".
        mac.init(new SecretKeySpec("cs&ts".getBytes(UTF_8), "HmacSHA1"));
        // The base string is the method, the encoded URL and the encoded parameter string, joined
        // by "&".
        byte[] expected = mac.doFinal(("GET&" + URLEncoder.encode(url, "UTF-8") + "&" + URLEncoder.encode(parameters, "UTF-8")).getBytes(UTF_8));
        Map<String, String> p = authParameters(hmac.getHeader("Authorization"));
        // The header carries the signature percent-encoded, so it is decoded before being compared
        // with the Base64 MAC.
        assertEquals(Base64.getEncoder().encodeToString(expected), URLDecoder.decode(p.get("oauth_signature"), "UTF-8"));
        assertEquals("n0nce", p.get("oauth_nonce"));

        RecordedRequest plaintext = sendGet("/photos", oauth1("PLAINTEXT"));
        // With PLAINTEXT the signature is the key itself: consumerSecret&tokenSecret.
        assertEquals("cs&ts", URLDecoder.decode(authParameters(plaintext.getHeader("Authorization")).get("oauth_signature"), "UTF-8"));
    }

    @Test
    void hawkMacIsValidForTheReceiver() throws Exception {
        String key = "werxhqb98rpaxn39848xrunpaw3489ruxnpa98w4rxn";
        RecordedRequest received = sendGet("/resource?a=1", Exchange.auth("hawk", "authId", "id1", "authKey", key,
                "algorithm", "sha256", "ext", "app-data"));

        HttpUrl host = HttpUrl.parse("http://" + received.getHeader("Host"));
        AuthorizationHeader header = AuthorizationHeader.authorization(received.getHeader("Authorization"));
        // The receiver's view is rebuilt from the Host header plus the header's own ts and nonce,
        // so only the MAC is under test.
        HawkContext context = HawkContext.request("GET", "/resource?a=1", host.host(), host.port())
                .credentials("id1", key, Algorithm.SHA_256).tsAndNonce(header.getTs(), header.getNonce()).ext("app-data").build();
        assertEquals("id1", header.getId());
        assertTrue(context.isValidMac(header.getMac()));

        // A URL without a port is signed with its scheme's default port, as the receiver sees it.
        HttpHost portless = new HttpHost("127.0.0.1");
        // Nothing is sent here. The Hawk scheme is taken from the context's auth cache and asked
        // to sign a GET directly.
        HttpClientContext hawk = (HttpClientContext) new DefaultGloopHttpContextFactory()
                .create(Auth.fromModel(Exchange.auth("hawk", "authId", "id1", "authKey", key, "algorithm", "sha256")), portless);
        AuthorizationHeader signed = AuthorizationHeader.authorization(hawk.getAuthCache().get(portless)
                .authenticate(hawk.getCredentialsProvider().getCredentials(new AuthScope(portless)), new HttpGet("/r")).getValue());
        // Port 80, the http default, is what the scheme must have signed with for a host given
        // without a port.
        assertTrue(HawkContext.request("GET", "/r", "127.0.0.1", 80).credentials("id1", key, Algorithm.SHA_256)
                .tsAndNonce(signed.getTs(), signed.getNonce()).build().isValidMac(signed.getMac()));
    }

    @Test
    void unknownSchemesMissingFieldsAndHmacSha256AreRefused() throws Exception {
        DefaultGloopHttpContextFactory factory = new DefaultGloopHttpContextFactory();
        HttpHost host = new HttpHost("127.0.0.1", 80);
        // Type names are matched exactly, so "Basic" is refused where "basic" works.
        assertThrows(UnsupportedOperationException.class, () -> factory.create(Auth.fromModel(Exchange.auth("Basic", "username", "u")), host));
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> factory.create(Auth.fromModel(Exchange.auth("basic", "password", "p")), host));
        // The error message names the missing field.
        assertTrue(missing.getMessage().contains("username"));
        // HMAC-SHA256 throws UnsupportedOperationException somewhere while the request is built or
        // sent, so the test goes through sendGet.
        assertThrows(UnsupportedOperationException.class, () -> sendGet("/", oauth1("HMAC-SHA256")));
    }
}
