/*
 * Wraps a Gloop model that describes an uploaded file, reading its filename, content type and
 * stream once, at construction. isAssignableFrom lets a caller tell such a model apart from other
 * values before calling fromModel.
 */
package io.toro.martini.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.property.GloopModel;

import java.io.InputStream;

/**
 * An uploaded file held in a Gloop model that references QUALIFIED_GLOOP_NAME.
 */
public final class MultipartFile
{

    static final String QUALIFIED_GLOOP_NAME = "io.toro.martini.http.MultipartFile";

    private static final String KEY_ORIGINAL_FILENAME = "originalFilename";
    private static final String KEY_CONTENT_TYPE = "contentType";
    private static final String KEY_INPUT_STREAM = "inputStream";
    private final String originalFilename;
    private final String contentType;
    private final InputStream inputStream;

    /**
     * Absent properties leave the fields null, and a property of another type throws
     * ClassCastException here.
     */
    private MultipartFile(final GloopModel model)
    {
        this.originalFilename = (String) Models.getProperty(KEY_ORIGINAL_FILENAME, model);
        this.contentType = (String) Models.getProperty(KEY_CONTENT_TYPE, model);
        this.inputStream = (InputStream) Models.getProperty(KEY_INPUT_STREAM, model);
    }

    /**
     * True for a Gloop model that references the MultipartFile type.
     */
    public static boolean isAssignableFrom(final Object object)
    {
        // Returns false for null, for anything that is not a GloopModel, and for models with any
        // other reference.
        return object instanceof GloopModel && QUALIFIED_GLOOP_NAME.equals(((GloopModel) object).getReference());
    }

    public static MultipartFile fromModel(final GloopModel model)
    {
        Preconditions.checkArgument(model != null, "null GloopModel");
        return new MultipartFile(model);
    }

    public String getOriginalFilename()
    {
        return originalFilename;
    }

    public String getContentType()
    {
        return contentType;
    }

    public InputStream getInputStream()
    {
        // Every call returns the same stream object, so whatever one caller reads is gone for the
        // next.
        return inputStream;
    }
}
