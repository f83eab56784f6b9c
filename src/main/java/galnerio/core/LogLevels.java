/*
 * Reads a call's "logLevel" argument: level 1 or more enables logging, and 2 or more also enables
 * verbose output.
 */
package galnerio.core;

import io.flutter.plugin.common.MethodCall;

public class LogLevels {
    static Integer getLogLevel(MethodCall call) {
        return call.argument("logLevel");
    }

    static boolean isLogEnabled(int logLevel) {
        return logLevel >= 1;
    }

    static boolean isVerboseEnabled(int logLevel) {
        return logLevel >= 2;
    }
}
