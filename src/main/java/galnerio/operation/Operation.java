package galnerio.operation;

import galnerio.core.SqlCommand;

import java.util.List;

/**
 * Reads the command and the transaction flag from the operation's arguments. Subclasses supply
 * the arguments and the replies.
 */
public abstract class Operation implements SqlOperation {
    /**
     * Built from the "sql" and "arguments" arguments.
     */
    @Override
    public SqlCommand getSqlCommand() {
        String sql = argument("sql");
        List<Object> arguments = argument("arguments");
        return new SqlCommand(sql, arguments);
    }

    @Override
    public Boolean getInTransactionFlag() {
        return argument("inTransaction");
    }

    /**
     * False when the flag is null.
     */
    @Override
    public boolean isInTransaction() {
        return Boolean.TRUE.equals(getInTransactionFlag());
    }
}
