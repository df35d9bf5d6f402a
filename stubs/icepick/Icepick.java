/*
 * Stand-in for Icepick (not served by the registries): saves and restores @State fields through
 * the <Class>$$Icepick injector that is generated beside the class.
 */
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class Icepick {
    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new HashMap<>();

    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<Object> injectorFor(Class<?> type) {
        if (INJECTORS.containsKey(type)) return INJECTORS.get(type);
        Injector.Object<Object> injector;
        try {
            Class<?> generated = Class.forName(type.getName() + "$$Icepick", true, type.getClassLoader());
            injector = (Injector.Object<Object>) generated.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            // No @State here: the superclass's injector, or none at the top.
            injector = type.getSuperclass() == null ? new Injector.Object<>() : injectorFor(type.getSuperclass());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to create the injector of " + type.getName(), e);
        }
        INJECTORS.put(type, injector);
        return injector;
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        injectorFor(target.getClass()).restore(target, state);
    }
}
