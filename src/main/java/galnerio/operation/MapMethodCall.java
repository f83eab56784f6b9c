/*
 * Represents one operation of a batch whose arguments come from a plain map rather than a
 * MethodCall. Success and error calls are captured in a CollectingResult instead of being answered
 * at once. Afterwards the caller turns the captured outcome into a {"result": ...} map or an
 * {"error": {code, message, data}} map for a results list, or forwards the error to a real channel
 * result. continueOnError is only stored here for the caller to consult.
 */
package galnerio.operation;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapMethodCall extends ResultForwarder {
    final CollectingResult result = new CollectingResult();
    final Map<String, Object> arguments;
    final boolean continueOnError;

    public MapMethodCall(Map<String, Object> arguments, boolean continueOnError) {
        this.arguments = arguments;
        this.continueOnError = continueOnError;
    }

    /**
     * The cast is unchecked, so a value of the wrong type fails with ClassCastException where the
     * caller assigns it, not here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return (T) arguments.get(key);
    }

    @Override
    public ResultSink getResultSink() {
        return result;
    }

    public String getMethod() {
        return (String) arguments.get("method");
    }

    public Map<String, Object> toErrorMap() {
        Map<String, Object> errorMap = new HashMap<>();
        Map<String, Object> details = new HashMap<>();
        details.put("code", result.errorCode);
        details.put("message", result.errorMessage);
        details.put("data", result.errorData);
        errorMap.put("error", details);
        return errorMap;
    }

    public Map<String, Object> toSuccessMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("result", result.result);
        return map;
    }

    /**
     * Sends whatever was captured; if no error was recorded, all three values are null.
     */
    public void sendError(MethodChannel.Result methodResult) {
        methodResult.error(result.errorCode, result.errorMessage, result.errorData);
    }

    /**
     * Nothing is added while isInTransaction() reports true; the same holds for successes below.
     */
    public void addErrorTo(List<Map<String, Object>> results) {
        if (!isInTransaction()) {
            results.add(toErrorMap());
        }
    }

    public void addSuccessTo(List<Map<String, Object>> results) {
        if (!isInTransaction()) {
            results.add(toSuccessMap());
        }
    }

    /**
     * Each call overwrites the fields it sets, and error and success do not clear each other, so
     * both sets of fields may hold values.
     */
    public class CollectingResult implements ResultSink {
        String errorCode;
        String errorMessage;
        Object errorData;
        Object result;

        @Override
        public void error(String errorCode, String errorMessage, Object errorData) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorData = errorData;
        }

        @Override
        public void success(Object result) {
            this.result = result;
        }
    }
}
