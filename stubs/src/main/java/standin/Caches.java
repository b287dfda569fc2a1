/*
 * Stand-in for the Confluence host: map-backed caches that load missing entries through their
 * loader. One node, so local and shared caches are the same.
 */
package standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Caches implements CacheManager {

    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, ignored -> new Cache<K, V>() {
            private final Map<K, V> values = new ConcurrentHashMap<>();

            public V get(K key) {
                V value = values.get(key);
                if (value == null) {
                    value = loader.load(key);
                    values.put(key, value);
                }
                return value;
            }

            public void removeAll() {
                values.clear();
            }
        });
    }
}
