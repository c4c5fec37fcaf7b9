// Stand-in for the Bukkit API: the loaded plug-ins, their permission defaults, and event dispatch
// to @EventHandler methods by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPluginLoader;

public class PluginManager {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.add(plugin); }
    /**
     * Bukkit's getPlugins returns a Plugin array, not a list.
     */
    public List<Plugin> getPlugins() { return List.copyOf(plugins); }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) { JavaPluginLoader.setEnabled(plugin, true); }

    public void disablePlugin(Plugin plugin) {
        JavaPluginLoader.setEnabled(plugin, false);
        handlers.removeIf(handler -> handler.plugin == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    /** "true", "false", "op" or "not op" from plugin.yml; null for an undeclared permission. */
    public String permissionDefault(String permission) { return permissionDefaults.get(permission); }
    public void addPermissionDefault(String permission, String value) { permissionDefaults.put(permission, value); }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are found; Bukkit also registers the
        // private and protected @EventHandler methods the listener class declares.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new RegisteredHandler(plugin, listener, method, annotation));
            }
        }
        // A stable sort keeps registration order within one priority.
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    /** Calls each handler whose parameter type takes this event, skipping ignoreCancelled ones once it is cancelled. */
    public void callEvent(Event event) {
        for (RegisteredHandler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)
                    || handler.annotation.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                Throwable cause = exception instanceof InvocationTargetException target ? target.getCause() : exception;
                Bukkit.getServer().out().println("Could not pass event " + event.getEventName() + " to " + handler.plugin.getName() + ": " + cause);
                cause.printStackTrace(Bukkit.getServer().out());
            }
        }
    }

    private record RegisteredHandler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }
}
