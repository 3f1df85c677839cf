// Stand-in for the kd.bos platform: sharding filter types.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range, ge, le
}
