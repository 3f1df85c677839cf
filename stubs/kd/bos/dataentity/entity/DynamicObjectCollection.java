// Stand-in for the kd.bos platform: an entry collection of a bill object.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entity;

    DynamicObjectCollection(String entity) {
        this.entity = entity;
    }

    public DynamicObject addNew() {
        DynamicObject obj = new DynamicObject(entity);
        add(obj);
        return obj;
    }
}
