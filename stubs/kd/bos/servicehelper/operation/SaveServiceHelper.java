// Stand-in for the kd.bos platform: saves bill objects, head first, then each entry and its sub-entries
// with a new key of their own and the key of the object above them.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DBServiceHelper;

public class SaveServiceHelper {
    /**
     * Each call inserts new rows for the head and every entry, and never updates a stored object
     * as the platform's save does.
     */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            insert(obj);
        }
        return dataEntities;
    }

    private static void insert(DynamicObject obj) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : obj.getColumns()) {
            Object value = obj.get(column.substring(1));
            if (value != null && !(value instanceof DynamicObjectCollection)) {
                columns.add(column);
                values.add(value);
            }
        }
        DB.executeBatch(new DBRoute("cal"), "insert into " + obj.getTable() + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", Collections.singletonList(values.toArray()));
        String key = obj.getColumns().get(0).substring(1);
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject child : (DynamicObjectCollection) value) {
                    child.set(child.getColumns().get(0).substring(1), DBServiceHelper.genLongIds(child.getTable(), 1)[0]);
                    child.set(key, obj.get(key));
                    insert(child);
                }
            }
        }
    }
}
