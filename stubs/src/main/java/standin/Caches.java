/*
 * Stand-in for the Confluence host, written from the plugin's calls: map-backed caches that load missing entries through their
 * loader and drop an entry once it has gone unread for the cache's expire-after-access time. One
 * node, so local and shared caches are the same.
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

    private record Entry<V>(V value, long readAt) {
    }

    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        long expireAfterAccess = settings.getExpireAfterAccessMillis() == null ? Long.MAX_VALUE : settings.getExpireAfterAccessMillis();
        return (Cache<K, V>) caches.computeIfAbsent(name, ignored -> new Cache<K, V>() {
            private final Map<K, Entry<V>> values = new ConcurrentHashMap<>();

            public V get(K key) {
                long now = System.currentTimeMillis();
                Entry<V> entry = values.get(key);
                V value = entry == null || now - entry.readAt() > expireAfterAccess ? loader.load(key) : entry.value();
                values.put(key, new Entry<>(value, now));
                return value;
            }

            public void removeAll() {
                values.clear();
            }
        });
    }
}
