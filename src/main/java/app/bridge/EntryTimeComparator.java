/*
 * Used by rememberAlert to sort SharedPreferences entries by their stored time, so the oldest
 * entries end up after position 63.
 */
package app.bridge;

import java.util.Comparator;
import java.util.Map;

// Orders preference entries newest first; non-Long values count as 0.
public final class EntryTimeComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Object secondValue = ((Map.Entry) second).getValue();
        Long secondTime = secondValue instanceof Long ? (Long) secondValue : null;
        long secondMillis = secondTime != null ? secondTime.longValue() : 0;
        Object firstValue = ((Map.Entry) first).getValue();
        Long firstTime = firstValue instanceof Long ? (Long) firstValue : null;
        int result = 0;
        long firstMillis = firstTime != null ? firstTime.longValue() : 0;
        // Equal times return 0. Otherwise the result is 1 when second is newer, so second sorts
        // first: first=100 and second=200 gives 1, putting the 200 entry ahead. Comparing instead
        // of subtracting means large time gaps cannot overflow the int result.
        if (secondMillis == firstMillis) {
            return 0;
        }
        if (secondMillis != firstMillis) {
            result = secondMillis > firstMillis ? 1 : -1;
        }
        return result;
    }
}
