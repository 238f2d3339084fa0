// Stand-in for the host platform's logger: messages with {} placeholders; a trailing Throwable is logged with its trace.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(Throwable t);

    void error(String message, Object... args);

    void error(Throwable t);
}
