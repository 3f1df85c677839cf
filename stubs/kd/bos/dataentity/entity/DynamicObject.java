// Stand-in for the kd.bos platform: a bill object. Its table comes from the entity.properties resource,
// its properties are that table's columns less the leading "f".
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DynamicObject {
    private static final Properties ENTITIES = new Properties();
    private final String entity;
    private final String table;
    private final List<String> columns;
    private final Map<String, Object> values = new LinkedHashMap<>();

    static {
        try (InputStream in = DynamicObject.class.getResourceAsStream("/entity.properties")) {
            ENTITIES.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public DynamicObject(String entity) {
        this.entity = entity;
        table = ENTITIES.getProperty(entity);
        try (DataSet ds = DB.queryDataSet("DynamicObject", new DBRoute("cal"), "select * from " + table + " where 1 = 0", null)) {
            columns = Arrays.asList(ds.getRowMeta().getFieldNames());
        }
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name);
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, key -> new DynamicObjectCollection(entity + "." + key));
    }

    /**
     * Here a property counts only if the table has a column of that name with a leading "f"; the
     * platform checks the entity's own property metadata instead.
     */
    public boolean containsProperty(String name) {
        return columns.contains("f" + name);
    }

    public String getTable() {
        return table;
    }

    // The table's columns, the object's own key first.
    public List<String> getColumns() {
        return columns;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
