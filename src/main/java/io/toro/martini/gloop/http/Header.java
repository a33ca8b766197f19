/*
 * Holds one header's name and value and converts them to and from a Gloop model. The model is
 * named "header", references QUALIFIED_GLOOP_NAME and has the properties name and value.
 */
package io.toro.martini.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable HTTP header name and value, read from or written to a Gloop model.
 */
public final class Header
{

    /**
     * The type reference carried by every model that createModel builds.
     */
    static final String QUALIFIED_GLOOP_NAME = "io.toro.martini.http.Header";

    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private final String name;
    private final String value;

    private Header(final String name, final String value)
    {
        this.name = name;
        this.value = value;
    }

    public static Header create(final String name, final String value)
    {
        return new Header(name, value);
    }

    /**
     * Only a null model is refused. Absent properties give null fields, and a value that is not a
     * String throws ClassCastException.
     */
    public static Header fromModel(final GloopModel model)
    {
        Preconditions.checkArgument(model != null, "null GloopModel");
        return new Header((String) Models.getProperty(KEY_NAME, model), (String) Models.getProperty(KEY_VALUE, model));
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Builds a new model on each call, so later changes to it do not reach this Header.
     */
    public GloopModel toModel()
    {
        return createModel(name, value);
    }

    public static GloopModel createModel()
    {
        // The uncapitalized simple class name, "header", becomes the model's name.
        final String name = StringUtils.uncapitalize(Header.class.getSimpleName());
        return GloopModelBuilder.New(name).reference(QUALIFIED_GLOOP_NAME).build();
    }

    public static GloopModel createModel(final String name, final String value)
    {
        final GloopModel model = createModel();
        model.setProperty(KEY_NAME, name);
        model.setProperty(KEY_VALUE, value);
        return model;
    }
}
