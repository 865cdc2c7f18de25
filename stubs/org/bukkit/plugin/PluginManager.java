/*
 * In this stub every listener gets events in registration order; Bukkit sorts handlers by their
 * priority.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for Bukkit's plug-in manager: the enabled plug-ins by name, and the listeners that
 * events are handed to.
 */
public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public void addPlugin(String name, JavaPlugin plugin) {
        plugins.put(name, plugin);
    }

    public Collection<JavaPlugin> getPlugins() {
        return plugins.values();
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * The plugin argument is ignored in this stub, whereas Bukkit ties each listener to its
     * plugin.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /** Calls every @EventHandler method of the registered listeners that takes this event. */
    public void callEvent(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A failing handler stops the dispatch here, whereas Bukkit logs the error
                        // and carries on with the remaining handlers.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
