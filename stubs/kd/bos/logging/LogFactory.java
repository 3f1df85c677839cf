// Stand-in for the kd.bos platform: logger factory.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
