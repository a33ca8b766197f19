/*
 * Converts between a Gloop model describing an HTTP response and a read-only Java view of it.
 * fromModel reads the status code, the optional body and the header and cookie child models into
 * lists, turning each child through Header.fromModel or Cookie.fromModel. Builder goes the other
 * way: it gathers a code, cookie models, header pairs and a body, then buildModel assembles a
 * model referencing QUALIFIED_GLOOP_NAME. The keyTo methods return property paths rooted at
 * "response", for reaching these fields inside an enclosing model.
 */
package io.toro.martini.gloop.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class Response
{
    public static final String QUALIFIED_GLOOP_NAME = "io.toro.martini.http.Response";

    public static final String KEY_RESPONSE = "response";

    // keys only
    private static final String KEY_CODE = "responseCode";
    private static final String KEY_COOKIES = "cookies";
    private static final String KEY_HEADERS = "headers";
    /**
     * The constructor reads the body through this key, while Builder.buildModel writes it under
     * KEY_BODY.
     */
    private static final String KEY_BODY_REF = "content$Gloop"; // GloopObject reference
    private static final String KEY_BODY = "content";

    private final int code;
    private final List<Cookie> cookies;
    private final List<Header> headers;
    private final Object body; // body may be null

    private Response(GloopModel model)
    {
        // The cast unboxes into an int, so this property has to hold an Integer or the cast throws
        // ClassCastException.
        code = (Integer) Models.getRequiredProperty(KEY_CODE, model);
        body = Models.getProperty(KEY_BODY_REF, model);

        // headers
        final GloopModel headerModel = (GloopModel) Models.getProperty(KEY_HEADERS, model);
        // An empty list is passed as the fallback value for the header array.
        final Collection<GloopModel> headerModelValues = Models.getValue(headerModel, Collections.emptyList());
        // Children whose value is null are dropped before conversion, so Header.fromModel only
        // ever sees populated models; the rest keep their order.
        headers = headerModelValues.stream()
            .filter(m -> m.getValue() != null)
            .map(Header::fromModel)
            .collect(Collectors.toList());

        // cookies
        final GloopModel cookieModel = (GloopModel) Models.getProperty(KEY_COOKIES, model);
        final Collection<GloopModel> cookieModelValues = Models.getValue(cookieModel, Collections.emptyList());
        // Same filtering as for headers: cookie children with a null value are skipped.
        cookies = cookieModelValues.stream()
            .filter(m -> m.getValue() != null)
            .map(Cookie::fromModel)
            .collect(Collectors.toList());
    }

    public static Response fromModel(GloopModel model)
    {
        // A null model is rejected here with IllegalArgumentException("null model"), before the
        // constructor starts reading properties.
        Preconditions.checkArgument(model != null, "null model");
        return new Response(model);
    }

    public int getCode()
    {
        return code;
    }

    public List<Cookie> getCookies()
    {
        // The list built in the constructor is never handed out directly; callers get a read-only
        // view of it.
        return Collections.unmodifiableList(cookies);
    }

    public List<Header> getHeaders()
    {
        return Collections.unmodifiableList(headers);
    }

    public Object getBody()
    {
        return body;
    }

    public static Builder builder(int code)
    {
        return new Builder(code);
    }

    public static GloopModel createModel()
    {
        return Response.Builder.createModel();
    }

    // -------------------------------------------------------------------------
    // GloopKeys
    // -------------------------------------------------------------------------

    public static String[] keyToResponseCode()
    {
        // Each keyTo method returns a fresh array, so callers may change it; this one is
        // {"response", "responseCode"}.
        return new String[]{KEY_RESPONSE, KEY_CODE};
    }

    public static String[] keyToResponseContent()
    {
        return new String[]{KEY_RESPONSE, KEY_BODY};
    }

    public static String[] keyToResponseHeaders()
    {
        return new String[]{KEY_RESPONSE, KEY_HEADERS};
    }

    public static String[] keyToResponseHeaders(String name)
    {
        // The header name becomes a third path segment, e.g. {"response", "headers", "Accept"}.
        return new String[]{KEY_RESPONSE, KEY_HEADERS, name};
    }

    // -------------------------------------------------------------------------
    // Builder
    // -------------------------------------------------------------------------

    public static class Builder
    {
        private final int code;
        private List<GloopModel> cookies;
        /**
         * Keeps insertion order and duplicates, so header("A","1") followed by header("A","2")
         * yields two separate Header models.
         */
        private ImmutableMultimap.Builder<String, String> headersBuilder;
        private Object body;

        private Builder(int code)
        {
            this.code = code;
            // Starts empty, so buildModel writes an empty cookies property when cookies() is never
            // called.
            this.cookies = Collections.emptyList();
            this.headersBuilder = ImmutableMultimap.builder();
        }

        public Builder cookies(List<GloopModel> cookies)
        {
            // The caller's list is stored as given and set on the model as is in buildModel.
            this.cookies = cookies;
            return this;
        }

        public Builder header(String name, String value)
        {
            headersBuilder.put(name, value);
            return this;
        }

        public Builder headers(Multimap<String, String> headers)
        {
            headersBuilder.putAll(headers);
            return this;
        }

        public Builder body(Object body)
        {
            this.body = body;
            return this;
        }

        public GloopModel buildModel()
        {
            // headers
            final GloopModel headerModel = Header.createModel();
            // The header property is an array whose value holds one Header model per multimap
            // entry; for example, two values for "Accept" become two models.
            headerModel.setArray(true);
            final List<GloopModel> headerModelValues =
                headersBuilder.build().entries().stream()
                    .map(e -> Header.createModel(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
            headerModel.setValue(headerModelValues);

            final GloopModel model = createModel();
            model.setProperty(KEY_CODE, code);
            model.setProperty(KEY_COOKIES, cookies);
            model.setProperty(KEY_HEADERS, headerModel);

            // A plain GloopObject body is attached as a child named "content", replacing that
            // property. Extra properties are allowed only around addChild. Other bodies, including
            // GloopModel, String or null, go through setProperty.
            if (body instanceof GloopObject && !(body instanceof GloopModel)) {
                model.setAllowExtraProperties(true);
                model.remove("content");
                ((GloopObject) body).setName("content");
                model.addChild((GloopObject) body);
                model.setAllowExtraProperties(false);
            }
            else {
                model.setProperty(KEY_BODY, body);
            }

            return model;
        }

        public static GloopModel createModel()
        {
            // Yields the model name "response", the same string as KEY_RESPONSE.
            final String name = StringUtils.uncapitalize(Response.class.getSimpleName());
            return GloopModelBuilder.New(name).reference(QUALIFIED_GLOOP_NAME).build();
        }
    }
}
