/*
 * Turns a Gloop model describing HTTP authentication into typed credential objects. The outer
 * model holds the scheme name under authType and, under a property named after that same value, a
 * nested model with the scheme's settings. The constructor keeps both, and each scheme accessor
 * parses the nested model into one of the nested Principal classes. Callers read getType() first
 * and then call the matching accessor. createModel and keyToAuthType supply the empty reference
 * model and the key path that reaches the type from an enclosing model.
 */
package io.toro.martini.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;

import java.security.Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.auth.DigestScheme;

public final class Auth
{

    /**
     * Gloop type name that createModel references; the model it builds is named auth, taken from
     * the uncapitalized class name.
     */
    public static final String QUALIFIED_GLOOP_NAME = "io.toro.martini.http.Auth";

    public static final String KEY_AUTH = "auth";
    /**
     * Key of the scheme name; its value also names the property that holds the scheme's details,
     * such as basic or oauth2.
     */
    private static final String KEY_TYPE = "authType";
    private final String type;
    /**
     * Nested settings model for the chosen scheme, shared by every accessor below and parsed
     * afresh on each call.
     */
    private final GloopModel details;

    private Auth(final GloopModel model)
    {
        // The type is read first because it is the key the next line uses to look up the details.
        this.type = (String) Models.getRequiredProperty(KEY_TYPE, model);
        // Passes an empty model named none as the fallback, so authType none, or a scheme with no
        // nested entry, gives a bare model here rather than null; for example, authType basic
        // reads the property basic.
        this.details = Models.getProperty(this.type, model, GloopModelBuilder.New(None.TYPE).build());
    }

    public String getType()
    {
        return type;
    }

    public None none()
    {
        return None.fromModel(this.details);
    }

    /**
     * Each accessor builds a new principal from the same details model and does not compare
     * getType() with its own scheme, so the caller must pick the one that matches the stored type.
     */
    public Basic basic()
    {
        return Basic.fromModel(this.details);
    }

    public Digest digest()
    {
        return Digest.fromModel(this.details);
    }

    public OAuth oauth()
    {
        return OAuth.fromModel(this.details);
    }

    public OAuth2 oauth2()
    {
        return OAuth2.fromModel(this.details);
    }

    public Hawk hawk()
    {
        return Hawk.fromModel(this.details);
    }

    public Aws4 aws4()
    {
        return Aws4.fromModel(this.details);
    }

    /**
     * Path of keys from an enclosing model down to the scheme name: first auth, then authType
     * inside it.
     */
    public static String[] keyToAuthType()
    {
        return new String[] { KEY_AUTH, KEY_TYPE };
    }

    /**
     * Rejects a null model with IllegalArgumentException through Guava's checkArgument; all
     * property lookups happen in the constructor.
     */
    public static Auth fromModel(final GloopModel model)
    {
        Preconditions.checkArgument(model != null, "null model");
        return new Auth(model);
    }

    /**
     * Builds an empty model named auth that references the Auth Gloop type; it carries no authType
     * value yet.
     */
    public static GloopModel createModel()
    {
        final String name = StringUtils.uncapitalize(Auth.class.getSimpleName());
        return GloopModelBuilder.New(name).reference(QUALIFIED_GLOOP_NAME).build();
    }

    /**
     * Principal for requests sent without credentials; it holds no state.
     */
    public static final class None implements Principal
    {

        public static final String TYPE = "none";

        private None()
        {

        }

        /**
         * The model argument is never read, so any value, including null, yields a new None.
         */
        public static None fromModel(final GloopModel model)
        {
            return new None();
        }

        @Override
        public String getName()
        {
            // Fixed name, since there is no user to report.
            return "anonymous";
        }
    }

    public static final class Basic implements Principal
    {
        public static final String TYPE = "basic";

        private final String username;
        private final String password;

        private Basic(final GloopModel model)
        {
            this.username = (String) Models.getRequiredProperty("username", model);
            // Username goes through getRequiredProperty, while the password gets an empty string
            // as its fallback.
            this.password = Models.getProperty("password", model, "");
        }

        public static Basic fromModel(final GloopModel model)
        {
            Preconditions.checkArgument(model != null, "null model");
            return new Basic(model);
        }

        public String getUsername()
        {
            return username;
        }

        public String getPassword()
        {
            return password;
        }

        /**
         * The principal name is the username.
         */
        public String getName()
        {
            return this.username;
        }

    }

    /**
     * Digest settings: realm, username, password, nonce, qop and opaque go through
     * getRequiredProperty, while nonceCount and algorithm are read with no fallback.
     */
    public static final class Digest implements Principal
    {
        public static final String TYPE = "digest";
        private final String realm;
        private final String username;
        private final String password;
        private final String nonce;
        private final Integer nonceCount;
        private final String clientNonce;
        private final String algorithm;
        private final String qop;
        private final String opaque;
        private final String charset;

        private Digest(final GloopModel model)
        {
            this.realm = (String) Models.getRequiredProperty("realm", model);
            this.username = (String) Models.getRequiredProperty("username", model);
            this.password = (String) Models.getRequiredProperty("password", model);
            this.nonce = (String) Models.getRequiredProperty("nonce", model);
            // No fallback is passed, so nonceCount may be null; callers must handle the boxed
            // Integer.
            this.nonceCount = (Integer) Models.getProperty("nonceCount", model);
            // The fallback client nonce comes from HttpClient's DigestScheme.createCnonce; as a
            // Java argument it is generated on every construction, even when the model supplies
            // one.
            this.clientNonce = Models.getProperty("clientNonce", model, DigestScheme.createCnonce());
            this.algorithm = (String) Models.getProperty("algorithm", model);
            this.qop = (String) Models.getRequiredProperty("qop", model);
            this.opaque = (String) Models.getRequiredProperty("opaque", model);
            // Charset falls back to UTF-8.
            this.charset = Models.getProperty("charset", model, "UTF-8");
        }

        public static Digest fromModel(final GloopModel model)
        {
            Preconditions.checkArgument(model != null, "null model");
            return new Digest(model);
        }

        public String getRealm()
        {
            return realm;
        }

        public String getUsername()
        {
            return username;
        }

        public String getPassword()
        {
            return password;
        }

        public String getNonce()
        {
            return nonce;
        }

        public Integer getNonceCount()
        {
            return nonceCount;
        }

        public String getClientNonce()
        {
            return clientNonce;
        }

        public String getAlgorithm()
        {
            return algorithm;
        }

        public String getQop()
        {
            return qop;
        }

        public String getOpaque()
        {
            return opaque;
        }

        public String getCharset()
        {
            return charset;
        }

        public String getName()
        {
            return this.username;
        }
    }

    /**
     * OAuth 1.0 settings, stored under the oauth1 key; the consumer key, consumer secret, token
     * and token secret go through getRequiredProperty.
     */
    public static final class OAuth implements Principal
    {

        public static final String TYPE = "oauth1";

        private final String consumerKey;
        private final String consumerSecret;
        private final String token;
        private final String tokenSecret;
        private final String signatureMethod;
        private final String nonce;
        private final String version;
        private final String realm;
        private final Long timestamp;

        private OAuth(final GloopModel model)
        {
            this.consumerKey = (String) Models.getRequiredProperty("consumerKey", model);
            this.consumerSecret = (String) Models.getRequiredProperty("consumerSecret", model);
            this.token = (String) Models.getRequiredProperty("token", model);
            this.tokenSecret = (String) Models.getRequiredProperty("tokenSecret", model);
            // Fallbacks are the HMAC-SHA1 signature method, a nonce from
            // DigestScheme.createCnonce, version 1.0 and an empty realm.
            this.signatureMethod = Models.getProperty("signatureMethod", model, "HMAC-SHA1");
            // No fallback, so timestamp may be null; when present it must be stored as a Long,
            // because an Integer value would fail this cast.
            this.timestamp = (Long) Models.getProperty("timestamp", model);
            this.nonce = Models.getProperty("nonce", model, DigestScheme.createCnonce());
            this.version = Models.getProperty("version", model, "1.0");
            this.realm = Models.getProperty("realm", model, "");
        }

        public static OAuth fromModel(final GloopModel model)
        {
            Preconditions.checkArgument(model != null, "null model");
            return new OAuth(model);
        }

        public String getConsumerKey()
        {
            return consumerKey;
        }

        public String getConsumerSecret()
        {
            return consumerSecret;
        }

        public String getToken()
        {
            return token;
        }

        public String getTokenSecret()
        {
            return tokenSecret;
        }

        public String getSignatureMethod()
        {
            return signatureMethod;
        }

        public String getNonce()
        {
            return nonce;
        }

        public String getVersion()
        {
            return version;
        }

        public String getRealm()
        {
            return realm;
        }

        public Long getTimestamp()
        {
            return this.timestamp;
        }

        @Override
        public String getName()
        {
            return this.consumerKey;
        }
    }

    /**
     * OAuth 2 settings holding only the access token, which goes through getRequiredProperty.
     */
    public static final class OAuth2 implements Principal
    {

        public static final String TYPE = "oauth2";

        private final String accessToken;

        private OAuth2(final GloopModel model)
        {
            this.accessToken = (String) Models.getRequiredProperty("accessToken", model);
        }

        public static OAuth2 fromModel(final GloopModel model)
        {
            Preconditions.checkArgument(model != null, "null model");
            return new OAuth2(model);
        }

        public String getAccessToken()
        {
            return accessToken;
        }

        @Override
        public String getName()
        {
            return this.accessToken;
        }
    }

    /**
     * Hawk settings: authId, authKey and algorithm go through getRequiredProperty; user, nonce,
     * ext, app, dlg and timestamp have no fallback and may be null.
     */
    public static final class Hawk implements Principal
    {

        public static final String TYPE = "hawk";

        private final String authId;
        private final String authKey;
        private final String algorithm;
        private final String user;
        private final String nonce;
        private final String ext;
        private final String app;
        private final String dlg;
        private final Long timestamp;

        private Hawk(final GloopModel model)
        {
            this.authId = (String) Models.getRequiredProperty("authId", model);
            this.authKey = (String) Models.getRequiredProperty("authKey", model);
            this.algorithm = (String) Models.getRequiredProperty("algorithm", model);
            this.user = (String) Models.getProperty("user", model);
            this.nonce = (String) Models.getProperty("nonce", model);
            this.ext = (String) Models.getProperty("ext", model);
            this.app = (String) Models.getProperty("app", model);
            this.dlg = (String) Models.getProperty("dlg", model);
            // When present, the value must be stored as a Long, because a value of another type
            // fails this cast.
            this.timestamp = (Long) Models.getProperty("timestamp", model);
        }

        public static Hawk fromModel(final GloopModel model)
        {
            Preconditions.checkArgument(model != null, "null model");
            return new Hawk(model);
        }

        public String getAuthId()
        {
            return authId;
        }

        public String getAuthKey()
        {
            return authKey;
        }

        public String getAlgorithm()
        {
            return algorithm;
        }

        public String getUser()
        {
            return user;
        }

        public String getNonce()
        {
            return nonce;
        }

        public String getExt()
        {
            return ext;
        }

        public String getApp()
        {
            return app;
        }

        public String getDlg()
        {
            return dlg;
        }

        public Long getTimestamp()
        {
            return timestamp;
        }

        @Override
        public String getName()
        {
            return this.authId;
        }
    }

    /**
     * AWS settings; all four values go through getRequiredProperty.
     */
    public static final class Aws4 implements Principal
    {

        public static final String TYPE = "aws4";

        private final String accessKey;

        private final String secretKey;

        private final String awsRegion;

        private final String serviceName;

        private Aws4(final GloopModel model)
        {
            this.accessKey = (String) Models.getRequiredProperty("accessKey", model);
            this.secretKey = (String) Models.getRequiredProperty("secretKey", model);
            // Read from the key awsRegion but exposed as getRegion.
            this.awsRegion = (String) Models.getRequiredProperty("awsRegion", model);
            this.serviceName = (String) Models.getRequiredProperty("serviceName", model);
        }

        public static Aws4 fromModel(final GloopModel model)
        {
            Preconditions.checkArgument(model != null, "null model");
            return new Aws4(model);
        }

        public String getAccessKey()
        {
            return accessKey;
        }

        public String getSecretKey()
        {
            return secretKey;
        }

        public String getRegion()
        {
            return awsRegion;
        }

        public String getServiceName()
        {
            return serviceName;
        }

        @Override
        public String getName()
        {
            // The access key is the principal name.
            return this.accessKey;
        }
    }

}
