package com.quanovio.stubs;

import com.quanovio.base.cache.CacheService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the application's cache server behind CacheService, for tests and the example
 * only: a map in memory, whose getkeys matches patterns in which "*" stands for any text.
 */
public class InMemoryCacheService implements CacheService {

    private final Map<String, Object> entries = new ConcurrentHashMap<String, Object>();

    @Override
    public Set<String> getkeys(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            regex.append(Pattern.quote(part)).append(".*");
        }
        regex.setLength(regex.length() - 2);
        Pattern compiled = Pattern.compile(regex.toString());
        Set<String> keys = new HashSet<String>();
        for (String key : entries.keySet()) {
            if (compiled.matcher(key).matches()) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        return clazz.cast(entries.get(key));
    }

    @Override
    public void put(String key, Object value) {
        entries.put(key, value);
    }

    @Override
    public void delete(String key) {
        entries.remove(key);
    }
}
