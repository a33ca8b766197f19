/*
 * Holds HTTP client options for redirects, timeouts and content-length forcing, read either from a
 * Gloop model or set through Builder. Both paths share the same defaults: no redirect following,
 * at most 50 redirects, both timeouts -1 and no forced content length. So empty(), a bare model
 * and a fresh Builder all give equal settings. Builder.buildModel writes every key the model
 * constructor reads, so fromModel(builder.buildModel()) gives back the same values.
 */
package io.toro.martini.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;

import org.apache.commons.lang3.text.WordUtils;

public final class Config
{

    /**
     * Gloop type name referenced by the config model that createModel builds.
     */
    public static final String QUALIFIED_GLOOP_NAME = "io.toro.martini.http.Config";

    private static final String KEY_FOLLOW_REDIRECT = "followRedirect";
    private static final String KEY_MAX_REDIRECTS = "maxRedirects";
    private static final String KEY_CONNECT_TIMEOUT = "connectTimeout";
    private static final String KEY_SOCKET_TIMEOUT = "socketTimeout";
    private static final String KEY_FORCE_SET_CONTENT_LENGTH = "forceSetContentLength";
    private final boolean followRedirect;
    private final int maxRedirects;
    private final long connectTimeout;
    private final long socketTimeout;
    private final boolean forceSetContentLength;

    /**
     * Each key missing from the model takes the fallback passed here; these literals must stay in
     * step with the defaults in Builder's constructor.
     */
    private Config(final GloopModel model)
    {
        this(
        //@formatter:off
            Models.getProperty(KEY_FOLLOW_REDIRECT, model, false),
            Models.getProperty(KEY_MAX_REDIRECTS, model, 50),
            Models.getProperty(KEY_CONNECT_TIMEOUT, model, -1L),
            Models.getProperty(KEY_SOCKET_TIMEOUT, model, -1L),
            Models.getProperty(KEY_FORCE_SET_CONTENT_LENGTH, model, false)
        ); //@formatter:on
    }

    private Config(final boolean followRedirect, final int maxRedirects, final long connectTimeout,
            final long socketTimeout, final boolean forceSetContentLength)
    {
        //@formatter:off
        this.followRedirect = followRedirect;
        this.maxRedirects = maxRedirects;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.forceSetContentLength = forceSetContentLength;
        //@formatter:on
    }

    public static Config fromModel(final GloopModel model)
    {
        Preconditions.checkArgument(model != null, "null model");
        return new Config(model);
    }

    public boolean isFollowRedirect()
    {
        return followRedirect;
    }

    public int getMaxRedirects()
    {
        return maxRedirects;
    }

    public long getConnectTimeout()
    {
        return connectTimeout;
    }

    public long getSocketTimeout()
    {
        return socketTimeout;
    }

    public boolean isForceSetContentLength()
    {
        return forceSetContentLength;
    }

    /**
     * Copies all five values into a new Builder, so changing the builder leaves this immutable
     * instance untouched.
     */
    public Builder toBuilder()
    {
        return builder().followRedirect(followRedirect)
                .maxRedirects(maxRedirects)
                .socketTimeout(socketTimeout)
                .connectTimeout(connectTimeout)
                .forceSetContentLength(forceSetContentLength);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Reads from a model with no properties, so every field takes its fallback default.
     */
    public static Config empty()
    {
        return new Config(createModel());
    }

    public static GloopModel createModel()
    {
        // Uncapitalizes the simple class name, giving config as the model name.
        final String name = WordUtils.uncapitalize(Config.class.getSimpleName());
        return GloopModelBuilder.New(name).reference(QUALIFIED_GLOOP_NAME).build();
    }

    /**
     * Mutable collector of the five settings; build and buildModel can both be called on the same
     * instance.
     */
    public static class Builder
    {

        private boolean followRedirect;
        private int maxRedirects;
        private long connectTimeout;
        private long socketTimeout;
        private boolean forceSetContentLength;
        /**
         * Starts from the same defaults as the model constructor.
         */
        public Builder()
        {
            //@formatter:off
            this.followRedirect = false;
            this.maxRedirects = 50;
            this.connectTimeout = -1;
            this.socketTimeout = -1;
            this.forceSetContentLength = false;
            //@formatter:on
        }

        public Builder followRedirect(final boolean followRedirect)
        {
            this.followRedirect = followRedirect;
            return this;
        }

        public Builder maxRedirects(final int maxRedirects)
        {
            this.maxRedirects = maxRedirects;
            return this;
        }

        public Builder connectTimeout(final long connectTimeout)
        {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder socketTimeout(final long socketTimeout)
        {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder forceSetContentLength(final boolean forceSetContentLength)
        {
            this.forceSetContentLength = forceSetContentLength;
            return this;
        }

        public Config build()
        {
            //@formatter:off
            return new Config(followRedirect, maxRedirects, connectTimeout, socketTimeout, forceSetContentLength);
            //@formatter:on
        }

        /**
         * Writes all five keys, including those left at their defaults, into a fresh config model;
         * for example, builder().maxRedirects(3).buildModel() stores maxRedirects 3,
         * followRedirect false and both timeouts as -1.
         */
        public GloopModel buildModel()
        {
            final GloopModel model = Config.createModel();
            model.setProperty(KEY_FOLLOW_REDIRECT, followRedirect);
            model.setProperty(KEY_MAX_REDIRECTS, maxRedirects);
            model.setProperty(KEY_CONNECT_TIMEOUT, connectTimeout);
            model.setProperty(KEY_SOCKET_TIMEOUT, socketTimeout);
            model.setProperty(KEY_FORCE_SET_CONTENT_LENGTH, forceSetContentLength);
            return model;
        }

    }
}
