// Stand-in for the host platform's log (not the platform's code).
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);
}
