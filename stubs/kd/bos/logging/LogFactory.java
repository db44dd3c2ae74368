// Stand-in for the host platform's log factory (not the platform's code): writes through SLF4J.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return logger::info;
    }
}
