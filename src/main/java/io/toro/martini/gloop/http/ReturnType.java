/*
 * Lists the forms a response body can be returned in, and maps a type name onto one of them.
 */
package io.toro.martini.gloop.http;

import com.google.common.base.Strings;

import java.util.Optional;

public enum ReturnType
{
    INPUT_STREAM,
    STRING,
    BYTE_ARRAY,
    JSON_GLOOP_OBJECT,
    XML_GLOOP_OBJECT,
    GLOOP_OBJECT;

    public static Optional<ReturnType> fromString(String s)
    {
        if (Strings.isNullOrEmpty(s)) {
            return Optional.empty();
        }

        // Matching is exact and case-sensitive, and only four names are recognised. "string" or
        // "Json" give empty, as do null and "". JSON_GLOOP_OBJECT and XML_GLOOP_OBJECT have no
        // name here.
        switch (s) {
            case "InputStream":
                return Optional.of(INPUT_STREAM);
            case "byte[]":
                return Optional.of(BYTE_ARRAY);
            case "String":
                return Optional.of(STRING);
            case "GloopObject":
                return Optional.of(GLOOP_OBJECT);
            default:
                return Optional.empty();
        }
    }
}
