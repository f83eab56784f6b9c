/*
 * Operation contract: provides the SQL command, arguments and transaction state, and receives the
 * outcome.
 */
package galnerio.operation;

import galnerio.core.SqlCommand;

public interface SqlOperation extends ResultSink {
    SqlCommand getSqlCommand();

    <T> T argument(String key);

    boolean isInTransaction();

    Boolean getInTransactionFlag();
}
