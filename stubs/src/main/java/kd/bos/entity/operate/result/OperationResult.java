// Stand-in for the Kingdee Cosmic platform: the outcome of an operation: which data entities failed and why.
package kd.bos.entity.operate.result;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OperationResult {
    private final Map<Integer, List<String>> errors = new LinkedHashMap<>();

    /** True when no data entity failed. */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /** Error messages by the failed data entity's index. */
    public Map<Integer, List<String>> getErrors() {
        return errors;
    }

    /** Every error message, in order. */
    public List<String> getMessages() {
        return errors.values().stream().flatMap(List::stream).collect(Collectors.toList());
    }
}
