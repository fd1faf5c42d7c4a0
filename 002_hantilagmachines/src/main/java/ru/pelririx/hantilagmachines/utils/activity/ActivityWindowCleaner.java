/*
 * Removes, in place through the entry iterator, every window that started more than maxAgeMillis
 * before now; a window exactly that old is kept.
 */
package ru.pelririx.hantilagmachines.utils.activity;

import java.util.Iterator;
import java.util.Map;

public final class ActivityWindowCleaner {
    public static <K> void expire(Map<K, ActivityWindow> windows, long maxAgeMillis, long now) {
        Iterator<Map.Entry<K, ActivityWindow>> iterator = windows.entrySet().iterator();
        while (iterator.hasNext()) {
            ActivityWindow window = iterator.next().getValue();
            if (now - window.startedAt > maxAgeMillis) {
                iterator.remove();
            }
        }
    }
}
