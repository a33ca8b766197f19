package io.toro.gloop.object.property;

/**
 * Stand-in for the object-model library: a named GloopObject holding any Java value.
 */
public class GloopObjectObject extends GloopObject {

    private Object value;

    public GloopObjectObject(String name, Object value) {
        super(name);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    Object toPlain() {
        return value;
    }
}
