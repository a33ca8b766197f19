package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the object-model library: builds a GloopModel with a name, a reference and
 * properties added in order.
 */
public final class GloopModelBuilder {

    private final String name;
    private String reference;
    private final List<GloopObject> properties = new ArrayList<>();

    private GloopModelBuilder(String name) {
        this.name = name;
    }

    public static GloopModelBuilder New(String name) {
        return new GloopModelBuilder(name);
    }

    public GloopModelBuilder reference(String qualifiedName) {
        this.reference = qualifiedName;
        return this;
    }

    public GloopModelBuilder property(GloopObject property) {
        properties.add(property);
        return this;
    }

    public GloopModel build() {
        GloopModel model = new GloopModel(name, reference);
        properties.forEach(model::addChild);
        return model;
    }
}
