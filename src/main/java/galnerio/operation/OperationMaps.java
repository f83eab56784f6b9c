/*
 * Converts an operation's SQL command into a map with "sql" and "arguments" keys, or returns null
 * when the operation has no command.
 */
package galnerio.operation;

import galnerio.core.SqlCommand;

import java.util.HashMap;
import java.util.Map;

public class OperationMaps {
    public static Map<String, Object> toMap(SqlOperation operation) {
        SqlCommand command = operation.getSqlCommand();
        Map<String, Object> map = null;
        if (command != null) {
            map = new HashMap<>();
            map.put("sql", command.getSql());
            map.put("arguments", command.getArguments());
        }
        return map;
    }
}
