/*
 * Routes an operation's success and error calls to the ResultSink its subclass supplies, so each
 * subclass decides where replies go.
 */
package galnerio.operation;

public abstract class ResultForwarder extends Operation {
    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        getResultSink().error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void success(final Object results) {
        getResultSink().success(results);
    }

    protected abstract ResultSink getResultSink();
}
