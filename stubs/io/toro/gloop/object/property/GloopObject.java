package io.toro.gloop.object.property;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the object-model library: a named value that serialises to and from JSON, XML and
 * YAML through Jackson. A model becomes an object of its properties in order, an array model a
 * list, and any other object its value.
 */
public abstract class GloopObject {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final XmlMapper XML = new XmlMapper();
    private static final YAMLMapper YAML = new YAMLMapper();

    private String name;

    protected GloopObject(String name) {
        this.name = name;
    }

    public String getAlias() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract Object getValue();

    public abstract void setValue(Object value);

    /**
     * The plain Java form (maps, lists and values) that Jackson writes.
     */
    abstract Object toPlain();

    public String asJson(boolean pretty, boolean withName) {
        Object content = withName ? Collections.singletonMap(name, toPlain()) : toPlain();
        return write(pretty ? JSON.writerWithDefaultPrettyPrinter() : JSON.writer(), content);
    }

    public String asXml(boolean pretty) {
        ObjectWriter writer = XML.writer().withRootName(name);
        return write(pretty ? writer.withDefaultPrettyPrinter() : writer, toPlain());
    }

    public void asXml(Writer writer) throws IOException {
        writer.write(asXml(true));
    }

    public String asYaml() {
        return write(YAML.writer(), toPlain());
    }

    public void asYaml(Writer writer) throws IOException {
        writer.write(asYaml());
    }

    public static GloopObject fromJson(String name, InputStream in) throws IOException {
        return fromPlain(name, JSON.readValue(in, Object.class));
    }

    public static GloopObject fromXml(String name, InputStream in) throws IOException {
        return fromPlain(name, XML.readValue(in, Object.class));
    }

    public static GloopObject fromYaml(String name, InputStream in) throws IOException {
        return fromPlain(name, YAML.readValue(in, Object.class));
    }

    private static String write(ObjectWriter writer, Object content) {
        try {
            return writer.writeValueAsString(content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Objects become models, non-empty lists of objects array models, everything else a
     * GloopObjectObject.
     */
    private static GloopObject fromPlain(String name, Object value) {
        if (value instanceof Map) {
            GloopModel model = new GloopModel(name, null);
            ((Map<?, ?>) value).forEach((key, child) -> model.addChild(fromPlain(String.valueOf(key), child)));
            return model;
        }
        if (value instanceof List && !((List<?>) value).isEmpty()
                && ((List<?>) value).stream().allMatch(Map.class::isInstance)) {
            GloopModel array = new GloopModel(name, null);
            array.setArray(true);
            array.setValue(((List<?>) value).stream().map(child -> fromPlain(name, child)).collect(Collectors.toList()));
            return array;
        }
        return new GloopObjectObject(name, value);
    }
}
