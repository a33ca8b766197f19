/*
 * Checks that the Trackable, Response, Cookie and Config wrappers survive a round trip: each is
 * built, turned into a GloopModel with buildModel, and read back with fromModel. It also pins down
 * the defaults each wrapper fills in when a property is left unset. Trackable scope names and
 * Cookie names are validated when the model is read, not when it is built.
 */
package io.toro.martini.gloop.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;
import io.toro.martini.tracker.TrackMethod;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModelTest {

    @Test
    void trackableIsReadBackWithItsScopeOrTheDefaults() {
        // The tracking scope ALL is stored in the model and read back as the same TrackMethod.
        // toBuilder then carries the scope and the sender id into a new Trackable.
        Trackable built = Trackable.fromModel(Trackable.builder().internalId("id-1").senderId("s").trackScope(TrackMethod.ALL).buildModel());
        assertEquals(TrackMethod.ALL, built.getTrackMethod());
        assertEquals("id-1", built.getInternalId());
        assertEquals("s", built.getSenderId());
        assertFalse(built.ignore());
        assertEquals(TrackMethod.ALL, built.toBuilder().build().getTrackMethod());
        assertEquals("s", built.toBuilder().build().getSenderId());

        // A Trackable built with nothing set reads back as document type "HTTP", error state
        // "Error" and scope NONE, with a null internal id. The NONE scope is also the case in
        // which ignore() returns true.
        Trackable empty = Trackable.fromModel(Trackable.builder().buildModel());
        assertEquals("HTTP", empty.getDocumentTypeId());
        assertEquals("Error", empty.getErrorState());
        assertEquals(TrackMethod.NONE, empty.getTrackMethod());
        assertNull(empty.getInternalId());
        assertTrue(empty.ignore());
    }

    @Test
    void trackableRefusesAnUnknownScope() {
        GloopModel model = Trackable.createModel();
        // The scope is stored as its name, and a name that matches no TrackMethod makes fromModel
        // throw IllegalArgumentException.
        model.setProperty("trackingScope", "EVERYTHING");
        assertThrows(IllegalArgumentException.class, () -> Trackable.fromModel(model));
    }

    @Test
    void responseIsReadBackWithRepeatedHeadersCookiesAndBody() {
        GloopModel body = GloopModelBuilder.New("item").property(new GloopObjectObject("name", "pen")).build();
        // Adding the Via header twice keeps both entries, in the order they were added, rather
        // than replacing the first.
        Response response = Response.fromModel(Response.builder(201).header("Via", "a").header("Via", "b")
                .cookies(Collections.singletonList(Cookie.createModel("sid", "1"))).body(body).buildModel());

        assertEquals(201, response.getCode());
        assertEquals("Via=a Via=b", response.getHeaders().stream().map(h -> h.getName() + "=" + h.getValue()).collect(Collectors.joining(" ")));
        assertEquals("sid", response.getCookies().get(0).getName());
        // assertSame shows the model body is handed back as the same instance, not a copy.
        assertSame(body, response.getBody());

        // A non-model body comes back as a GloopObject holding "hi". A response with no cookies
        // gives an empty list, not null, and a response with no body gives null.
        Response plain = Response.fromModel(Response.builder(200).body(new GloopObjectObject("text", "hi")).buildModel());
        assertEquals("hi", ((GloopObject) plain.getBody()).getValue());
        assertTrue(plain.getCookies().isEmpty());
        assertNull(Response.fromModel(Response.builder(204).buildModel()).getBody());
    }

    @Test
    void cookieIsReadBackAndPrinted() {
        Date expiry = new Date(0);
        Cookie cookie = Cookie.fromModel(Cookie.builder("sid", "42").expiryDate(expiry).persistent(true).path("/app").secure(true).buildModel());
        // toBuilder copies every field, so changing the path leaves the expiry date as it was.
        Cookie copy = cookie.toBuilder().path("/other").build();

        assertEquals("sid=42 /app true true", cookie.getName() + "=" + cookie.getValue() + " " + cookie.getPath() + " "
                + cookie.isPersistent() + " " + cookie.isSecure());
        assertEquals(expiry, copy.getExpiryDate());
        assertEquals("/other", copy.getPath());
        // The one-argument Cookie.builder uses the name as the value as well.
        assertEquals("named", Cookie.builder("named").build().getValue());
        String n = System.lineSeparator();
        // Each cookie is printed as a block whose fields are tab-indented and separated by "\n",
        // with the platform line separator after each block. Strings are quoted, so nulls print as
        // 'null', while booleans are left unquoted.
        assertEquals("cookie {\n\tname 'sid'\n\tvalue '42'\n\texpiryDate '" + expiry + "'\n\tpersistent true\n\tpath '/app'\n\tsecure true\n}" + n
                + "cookie {\n\tname 'a'\n\tvalue 'null'\n\texpiryDate 'null'\n\tpersistent false\n\tpath 'null'\n\tsecure false\n}" + n,
                Cookie.asExpression(Arrays.asList(cookie, Cookie.builder("a", null).build())));
        assertEquals("", Cookie.asExpression(Collections.emptyList()));
        // A cookie model created with no name or value cannot be read back: fromModel throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> Cookie.fromModel(Cookie.createModel()));
    }

    @Test
    void configIsReadBackOrTakesItsDefaults() {
        Config config = Config.fromModel(Config.builder().followRedirect(true).maxRedirects(3).connectTimeout(10)
                .socketTimeout(20).forceSetContentLength(true).buildModel());
        assertEquals("true 3 10 20 true", config.isFollowRedirect() + " " + config.getMaxRedirects() + " "
                + config.getConnectTimeout() + " " + config.getSocketTimeout() + " " + config.isForceSetContentLength());

        // With nothing set, redirects are off, at most 50 redirects are allowed, both timeouts are
        // -1, and the content length is not forced.
        Config empty = Config.empty();
        assertEquals("false 50 -1 -1 false", empty.isFollowRedirect() + " " + empty.getMaxRedirects() + " "
                + empty.getConnectTimeout() + " " + empty.getSocketTimeout() + " " + empty.isForceSetContentLength());
    }
}
