package io.toro.martini.gloop.http;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

/**
 * Reads properties of Gloop models for the model classes of this package.
 */
final class Models
{
    /**
     * A key with this suffix asks for the GloopObject of the property itself, not its value.
     */
    private static final String GLOOP_SUFFIX = "$Gloop";

    private Models()
    {
    }

    /**
     * The property's value, or null when it is absent; a model property is returned as the model
     * itself.
     */
    static Object getProperty(final String key, final GloopModel model)
    {
        // "body$Gloop" reads child "body" and returns its GloopObject. An absent child or a null
        // value gives null.
        if (key.endsWith(GLOOP_SUFFIX))
        {
            final GloopObject property = model.getChild(key.substring(0, key.length() - GLOOP_SUFFIX.length()));
            return property == null || property.getValue() == null ? null : property;
        }
        final GloopObject property = model.getChild(key);
        // A model child is returned even when its value is null.
        if (property instanceof GloopModel)
        {
            return property;
        }
        return getValue(property);
    }

    static <T> T getProperty(final String key, final GloopModel model, final T defaultValue)
    {
        // The cast is unchecked, so a wrong type fails later where the caller uses the value.
        @SuppressWarnings("unchecked")
        final T value = (T) getProperty(key, model);
        // The default also replaces a property that is present with a null value.
        return value != null ? value : defaultValue;
    }

    static Object getRequiredProperty(final String key, final GloopModel model)
    {
        final Object value = getProperty(key, model);
        if (value == null)
        {
            throw new IllegalArgumentException("Required property '" + key + "' is missing");
        }
        return value;
    }

    static <T> T getValue(final GloopObject object)
    {
        return getValue(object, null);
    }

    @SuppressWarnings("unchecked")
    static <T> T getValue(final GloopObject object, final T defaultValue)
    {
        // A null object and a null value both give the default.
        if (object == null || object.getValue() == null)
        {
            return defaultValue;
        }
        return (T) object.getValue();
    }
}
