package com.quanovio.base.cache;

import java.util.Set;

/**
 * The application's cache, handed in as the bean "cacheService". Native MQ mode keeps its
 * messages here under LOCALMQ_* keys.
 */
public interface CacheService {

    /**
     * Keys matching a pattern in which "*" stands for any text, such as "LOCALMQ_*".
     */
    Set<String> getkeys(String pattern);

    <T> T get(String key, Class<T> clazz);

    /**
     * Values are read back through get with their class, such as MessageInfoBO.
     */
    void put(String key, Object value);

    void delete(String key);
}
