/*
 * Stand-in for Icepick's Bundler (see Icepick.java): puts and gets a value of a type the Bundle
 * doesn't know.
 */
package icepick;

import android.os.Bundle;

public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
