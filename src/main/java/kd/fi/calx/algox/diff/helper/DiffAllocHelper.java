/*
 * Thin static wrapper that hands messages to the given logger.
 */
package kd.fi.calx.algox.diff.helper;

import kd.bos.logging.Log;

public class DiffAllocHelper {

    /**
     * 按info级别输出日志，{}依次以参数填充
     */
    public static void writeLog(Log logger, String message, Object... args) {
        logger.info(message, args);
    }
}
