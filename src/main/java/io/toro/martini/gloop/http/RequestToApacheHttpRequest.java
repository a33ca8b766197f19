package io.toro.martini.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.input.ReaderInputStream;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Serves both as a plain Function and as a GloopHttpRequestFactory; create simply delegates to
 * apply.
 */
public final class RequestToApacheHttpRequest implements Function<Request, HttpUriRequest>, GloopHttpRequestFactory {

    private final Function<Config, RequestConfig> configFunction;

    private static final Logger logger = LoggerFactory.getLogger(RequestToApacheHttpRequest.class);
    /**
     * Optional. While it is null, no User-Agent is added for requests that lack one. It is read on
     * each apply call.
     */
    private Supplier<String> defaultAgentProvider;

    public RequestToApacheHttpRequest() {
        this.configFunction = new ConfigToRequestConfig();
    }

    public void setDefaultAgentProvider(Supplier<String> defaultAgentProvider) {
        this.defaultAgentProvider = defaultAgentProvider;
    }

    @Override
    public HttpUriRequest apply(Request input) {
        Preconditions.checkArgument(input != null, "null input");

        HttpMethod httpMethod = input.getMethod();

        // Get the RequestConfig
        RequestConfig config = configFunction.apply(input.getConfig());

        // Set up the request builder
        RequestBuilder requestBuilder = RequestBuilder.create(httpMethod.name())
                .setUri(input.getUri())
                .setConfig(config);

        // The input's header list is unmodifiable, so it is copied before Content-Length or Cookie
        // headers are appended.
        List<Header> headers = new ArrayList<>(input.getHeaders());

        // Only these three methods carry an entity. Any other method, GET included, sends its
        // parameters through the builder instead.
        if (httpMethod == HttpMethod.POST || httpMethod == HttpMethod.PUT || httpMethod == HttpMethod.PATCH) {
            HttpEntity entity = createBody(input);
            requestBuilder.setEntity(entity);

            // No entity: send an explicit zero Content-Length
            if (entity == null) {
                // The entity is null only when there is no body and no parameters, so the request
                // still declares an empty payload.
                headers.add(Header.create("Content-Length", "0"));
            }

            // With a body, parameters are added to the request as well
            if (input.getBody() != null && !input.getParameters().isEmpty()) {
                // An entity is already set here, so RequestBuilder.build places these parameters
                // in the query string.
                populateParameters(input.getParameters(), requestBuilder);
            }
        } else {
            // RequestBuilder.build appends these to the URI query. For example, q=[a, b] on GET
            // gives "?q=a&q=b".
            populateParameters(input.getParameters(), requestBuilder);
        }
        if (!input.getCookies().isEmpty()) {
            // All cookies go into one header. For example, a=1 and b with a null value become
            // "a=1; b=".
            headers.add(Header.create("Cookie", input.getCookies().stream()
                    .map(c -> c.getName() + "=" + Objects.toString(c.getValue(), "")).collect(Collectors.joining("; "))));
        }
        // The converted array may gain a trailing User-Agent.
        org.apache.http.Header[] requestHeaders = constructHeaders(headers);
        for (org.apache.http.Header header : requestHeaders) {
            String key = header.getName();
            String value = header.getValue();

            // skip multipart/form-data Content-Type headers
            if (!"Content-Type".equalsIgnoreCase(key) || !value.startsWith(MediaType.MULTIPART_FORM_DATA_VALUE)) {
                requestBuilder.addHeader(header);
            }
        }

        // Apache's header lookup ignores case, so a caller's "accept" header also suppresses this
        // default.
        if (requestBuilder.getFirstHeader("Accept") == null) {
            requestBuilder.setHeader("Accept", "*/*");
        }

        return requestBuilder.build();
    }

    @Override
    public HttpUriRequest create(Request request) {
        return apply(request);
    }

    /**
     * Null values never reach this loop, because Request.getParameters omits them. A collection
     * value adds one pair per element under the same key, and other values are added by
     * toString().
     */
    private static void populateParameters(Map<String, Object> params, RequestBuilder requestBuilder) {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof Collection) {
                for (Object o : (Collection<?>) value) {
                    requestBuilder.addParameter(key, o.toString());
                }
            } else {
                requestBuilder.addParameter(key, entry.getValue().toString());
            }
        }
    }

    private static HttpEntity createBody(Request request) {
        // The media type comes from the explicit content type, or else from a Content-Type header,
        // and may be null.
        MediaType mediaType = request.resolveMediaType();
        Object body = request.getBody();
        if (body != null) {
            ContentType contentType = null;
            if (mediaType != null) {
                List<NameValuePair> pairs = new ArrayList<>();
                // Parameters are copied with their quotes stripped. For example,
                // text/plain;charset="UTF-8" becomes text/plain with charset=UTF-8.
                mediaType.getParameters().forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v.replace("\"", ""))));
                contentType = ContentType.create(mediaType.getType() + "/" + mediaType.getSubtype(), pairs.toArray(new NameValuePair[0]));
            }
            // With no media type, contentType stays null and the entity is created without one.
            return getEntity(body, contentType, request.getConfig().isForceSetContentLength());
        }
        // Without a body, the parameters become the form payload, and an empty map means no entity
        // at all.
        Map<String, Object> parameters = request.getParameters();
        if (parameters.isEmpty()) {
            return null;
        }
        // MediaType.equals compares parameters too, so
        // "application/x-www-form-urlencoded;charset=UTF-8" does not match here. Such a type, or
        // no type at all, falls through to the multipart branch.
        if (MediaType.APPLICATION_FORM_URLENCODED.equals(mediaType)) {
            // Each element of a collection becomes a repeated pair, as for query parameters.
            List<BasicNameValuePair> pairs = parameters.entrySet().stream()
                    .flatMap(e -> (e.getValue() instanceof Collection ? ((Collection<?>) e.getValue()).stream() : Stream.of(e.getValue()))
                            .map(v -> new BasicNameValuePair(e.getKey(), v + "")))
                    .collect(Collectors.toList());
            try {
                return new UrlEncodedFormEntity(pairs);
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Unable to construct '" + mediaType + "' parameters due to exception", ex);
            }
        } else { // MediaType.MULTIPART_FORM_DATA
            // Every media type other than the exact form type above is sent as multipart, with one
            // part per parameter.
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            parameters.forEach((key, value) -> addPart(builder, key, value));
            return builder.build();
        }
    }

    /**
     * Adds one part per value based on its runtime type. Null becomes an empty text part. A
     * collection recurses, so each element becomes a separate part with the same name. Any
     * unhandled type throws RuntimeException.
     */
    private static MultipartEntityBuilder addPart(MultipartEntityBuilder builder, String name, Object part) {
        if (part == null) {
            return builder.addTextBody(name, "");
        }
        if (part instanceof CharSequence) {
            return builder.addTextBody(name, part.toString());
        } else if (part instanceof Number) {
            return builder.addTextBody(name, Objects.toString(part));
        } else if (part instanceof InputStream) {
            return builder.addBinaryBody(name, (InputStream) part);
        } else if (part instanceof File) {
            return builder.addBinaryBody(name, (File) part);
        } else if (part instanceof byte[]) {
            return builder.addBinaryBody(name, (byte[]) part);
        } else if (part instanceof Reader) {
            // Characters from the Reader are encoded as UTF-8 bytes for the part.
            return builder.addBinaryBody(name, new ReaderInputStream((Reader) part, StandardCharsets.UTF_8));
        } else if (part instanceof Clob) {
            try {
                // A Clob is sent through its ASCII stream. SQLException is rethrown unchecked,
                // here and for Blob.
                return builder.addBinaryBody(name, ((Clob) part).getAsciiStream());
            } catch (SQLException e) {
                throw new RuntimeException("Unable to create MultipartHttpEntity from Clob", e);
            }
        } else if (part instanceof Blob) {
            try {
                return builder.addBinaryBody(name, ((Blob) part).getBinaryStream());
            } catch (SQLException e) {
                throw new RuntimeException("Unable to create MultipartHttpEntity from Blob", e);
            }
        } else if (MultipartFile.isAssignableFrom(part)) {
            // A part recognised as a MultipartFile is read from its Gloop model. When it has a
            // content type, it is sent with that type and its original filename.
            MultipartFile mf = MultipartFile.fromModel((GloopModel) part);
            if (mf.getContentType() != null) {
                ContentType contentType = ContentType.create(mf.getContentType());
                InputStreamBody body = new InputStreamBody(mf.getInputStream(), contentType, mf.getOriginalFilename());
                return builder.addPart(name, body);
            } else {
                logger.warn("You are sending an HTTP request that includes a file with parameter name called {} without a content type. " +
                        "This file will be included as the request body instead of as a 'part'. " +
                        "If you would like this to be added as a part please include a content type. " +
                        "If you don't know the content type, use 'application/octet-stream'", name);
                // Without a content type, the file's stream goes through addBinaryBody, as the
                // warning above describes.
                return builder.addBinaryBody(name, mf.getInputStream());
            }
        } else if (part instanceof Collection) {
            ((Collection<?>) part).forEach(tempPart -> addPart(builder, name, tempPart));
            return builder;
        } else {
            throw new RuntimeException("Could not convert object of type " + part.getClass().getName() + " to http request body");
        }
    }

    /**
     * Picks an entity class from the body's runtime type. Only ByteArrayInputStream, File, byte[]
     * and forced-length Gloop objects get a known length here.
     */
    private static HttpEntity getEntity(Object entityData, ContentType contentType, boolean forceSetContentLength) {
        if (entityData instanceof CharSequence) {
            return new StringEntity(entityData.toString(), contentType);
        } else if (entityData instanceof InputStream) {
            if (entityData instanceof ByteArrayInputStream) {
                ByteArrayInputStream bais = (ByteArrayInputStream) entityData;
                // For a ByteArrayInputStream, available() is exactly the number of unread bytes,
                // so the entity gets a fixed length. Other streams use an unknown length.
                int len = bais.available();
                return new InputStreamEntity(bais, len, contentType);
            } else {
                return new InputStreamEntity((InputStream) entityData, contentType);
            }
        } else if (entityData instanceof File) {
            return new FileEntity((File) entityData, contentType);
        } else if (entityData instanceof byte[]) {
            return new ByteArrayEntity((byte[]) entityData, contentType);
        } else if (entityData instanceof Reader) {
            return new InputStreamEntity(new ReaderInputStream((Reader) entityData, StandardCharsets.UTF_8), contentType);
        } else if (entityData instanceof Clob) {
            try {
                return new InputStreamEntity(((Clob) entityData).getAsciiStream(), contentType);
            } catch (SQLException e) {
                throw new RuntimeException("Unable to create InputStreamEntity from Clob", e);
            }
        } else if (entityData instanceof Blob) {
            try {
                return new InputStreamEntity(((Blob) entityData).getBinaryStream(), contentType);
            } catch (SQLException e) {
                throw new RuntimeException("Unable to create InputStreamEntity from Blob", e);
            }
        } else if (entityData instanceof GloopObject) {
            // A Gloop object can only be serialised once a content type chooses the format.
            Preconditions.checkArgument(contentType != null, "Content-Type is required when request body is a GloopObject");
            // The formats are checked in the order JSON, XML, YAML, and the first one that
            // supports the parsed type wins.
            List<MediaType> mediaTypes = MediaType.parseMediaTypes(contentType.getMimeType());
            if (GloopMediaType.JSON.supports(mediaTypes)) {
                // With forceSetContentLength, the object is serialised up front into bytes, in the
                // charset the type names or else UTF-8, so the length is known. Otherwise a
                // streaming entity is used, and its length may be unknown.
                if (forceSetContentLength) {
                    return new ByteArrayEntity(((GloopObject) entityData).asJson(false, false).getBytes(GloopObjectEntity.charset(contentType)), contentType);
                } else {
                    return new JsonGloopObjectEntity((GloopObject) entityData, contentType);
                }
            } else if (GloopMediaType.XML.supports(mediaTypes)) {
                if (forceSetContentLength) {
                    return new ByteArrayEntity(((GloopObject) entityData).asXml(true).getBytes(GloopObjectEntity.charset(contentType)), contentType);
                } else {
                    return new XmlGloopObjectEntity((GloopObject) entityData, contentType);
                }
            } else if (GloopMediaType.YAML.supports(mediaTypes)) {
                if (forceSetContentLength) {
                    return new ByteArrayEntity(((GloopObject) entityData).asYaml().getBytes(GloopObjectEntity.charset(contentType)), contentType);
                } else {
                    return new YamlGloopObjectEntity((GloopObject) entityData, contentType);
                }
            } else {
                throw new IllegalArgumentException("When request body is a gloop object, request must have content type set to either a valid xml or json type");
            }
        } else {
            throw new IllegalArgumentException("Could not convert object of type " + entityData.getClass().getName() + " to http request body");
        }
    }

    /**
     * Converts the headers in order and appends a default User-Agent last. A header named
     * User-Agent in any letter case, even with a null value, suppresses the default.
     */
    private org.apache.http.Header[] constructHeaders(List<Header> sourceHeaders) {
        List<org.apache.http.Header> headers = new ArrayList<>();

        // The lambda below cannot reassign a local boolean, so the flag is held in an
        // AtomicBoolean.
        AtomicBoolean customUserAgent = new AtomicBoolean(false);
        sourceHeaders.forEach(h -> {
            if ("User-Agent".equalsIgnoreCase(h.getName())) {
                customUserAgent.set(true);
            }
            headers.add(new BasicHeader(h.getName(), h.getValue()));
        });

        if (!customUserAgent.get() && defaultAgentProvider != null) {
            headers.add(new BasicHeader("User-Agent", defaultAgentProvider.get()));
        }

        return headers.toArray(new org.apache.http.Header[0]);
    }

    private static class ConfigToRequestConfig implements Function<Config, RequestConfig> {

        @Override
        public RequestConfig apply(Config config) {
            // The timeouts are cast from long to int. A value above Integer.MAX_VALUE wraps
            // around, for example 3000000000 becomes -1294967296.
            RequestConfig.Builder rc = RequestConfig.custom();
            rc.setRedirectsEnabled(config.isFollowRedirect());
            rc.setMaxRedirects(config.getMaxRedirects());
            rc.setConnectTimeout((int) config.getConnectTimeout());
            rc.setSocketTimeout((int) config.getSocketTimeout());
            return rc.build();
        }

    }

}
