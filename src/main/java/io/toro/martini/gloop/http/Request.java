/*
 * Wraps a Gloop model that describes an outgoing HTTP request, and builds such a model. fromModel
 * reads the method, uri, content type, headers, cookies, parameters, body and config properties
 * out of the model. Builder does the reverse: it collects values from fluent calls and then writes
 * a model with the same keys. While reading, header and cookie entries whose value is null are
 * dropped. The keyTo... methods return key paths that start at "request" and lead to those same
 * properties.
 */
package io.toro.martini.gloop.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Fields are assigned once in the constructor, and the header and cookie lists are handed out only
 * as unmodifiable views.
 */
public final class Request {

    /**
     * Reference name given to every model made by createModel, so a built model declares itself as
     * this Gloop type.
     */
    public static final String QUALIFIED_GLOOP_NAME = "io.toro.martini.http.Request";
    public static final String KEY_REQUEST = "request";
    private static final String KEY_METHOD = "method";
    private static final String KEY_URI = "uri";
    private static final String KEY_CONTENT_TYPE = "contentType";
    private static final String KEY_HEADERS = "headers";
    private static final String KEY_COOKIES = "cookies";
    private static final String KEY_PARAMS = "parameters";
    private static final String KEY_BODY = "body";
    private static final String KEY_CONFIG = "config";

    private final HttpMethod method;
    private final CharSequence uri;
    private final CharSequence contentType;
    private final List<Header> headers;
    private final List<Cookie> cookies;
    private final GloopModel parameters;
    private final Object body;
    private final Config config;

    private Request(GloopModel model) {
        // HttpMethod.resolve returns null for a name it does not know, such as "FOO", so method
        // can be null even though the property is read as required.
        this.method = HttpMethod.resolve((String) Models.getRequiredProperty(KEY_METHOD, model));
        this.uri = (CharSequence) Models.getRequiredProperty(KEY_URI, model);
        // Content type, parameters and body are optional and stay null when the model lacks them.
        this.contentType = (CharSequence) Models.getProperty(KEY_CONTENT_TYPE, model);
        this.parameters = (GloopModel) Models.getProperty(KEY_PARAMS, model);
        this.body = Models.getProperty(KEY_BODY, model);

        GloopModel headerModel = (GloopModel) Models.getProperty(KEY_HEADERS, model);
        // An empty list is passed as the fallback, so a model without a headers array yields no
        // headers instead of failing in the stream below.
        Collection<GloopModel> headerModelValues = Models.getValue(headerModel, Collections.emptyList());
        // Entries with a null value are skipped before Header.fromModel sees them, and the rest
        // keep the array's order.
        this.headers = headerModelValues.stream()
                .filter(m -> m.getValue() != null)
                .map(Header::fromModel)
                .collect(Collectors.toList());

        // Cookies are read the same way as headers: an empty fallback, null-valued entries
        // skipped, and order kept.
        GloopModel cookieModel = (GloopModel) Models.getProperty(KEY_COOKIES, model);
        Collection<GloopModel> cookieModelValues = Models.getValue(cookieModel, Collections.emptyList());
        this.cookies = cookieModelValues.stream()
                .filter(m -> m.getValue() != null)
                .map(Cookie::fromModel)
                .collect(Collectors.toList());

        GloopModel configModel = (GloopModel) Models.getProperty(KEY_CONFIG, model);
        // The Apache converter reads flags from getConfig() directly, so a model without a config
        // property gets Config.empty() here.
        this.config = configModel != null
                ? Config.fromModel(configModel)
                : Config.empty();
    }

    public static Request fromModel(GloopModel model) {
        // A null model fails fast with IllegalArgumentException before any property is read.
        Preconditions.checkArgument(model != null, "null model");
        return new Request(model);
    }

    public HttpMethod getMethod() {
        return method;
    }

    public URI getUri() {
        return URI.create(HttpUrl.parse(uri.toString()).toString());
    }

    public String getContentType() {
        if (contentType == null) {
            return null;
        }
        return contentType.toString();
    }

    /**
     * The explicit contentType property wins; only when it is null is the first header named
     * "Content-Type" used. The header name match ignores case, and null is returned if neither is
     * present.
     */
    public MediaType resolveMediaType() {
        Optional<MediaType> requestContentType = Optional.ofNullable(getContentType()).map(MediaType::parseMediaType);
        // This is a Supplier, so the header scan runs only when the explicit contentType is null.
        Supplier<MediaType> requestContentTypeFromHeader = () -> getHeaders().stream()
                .filter(h -> h.getName().equalsIgnoreCase("Content-Type"))
                .findFirst()
                .map(h -> MediaType.parseMediaType(h.getValue()))
                .orElse(null);

        return requestContentType.orElseGet(requestContentTypeFromHeader);
    }

    public List<Header> getHeaders() {
        // Callers get a read-only view and cannot add headers. The converter copies this list
        // before appending its own headers.
        return Collections.unmodifiableList(headers);
    }

    public List<Cookie> getCookies() {
        return Collections.unmodifiableList(cookies);
    }

    /**
     * Flattens the parameters model into a map from alias to value. Properties with a null value
     * are left out because Collectors.toMap rejects null values. For example, q="x" and page=null
     * give {q=x}. Two properties with the same alias would make toMap throw IllegalStateException.
     */
    public Map<String, Object> getParameters() {
        GloopModel model = Models.getValue(parameters);
        if (model == null) {
            return Collections.emptyMap();
        }
        return model.getGloopProperties()
                .stream()
                .filter(m -> m.getValue() != null)
                .collect(Collectors.toMap(GloopObject::getAlias, m -> m.getValue()));
    }

    public Object getBody() {
        return body;
    }

    public Config getConfig() {
        return config;
    }

    public static Request.Builder builder() {
        return new Request.Builder();
    }

    /**
     * Gives an empty model named "request" that references QUALIFIED_GLOOP_NAME, the same shape
     * buildModel fills in.
     */
    public static GloopModel createModel() {
        return Request.Builder.createModel();
    }

    /**
     * Key paths like these, for example {"request", "uri"}, locate a property of the request
     * inside an enclosing model.
     */
    public static String[] keyToRequestUrl() {
        return new String[]{ KEY_REQUEST, KEY_URI };
    }

    public static String[] keyToRequestMethod() {
        return new String[]{ KEY_REQUEST, KEY_METHOD };
    }

    public static String[] keyToRequestCookies() {
        return new String[]{ KEY_REQUEST, KEY_COOKIES };
    }

    /**
     * The named variant adds a third segment, for example {"request", "cookies", "session"}, to
     * address a single entry.
     */
    public static String[] keyToRequestCookies(String name) {
        return new String[]{ KEY_REQUEST, KEY_COOKIES, name };
    }

    public static String[] keyToRequestHeaders() {
        return new String[]{ KEY_REQUEST, KEY_HEADERS };
    }

    public static String[] keyToRequestHeaders(String name) {
        return new String[]{ KEY_REQUEST, KEY_HEADERS, name };
    }

    public static String[] keyToRequestContentType() {
        return new String[]{ KEY_REQUEST, KEY_CONTENT_TYPE };
    }

    public static String[] keyToRequestParams() {
        return new String[]{ KEY_REQUEST, KEY_PARAMS };
    }

    public static String[] keyToRequestParams(String name) {
        return new String[]{ KEY_REQUEST, KEY_PARAMS, name };
    }

    public static String[] keyToRequestBody() {
        return new String[]{ KEY_REQUEST, KEY_BODY };
    }

    /**
     * Fluent builder for the request model. Headers keep insertion order and allow repeats, while
     * cookies and parameters are keyed maps. buildModel may be called more than once.
     */
    public static class Builder {

        /**
         * Sentinel standing in for null, because ImmutableMap.Builder rejects null values.
         * getIfNotNull compares against this exact instance with ==.
         */
        private static final String NULL = "@@@NULL@@@";

        private HttpMethod method;
        private String uri;
        private String contentType;
        private ImmutableList.Builder<Header> headersBuilder = ImmutableList.builder();
        /**
         * Guava's ImmutableMap.Builder fails at build() with IllegalArgumentException when the
         * same cookie or parameter name was put twice.
         */
        private ImmutableMap.Builder<String, String> cookiesBuilder = ImmutableMap.builder();
        private ImmutableMap.Builder<String, Object> parametersBuilder = ImmutableMap.builder();
        private Object body;
        /**
         * Starts as an empty config so buildModel always has one to write.
         */
        private Config config = Config.empty();

        private Builder() {
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder method(String method) {
            // An unknown method name resolves to null, and buildModel then rejects it with "null
            // method".
            return method(HttpMethod.resolve(method));
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder header(String name) {
            return header(name, null);
        }

        public Builder header(String name, String value) {
            headersBuilder.add(Header.create(name, value));
            return this;
        }

        public Builder headers(List<Header> headers) {
            // ImmutableList.Builder throws NullPointerException for a null list or a null element.
            headersBuilder.addAll(headers);
            return this;
        }

        public Builder cookie(String name) {
            return cookie(name, null);
        }

        public Builder cookie(String name, String value) {
            // A null value is swapped for the sentinel, because the map builder would otherwise
            // throw. It is turned back into null in buildModel.
            String valueToPut = value;
            if (valueToPut == null) {
                valueToPut = NULL;
            }
            cookiesBuilder.put(name, valueToPut);
            return this;
        }

        public Builder cookies(Map<String, String> cookies) {
            // Values from this map are not swapped for the sentinel, so a null value here makes
            // the Guava builder throw NullPointerException.
            cookiesBuilder.putAll(cookies);
            return this;
        }

        public Builder parameter(String name) {
            return parameter(name, null);
        }

        public Builder parameter(String name, Object value) {
            Object valueToPut = value;
            if (valueToPut == null) {
                valueToPut = NULL;
            }
            // For example, parameter("debug") stores the sentinel, and buildModel writes a debug
            // property with a null value. Request.getParameters later omits that property.
            parametersBuilder.put(name, valueToPut);
            return this;
        }

        public Builder parameters(Map<String, Object> parameters) {
            parametersBuilder.putAll(parameters);
            return this;
        }

        public Builder body(Object body) {
            this.body = body;
            return this;
        }

        public Builder config(Config config) {
            this.config = config;
            return this;
        }

        public GloopModel buildModel() {
            // Only uri and method are required. Every other property may be written as null.
            Preconditions.checkState(uri != null, "null uri");
            Preconditions.checkState(method != null, "null method");

            GloopModel headerModel = Header.createModel();
            // Each header becomes its own model in insertion order, wrapped in an array model.
            List<GloopModel> headerModelValues = headersBuilder.build().stream()
                    .map(Header::toModel)
                    .collect(Collectors.toList());
            headerModel.setArray(true);
            headerModel.setValue(headerModelValues);

            GloopModel cookieModel = Cookie.createModel();
            List<GloopModel> cookieModelValues = cookiesBuilder.build().entrySet().stream()
                    .map(e -> Cookie.createModel(e.getKey(), getIfNotNull(e.getValue())))
                    .collect(Collectors.toList());
            cookieModel.setArray(true);
            cookieModel.setValue(cookieModelValues);

            GloopModelBuilder paramModel = GloopModelBuilder.New(KEY_PARAMS);
            // Each parameter becomes an untyped object property named by its key, with the
            // sentinel restored to null.
            parametersBuilder.build().forEach((key, value) -> {
                Object actualValue = getIfNotNull(value);
                paramModel.property(new GloopObjectObject(key, getIfNotNull(actualValue)));
            });

            // config(null) is tolerated and treated as an empty config.
            Config config = this.config != null ? this.config : Config.empty();

            // This resolves to Builder's private createModel, which gives the named and referenced
            // root model.
            GloopModel model = createModel();
            model.setProperty(KEY_METHOD, method.toString());
            model.setProperty(KEY_CONTENT_TYPE, contentType);
            model.setProperty(KEY_URI, uri);
            model.setProperty(KEY_HEADERS, headerModel);
            model.setProperty(KEY_COOKIES, cookieModel);
            model.setProperty(KEY_PARAMS, paramModel.build());
            model.setProperty(KEY_BODY, body);
            // The config is written by round-tripping it through its own builder, so the nested
            // model has the same shape Config.fromModel reads.
            model.setProperty(KEY_CONFIG, config.toBuilder().buildModel());
            return model;
        }

        private static GloopModel createModel() {
            // "Request" uncapitalised gives "request", the same name as KEY_REQUEST that the
            // keyTo... paths start from.
            String name = StringUtils.uncapitalize(Request.class.getSimpleName());
            return GloopModelBuilder.New(name).reference(QUALIFIED_GLOOP_NAME).build();
        }

        private static <T> T getIfNotNull(T value) {
            // Only the sentinel instance itself counts as null here; other strings pass through
            // unchanged.
            return (value == null || value == NULL) ? null : value;
        }

    }

}
