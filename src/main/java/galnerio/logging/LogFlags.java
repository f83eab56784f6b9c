/*
 * Process-wide mutable switches for SQL, verbose and debug logging, all off initially.
 */
package galnerio.logging;

public class LogFlags {
    public static boolean sqlLogEnabled = false;
    public static boolean verboseLogEnabled = false;
    public static boolean debugLogEnabled = false;
}
