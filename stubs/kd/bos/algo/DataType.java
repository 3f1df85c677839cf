// Stand-in for the kd.bos platform: field data types.
package kd.bos.algo;

public enum DataType {
    LongType, StringType, BigDecimalType, DateType
}
