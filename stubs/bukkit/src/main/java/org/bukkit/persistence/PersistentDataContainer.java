// Stand-in for the Bukkit API: values that other plug-ins keep on an entity under namespaced keys.
package org.bukkit.persistence;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.getComplexType().cast(value));
    }

    public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
}
