/*
 * Stand-in for Icepick's Injector (see Icepick.java): the base of generated injectors and the
 * helper they write and read values with.
 */
package icepick;

import android.os.Bundle;

import java.util.Map;

public class Injector {
    public static class Object<T> {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    public static class Helper {
        private final String baseKey;

        /**
         * The bundlers map is ignored here, so no Bundler-backed value is written, unlike
         * Icepick's helper.
         */
        public Helper(String baseKey, Map<String, Bundler<?>> bundlers) {
            this.baseKey = baseKey;
        }

        /** Null when no number was saved under the key. */
        public Integer getBoxedInt(Bundle state, String key) {
            return state.containsKey(baseKey + key) ? state.getInt(baseKey + key) : null;
        }

        public void putBoxedInt(Bundle state, String key, Integer value) {
            if (value == null) {
                state.remove(baseKey + key);
            } else {
                state.putInt(baseKey + key, value);
            }
        }
    }
}
