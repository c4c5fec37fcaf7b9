// Stand-in for the Bukkit API: configuration values read by dotted path ("a.b" is key b inside a).
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {
    private final Map<?, ?> root;

    protected FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    public Object get(String path) {
        Object current = root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map<?, ?> || value instanceof List<?> ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** A missing path or a value that is not a list gives an empty list; entries are read as text. */
    public List<String> getStringList(String path) {
        if (!(get(path) instanceof List<?> list)) {
            return List.of();
        }
        return list.stream().filter(entry -> entry != null && !(entry instanceof Map<?, ?>)).map(Object::toString).toList();
    }
}
