package io.toro.martini.gloop.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.martini.tracker.TrackMethod;

import org.junit.jupiter.api.Test;

class ModelTest {

    @Test
    void trackableIsReadBackWithItsScopeOrTheDefaults() {
        Trackable built = Trackable.fromModel(Trackable.builder().internalId("id-1").senderId("s").trackScope(TrackMethod.ALL).buildModel());
        assertEquals(TrackMethod.ALL, built.getTrackMethod());
        assertEquals("id-1", built.getInternalId());
        assertEquals("s", built.getSenderId());
        assertFalse(built.ignore());

        Trackable empty = Trackable.fromModel(Trackable.builder().buildModel());
        assertEquals("HTTP", empty.getDocumentTypeId());
        assertEquals("Error", empty.getErrorState());
        assertEquals(TrackMethod.NONE, empty.getTrackMethod());
        assertNull(empty.getInternalId());
        assertTrue(empty.ignore());
    }
}
