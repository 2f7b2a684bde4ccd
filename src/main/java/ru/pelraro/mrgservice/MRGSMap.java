/*
 * Builds a HashMap from alternating keys and values. With an odd count the last key has no value
 * and is dropped, so (a, 1, b) gives {a=1}.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;

public class MRGSMap {
    @SuppressWarnings("unchecked")
    public static <K, V> HashMap<K, V> mapOf(Object... keysAndValues) {
        HashMap<K, V> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
