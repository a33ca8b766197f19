package io.toro.martini.gloop.http;

import java.util.Arrays;
import java.util.List;

import org.springframework.http.MediaType;

/**
 * The formats a GloopObject is written in and read from, each with the media types that name it.
 */
public enum GloopMediaType
{
    /**
     * Declaration order matters: callers scanning values() take the first match, so JSON is tried
     * before XML and YAML.
     */
    JSON("application/json", "application/*+json"),
    XML("application/xml", "text/xml", "application/*+xml"),
    YAML("application/x-yaml", "application/yaml", "text/yaml");

    private final List<MediaType> mediaTypes;

    GloopMediaType(final String... mediaTypes)
    {
        this.mediaTypes = MediaType.parseMediaTypes(Arrays.asList(mediaTypes));
    }

    /**
     * True when one of the given types is compatible with one of this format's types.
     */
    public boolean supports(final List<MediaType> types)
    {
        return types.stream().anyMatch(type -> mediaTypes.stream().anyMatch(type::isCompatibleWith));
    }
}
