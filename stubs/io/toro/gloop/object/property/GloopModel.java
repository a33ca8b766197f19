package io.toro.gloop.object.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the object-model library: a GloopObject holding properties in order by name, or,
 * when it is an array model, a list of elements.
 */
public class GloopModel extends GloopObject {

    private final String reference;
    private final Map<String, GloopObject> properties = new LinkedHashMap<>();
    private boolean array;
    private List<?> elements = new ArrayList<>();
    private boolean allowExtraProperties = true;

    public GloopModel(String name, String reference) {
        super(name);
        this.reference = reference;
    }

    public String getReference() {
        return reference;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public void setAllowExtraProperties(boolean allowExtraProperties) {
        this.allowExtraProperties = allowExtraProperties;
    }

    /**
     * An array model's list; any other model is its own value.
     */
    @Override
    public Object getValue() {
        return array ? elements : this;
    }

    @Override
    public void setValue(Object value) {
        this.elements = (List<?>) value;
    }

    /**
     * A GloopObject is stored as that child under the key, a list of models (empty included) as an
     * array model holding them, and any other value as a GloopObjectObject.
     */
    public void setProperty(String key, Object value) {
        GloopObject property;
        if (value instanceof GloopObject) {
            property = (GloopObject) value;
        } else if (value instanceof List && ((List<?>) value).stream().allMatch(GloopModel.class::isInstance)) {
            GloopModel arrayModel = new GloopModel(key, null);
            arrayModel.setArray(true);
            arrayModel.setValue(value);
            property = arrayModel;
        } else {
            property = new GloopObjectObject(key, value);
        }
        put(key, property);
    }

    public void addChild(GloopObject child) {
        put(child.getAlias(), child);
    }

    private void put(String key, GloopObject property) {
        if (!allowExtraProperties && !properties.containsKey(key)) {
            throw new IllegalArgumentException("Model '" + getAlias() + "' has no property '" + key + "'");
        }
        properties.put(key, property);
    }

    public GloopObject getChild(String name) {
        return properties.get(name);
    }

    public void remove(String name) {
        properties.remove(name);
    }

    public List<GloopObject> getGloopProperties() {
        return new ArrayList<>(properties.values());
    }

    @Override
    Object toPlain() {
        if (array) {
            return elements.stream()
                    .map(element -> element instanceof GloopObject ? ((GloopObject) element).toPlain() : element)
                    .collect(Collectors.toList());
        }
        Map<String, Object> plain = new LinkedHashMap<>();
        properties.forEach((key, property) -> plain.put(key, property.toPlain()));
        return plain;
    }
}
