/*
 * Receives an operation's outcome: either an error triple or a success value.
 */
package galnerio.operation;

public interface ResultSink {
    void error(String errorCode, String errorMessage, Object errorDetails);

    void success(final Object result);
}
