/*
 * Holds the tracking settings for a call: an internal id, document type, sender and receiver ids,
 * three state labels and a TrackMethod scope. fromModel reads them from a Gloop model and fills in
 * defaults for document type, error state and scope. Builder can produce either a Trackable
 * directly or a model with the same keys, and toBuilder copies every field into a new Builder so a
 * variant can be made. ignore reports whether the scope is NONE.
 */
package io.toro.martini.gloop.http;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.martini.tracker.TrackMethod;

import org.apache.commons.lang3.StringUtils;

public final class Trackable
{
    public static final String QUALIFIED_GLOOP_NAME = "io.toro.martini.tracker.Trackable";

    public static final String KEY_TRACKABLE = "trackable";

    // keys only
    private static final String KEY_INTERNAL_ID = "internalId";
    private static final String KEY_DOCUMENT_TYPE_ID = "documentTypeId";
    private static final String KEY_SENDER_ID = "senderId";
    private static final String KEY_RECEIVER_ID = "receiverId";
    private static final String KEY_START_STATE = "startState";
    private static final String KEY_SUCCESS_STATE = "successState";
    private static final String KEY_ERROR_STATE = "errorState";
    private static final String KEY_TRACKING_SCOPE = "trackingScope";

    private final String internalId;
    private final String documentTypeId;
    private final String senderId;
    private final String receiverId;
    private final String startState;
    private final String successState;
    private final String errorState;
    /**
     * The only field ignore() consults.
     */
    private final TrackMethod trackingScope;

    private Trackable(String internalId,
                      String documentType,
                      String senderId,
                      String receiverId,
                      String startState,
                      String successState,
                      String errorState,
                      TrackMethod scope)
    {
        this.internalId = internalId;
        this.documentTypeId = documentType;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.startState = startState;
        this.successState = successState;
        this.errorState = errorState;
        this.trackingScope = scope;
    }

    private Trackable(GloopModel model)
    {
        internalId = (String) Models.getProperty(KEY_INTERNAL_ID, model); // optional
        documentTypeId = Models.getProperty(KEY_DOCUMENT_TYPE_ID, model, "HTTP"); // default
        senderId = (String) Models.getProperty(KEY_SENDER_ID, model); // optional
        receiverId = (String) Models.getProperty(KEY_RECEIVER_ID, model); // optional
        startState = (String) Models.getProperty(KEY_START_STATE, model); // optional
        successState = (String) Models.getProperty(KEY_SUCCESS_STATE, model); // optional
        errorState = Models.getProperty(KEY_ERROR_STATE, model, "Error"); // default
        // A missing scope becomes "NONE", so ignore() is true. A stored name that matches no
        // TrackMethod constant makes valueOf throw IllegalArgumentException.
        trackingScope = TrackMethod.valueOf(Models.getProperty(KEY_TRACKING_SCOPE, model, "NONE")); // default
    }

    public static Trackable fromModel(GloopModel model)
    {
        return new Trackable(model);
    }

    /**
     * Trackable built from an empty model, so every property takes its default.
     */
    public static Trackable nullModel()
    {
        return Trackable.fromModel(
            GloopModelBuilder.New(KEY_TRACKABLE).build());
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Copies all eight fields, so after changing one setter the builder reproduces everything else
     * unchanged.
     */
    public Builder toBuilder()
    {
        return builder()
            .internalId(internalId)
            .documentType(documentTypeId)
            .senderId(senderId)
            .receiverId(receiverId)
            .startState(startState)
            .successState(successState)
            .errorState(errorState)
            .trackScope(trackingScope);
    }

    public String getInternalId()
    {
        return internalId;
    }

    public String getDocumentTypeId()
    {
        return documentTypeId;
    }

    public String getSenderId()
    {
        return senderId;
    }

    public String getReceiverId()
    {
        return receiverId;
    }

    public String getStartState()
    {
        return startState;
    }

    public String getSuccessState()
    {
        return successState;
    }

    public String getErrorState()
    {
        return errorState;
    }

    public TrackMethod getTrackMethod()
    {
        return trackingScope;
    }

    /**
     * NONE is the receiver of equals, so a null scope returns false instead of throwing.
     */
    public boolean ignore()
    {
        return TrackMethod.NONE.equals(trackingScope);
    }

    public static GloopModel createModel()
    {
        return Builder.createModel();
    }

    // -------------------------------------------------------------------------
    // GloopKeys
    // -------------------------------------------------------------------------

    public static String[] keyToTrackableInternalId()
    {
        // Returns a fresh two-segment path, e.g. {"trackable", "internalId"}.
        return new String[]{KEY_TRACKABLE, KEY_INTERNAL_ID};
    }

    public static String[] keyToTrackableDocumentTypeId()
    {
        return new String[]{KEY_TRACKABLE, KEY_DOCUMENT_TYPE_ID};
    }

    // -------------------------------------------------------------------------
    // Builder
    // -------------------------------------------------------------------------

    public static class Builder
    {
        private String internalId;
        private String documentType;
        private String senderId;
        private String receiverId;
        private String startState;
        private String successState;
        private String errorState;
        private TrackMethod trackingScope;

        public Builder internalId(String internalId)
        {
            this.internalId = internalId;
            return this;
        }

        public Builder documentType(String documentType)
        {
            this.documentType = documentType;
            return this;
        }

        public Builder senderId(String senderId)
        {
            this.senderId = senderId;
            return this;
        }

        public Builder receiverId(String receiverId)
        {
            this.receiverId = receiverId;
            return this;
        }

        public Builder startState(String startState)
        {
            this.startState = startState;
            return this;
        }

        public Builder successState(String successState)
        {
            this.successState = successState;
            return this;
        }

        public Builder errorState(String errorState)
        {
            this.errorState = errorState;
            return this;
        }

        public Builder trackScope(TrackMethod scope)
        {
            this.trackingScope = scope;
            return this;
        }

        /**
         * Every key is written even when its field is null, so the model always carries all eight
         * properties.
         */
        public GloopModel buildModel()
        {
            final GloopModel model = createModel();
            model.setProperty(KEY_INTERNAL_ID, internalId);
            model.setProperty(KEY_DOCUMENT_TYPE_ID, documentType);
            model.setProperty(KEY_SENDER_ID, senderId);
            model.setProperty(KEY_RECEIVER_ID, receiverId);
            model.setProperty(KEY_START_STATE, startState);
            model.setProperty(KEY_SUCCESS_STATE, successState);
            model.setProperty(KEY_ERROR_STATE, errorState);
            // The scope is stored by its name, the String that fromModel reads back.
            model.setProperty(KEY_TRACKING_SCOPE, trackingScope != null ? trackingScope.name() : null);

            return model;
        }

        /**
         * This path applies none of the defaults that fromModel uses. With no setters called,
         * documentTypeId, errorState and the scope stay null, and ignore() returns false because
         * NONE.equals(null) is false.
         */
        public Trackable build()
        {
            return new Trackable(
                this.internalId,
                this.documentType,
                this.senderId,
                this.receiverId,
                this.startState,
                this.successState,
                this.errorState,
                this.trackingScope
            );
        }

        private static GloopModel createModel()
        {
            // Gives the model name "trackable", matching KEY_TRACKABLE; the outer createModel
            // reaches this private method because the classes are nested.
            final String name = StringUtils.uncapitalize(Trackable.class.getSimpleName());
            return GloopModelBuilder.New(name).reference(QUALIFIED_GLOOP_NAME).build();
        }
    }
}
