/*
 * Keeps a map from each stored object's exact runtime class to the latest object put under it.
 * Lookups match only that exact class key. getOrRegisterNew creates and stores a value on a miss,
 * and addAll copies another registry's entries in.
 */
package cinnamon.instrument.akka;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

final class DataRegistryImpl implements ActorInstrumentation.DataRegistry {

    private final HashMap<Class, Object> dataMap = new HashMap<>();

    @Override public <T> Optional<T> getData(Class<T> tpe) {
        Object data = dataMap.get(tpe);
        return tpe.isInstance(data) ? Optional.of(tpe.cast(data)) : Optional.<T>empty();
    }

    @Override public void putData(Object data) {
        // A second object of the same class replaces the first, since the key is data.getClass().
        dataMap.put(data.getClass(), data);
    }

    @Override public <T> T getOrRegisterNew(Class<T> tpe, Supplier<T> factory) {
        Optional<T> opt = getData(tpe);
        if (opt.isPresent()) {
            return opt.get();
        } else {
            T data = factory.get();
            // The value is keyed by its runtime class, so if the factory returns a subtype of tpe,
            // a later lookup by tpe misses and calls the factory again.
            putData(data);
            return data;
        }
    }

    public Map<Class, Object> getDataMap() {
        return Collections.unmodifiableMap(dataMap);
    }

    protected void addAll(DataRegistryImpl other) {
        for (Object data : other.getDataMap().values())
          putData(data);
    }
}
