// Stand-in for the kd.bos platform: logger, handing on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String format, Object... args) {
        for (Object arg : args) {
            format = format.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        logger.info(format);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }
}
