// Stand-in for the Bukkit API: loads every jar in a folder by its plugin.yml, in softdepend order,
// through one class loader.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    public static List<JavaPlugin> loadPlugins(Server server, File folder) throws IOException, ReflectiveOperationException {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        Map<File, Map<?, ?>> descriptions = new LinkedHashMap<>();
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile file = new JarFile(jar)) {
                ZipEntry entry = file.getEntry("plugin.yml");
                if (entry == null) {
                    server.out().println("Skipping " + jar.getName() + ": no plugin.yml");
                    continue;
                }
                try (InputStream in = file.getInputStream(entry)) {
                    descriptions.put(jar, new Yaml().load(in));
                }
            }
        }
        URL[] urls = new URL[descriptions.size()];
        int index = 0;
        for (File jar : descriptions.keySet()) {
            urls[index++] = jar.toURI().toURL();
        }
        // One loader for every jar; Bukkit gives each plug-in its own PluginClassLoader.
        URLClassLoader loader = new URLClassLoader(urls, JavaPluginLoader.class.getClassLoader());
        List<JavaPlugin> loaded = new ArrayList<>();
        for (Map.Entry<File, Map<?, ?>> entry : inLoadOrder(descriptions)) {
            Map<?, ?> description = entry.getValue();
            // A missing name becomes the text "null" here; Bukkit rejects a plugin.yml without
            // name or main with InvalidDescriptionException.
            String name = String.valueOf(description.get("name"));
            JavaPlugin plugin = Class.forName(String.valueOf(description.get("main")), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(server, name, entry.getKey(), new File(folder, name));
            if (description.get("commands") instanceof Map<?, ?> commands) {
                commands.forEach((command, options) -> plugin.addCommand(new PluginCommand(String.valueOf(command),
                        options instanceof Map<?, ?> map && map.get("usage") != null ? String.valueOf(map.get("usage")) : null, plugin)));
            }
            if (description.get("permissions") instanceof Map<?, ?> permissions) {
                permissions.forEach((permission, options) -> server.getPluginManager().addPermissionDefault(String.valueOf(permission),
                        options instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")).toLowerCase() : "op"));
            }
            server.getPluginManager().addPlugin(plugin);
            loaded.add(plugin);
        }
        return loaded;
    }

    /** Each plug-in comes after the plug-ins it depends or softdepends on that are present. */
    private static List<Map.Entry<File, Map<?, ?>>> inLoadOrder(Map<File, Map<?, ?>> descriptions) {
        List<Map.Entry<File, Map<?, ?>>> pending = new ArrayList<>(descriptions.entrySet());
        List<String> present = pending.stream().map(entry -> String.valueOf(entry.getValue().get("name"))).toList();
        List<String> done = new ArrayList<>();
        List<Map.Entry<File, Map<?, ?>>> ordered = new ArrayList<>();
        while (!pending.isEmpty()) {
            Map.Entry<File, Map<?, ?>> next = pending.stream()
                    .filter(entry -> dependencies(entry.getValue()).stream().noneMatch(name -> present.contains(name) && !done.contains(name)))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            done.add(String.valueOf(next.getValue().get("name")));
            ordered.add(next);
        }
        return ordered;
    }

    private static List<String> dependencies(Map<?, ?> description) {
        List<String> names = new ArrayList<>();
        // loadbefore is not read; Bukkit honours it when ordering.
        for (String key : Arrays.asList("depend", "softdepend")) {
            if (description.get(key) instanceof List<?> list) {
                list.forEach(name -> names.add(String.valueOf(name)));
            }
        }
        return names;
    }

    public static void setEnabled(Plugin plugin, boolean enabled) {
        ((JavaPlugin) plugin).setEnabled(enabled);
    }
}
