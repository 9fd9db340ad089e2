/*
 * Generic collection helpers: an emptiness test that treats null as empty, a set difference and a
 * concatenation.
 */
package com.lemon.faceu.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtil {

    // 判断一个集合是否为空
    public static <T> boolean isEmpty(Collection<T> collection) {
        if (collection == null || collection.size() == 0) {
            return true;
        }
        return false;
    }

    // 求一个集合除去另外一个集合后所剩的元素
    public static <T> Set<T> difference(Collection<T> toCollection, Collection<T> removeCollection) {
        // Copying into a HashSet drops duplicates and order and leaves both arguments unchanged.
        Set<T> difference = new HashSet<>(toCollection);
        difference.removeAll(removeCollection);
        return difference;
    }

    // 合并两个集合
    public static <T> List<T> union(Collection<T> collection1, Collection<T> collection2) {
        // A list rather than a set, so shared elements appear twice, with the first collection's
        // elements first.
        List<T> union = new ArrayList<>();
        union.addAll(collection1);
        union.addAll(collection2);
        return union;
    }

}
