package com.lemon.faceu.gallery.cache;

import java.util.LinkedList;

/**
 * A first-in first-out queue; its owner keeps it bounded by dropping the oldest entries.
 */
public class BoundedQueue<E> extends LinkedList<E> {
}
