package galnerio.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQL statement and the values bound to its parameters. A null argument list is kept as an
 * empty one.
 */
public class SqlCommand {
    private final String sql;
    private final List<Object> arguments;

    public SqlCommand(String sql, List<Object> arguments) {
        this.sql = sql;
        this.arguments = arguments == null ? new ArrayList<>() : arguments;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getArguments() {
        return arguments;
    }
}
