/*
 * Returns the key's first list value, or null if the key is missing or its list is empty.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

public class MapUtils {
    public static String getFirstValue(Map<String, List<String>> map, String key) {
        if(map.get(key) != null && map.get(key).size() > 0) return map.get(key).get(0);
        return null;
    }
}
