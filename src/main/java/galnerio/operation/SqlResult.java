/*
 * Carries a prebuilt SqlCommand and an optional transaction flag, and answers success or error
 * directly on the channel result it wraps. Because it holds no argument map, argument returns null
 * for every key.
 */
package galnerio.operation;

import galnerio.core.SqlCommand;

import io.flutter.plugin.common.MethodChannel;

public class SqlResult extends Operation {
    private final MethodChannel.Result channelResult;
    private final SqlCommand sqlCommand;
    /**
     * Boxed, so it can be null when the caller passes no flag.
     */
    private final Boolean inTransactionFlag;

    public SqlResult(MethodChannel.Result result, SqlCommand command, Boolean inTransaction) {
        this.channelResult = result;
        this.sqlCommand = command;
        this.inTransactionFlag = inTransaction;
    }

    @Override
    public SqlCommand getSqlCommand() {
        return sqlCommand;
    }

    @Override
    public Boolean getInTransactionFlag() {
        return inTransactionFlag;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorData) {
        channelResult.error(errorCode, errorMessage, errorData);
    }

    @Override
    public void success(Object results) {
        channelResult.success(results);
    }

    @Override
    public <T> T argument(String key) {
        return null;
    }
}
