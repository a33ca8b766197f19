/*
 * Represents an HTTP cookie as an immutable value read from a Gloop model with name, value,
 * expiryDate, persistent, path and secure keys. Builder collects the fields, writes them into a
 * fresh model with buildModel and then parses that model back through fromModel, so objects and
 * models share one reading path. A private literal flag travels from Builder to the built Cookie;
 * it is false only for cookies started with builder(name). asExpression renders a list of cookies
 * as text blocks.
 */
package io.toro.martini.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class Cookie
{

    /**
     * Package-private Gloop type name referenced by every model that Builder creates.
     */
    static final String QUALIFIED_GLOOP_NAME = "io.toro.martini.http.Cookie";

    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_EXPIRY = "expiryDate";
    private static final String KEY_PERSISTENT = "persistent";
    private static final String KEY_PATH = "path";
    private static final String KEY_SECURE = "secure";
    private final String name;
    private final String value;
    private final Date expiryDate;
    private final boolean persistent;
    private final String path;
    private final boolean secure;
    private final boolean literal;

    /**
     * Only persistent and secure are unboxed to boolean, so the model must hold Boolean values for
     * both, since a missing one fails with NullPointerException; the other fields may be null.
     */
    private Cookie(final GloopModel model, final boolean literal)
    {
        this.name = (String) Models.getProperty(KEY_NAME, model);
        this.value = (String) Models.getProperty(KEY_VALUE, model);
        this.expiryDate = (Date) Models.getProperty(KEY_EXPIRY, model);
        this.persistent = (Boolean) Models.getProperty(KEY_PERSISTENT, model);
        this.path = (String) Models.getProperty(KEY_PATH, model);
        this.secure = (Boolean) Models.getProperty(KEY_SECURE, model);
        this.literal = literal;
    }

    /**
     * The public entry point always marks the cookie literal.
     */
    public static Cookie fromModel(final GloopModel model)
    {
        return fromModel(model, true);
    }

    private static Cookie fromModel(final GloopModel model, final boolean literal)
    {
        Preconditions.checkArgument(model != null, "null GloopModel");
        return new Cookie(model, literal);
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public Date getExpiryDate()
    {
        return expiryDate;
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isSecure()
    {
        return secure;
    }

    public static Builder builder(final String name, final String value)
    {
        return new Builder(name, value);
    }

    /**
     * Uses the name as the value too and clears literal; for example, builder("sid") gives name
     * sid, value sid and literal false.
     */
    public static Builder builder(final String name)
    {
        final Builder builder = Cookie.builder(name, name);
        builder.literal = false;
        return builder;
    }

    public Builder toBuilder()
    {
        return new Builder(this);
    }

    public static GloopModel createModel()
    {
        return Builder.createModel();
    }

    public static GloopModel createModel(final String cookieName, final String cookieValue)
    {
        return builder(cookieName, cookieValue).buildModel();
    }

    /**
     * Builds one block per cookie, each followed by the platform line separator, and an empty list
     * gives an empty string. String fields sit inside single quotes, nulls print as null and the
     * date prints through Date.toString; for name sid the block opens with cookie { and then a tab
     * and name 'sid'.
     */
    public static String asExpression(final List<Cookie> cookies)
    {
        final String format = simpleTypeName() + " {\n" + "\t" + KEY_NAME + " '%s'\n" + "\t" + KEY_VALUE + " '%s'\n"
                + "\t" + KEY_EXPIRY + " '%s'\n" + "\t" + KEY_PERSISTENT + " %s\n" + "\t" + KEY_PATH + " '%s'\n" + "\t"
                + KEY_SECURE + " %s\n" + "}";
        final StringBuilder expr = new StringBuilder();
        for (final Cookie cookie : cookies)
        {
            expr.append(String.format(format, cookie.name, cookie.value, cookie.expiryDate, cookie.persistent,
                    cookie.path, cookie.secure)).append(System.lineSeparator());
        }
        return expr.toString();
    }

    private static String simpleTypeName()
    {
        return StringUtils.uncapitalize(Cookie.class.getSimpleName());
    }

    public static class Builder
    {

        private String name;
        private String value;
        private Date expiryDate;
        private boolean persistent;
        private String path;
        private boolean secure;
        private boolean literal;

        private Builder(final String name, final String value)
        {
            this.literal = true;
            this.name = name;
            this.value = value;
        }

        /**
         * Copies every field but sets literal to true whatever the source cookie's flag was, so a
         * cookie made with builder(name) and rebuilt through toBuilder comes back literal.
         */
        private Builder(final Cookie cookie)
        {
            this.literal = true;
            this.name = cookie.name;
            this.value = cookie.value;
            this.expiryDate = cookie.expiryDate;
            this.persistent = cookie.persistent;
            this.path = cookie.path;
            this.secure = cookie.secure;
        }

        public Builder expiryDate(final Date expiryDate)
        {
            this.expiryDate = expiryDate;
            return this;
        }

        public Builder persistent(final boolean persistent)
        {
            this.persistent = persistent;
            return this;
        }

        public Builder path(final String path)
        {
            this.path = path;
            return this;
        }

        public Builder secure(final boolean secure)
        {
            this.secure = secure;
            return this;
        }

        /**
         * Goes through buildModel so the Cookie is read by the same constructor as any other
         * model, while keeping this builder's literal flag.
         */
        public Cookie build()
        {
            return Cookie.fromModel(this.buildModel(), this.literal);
        }

        public GloopModel buildModel()
        {
            // Every field is written, nulls included, so the model always has persistent and
            // secure set for the unboxing in the constructor.
            final GloopModel model = createModel();
            model.setProperty(KEY_NAME, this.name);
            model.setProperty(KEY_VALUE, this.value);
            model.setProperty(KEY_EXPIRY, this.expiryDate);
            model.setProperty(KEY_PERSISTENT, this.persistent);
            model.setProperty(KEY_PATH, this.path);
            model.setProperty(KEY_SECURE, this.secure);
            return model;
        }

        /**
         * Names the model cookie, after the uncapitalized class name, and references the Cookie
         * Gloop type.
         */
        private static GloopModel createModel()
        {
            return GloopModelBuilder.New(Cookie.simpleTypeName()).reference(QUALIFIED_GLOOP_NAME).build();
        }

    }

}
