package io.toro.martini.gloop.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class AuthenticationTest {

    private static RecordedRequest sendGet(String path, io.toro.gloop.object.property.GloopModel auth) throws Exception {
        try (MockWebServer server = Exchange.server()) {
            server.enqueue(new MockResponse());
            Exchange.send(Request.builder().method("GET").uri(server.url(path).toString()), auth, ReturnType.STRING, false);
            return server.takeRequest();
        }
    }

    /**
     * The name="value" or name=value pairs of an Authorization header.
     */
    private static Map<String, String> authParameters(String header) {
        Map<String, String> parameters = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        while (m.find()) {
            parameters.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return parameters;
    }

    @Test
    void digestAnswersPreemptivelyWithTheModelsNonce() throws Exception {
        RecordedRequest received = sendGet("/private", Exchange.auth("digest", "realm", "r@host", "username", "user",
                "password", "secret", "nonce", "n0nce", "qop", "auth", "opaque", "op4que"));

        String header = received.getHeader("Authorization");
        assertNotNull(header);
        Map<String, String> p = authParameters(header);
        assertEquals("n0nce", p.get("nonce"));
        assertEquals("op4que", p.get("opaque"));
        String ha1 = DigestUtils.md5Hex("user:r@host:secret");
        String ha2 = DigestUtils.md5Hex("GET:" + p.get("uri"));
        assertEquals("/private", p.get("uri"));
        assertEquals(DigestUtils.md5Hex(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2), p.get("response"));
    }

    @Test
    void aws4SignsTheRequestItSends() throws Exception {
        RecordedRequest received = sendGet("/bucket/item?b=2&a=x", Exchange.auth("aws4", "accessKey", "AKID",
                "secretKey", "SECRET", "awsRegion", "us-east-1", "serviceName", "execute-api"));

        String date = received.getHeader("X-Amz-Date");
        assertNotNull(date);
        HttpUrl url = received.getRequestUrl();
        DefaultRequest<Object> resigned = new DefaultRequest<>("execute-api");
        resigned.setEndpoint(URI.create("http://" + url.host() + ":" + url.port()));
        resigned.setResourcePath(url.encodedPath());
        url.queryParameterNames().forEach(name -> resigned.addParameter(name, url.queryParameter(name)));
        resigned.setHttpMethod(HttpMethodName.GET);
        received.getHeaders().names().stream().filter(name -> !name.equals("Authorization"))
                .forEach(name -> resigned.addHeader(name, received.getHeader(name)));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("execute-api");
        signer.setRegionName("us-east-1");
        signer.setOverrideDate(format.parse(date));
        signer.sign(resigned, new BasicAWSCredentials("AKID", "SECRET"));

        assertEquals(resigned.getHeaders().get("Authorization"), received.getHeader("Authorization"));
    }
}
