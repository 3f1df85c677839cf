// Stand-in for the kd.bos platform: receives the rows a group-reduce function emits (the project's functions emit none).
package kd.bos.algox;

public interface Collector {
}
