/*
 * Keeps the limit largest items seen, ordered by the given comparator, in a priority queue whose
 * head is the smallest item kept. getElements hands out a copy, so callers cannot change the
 * stored heap.
 */
package com.beldelia.common.data;

import java.util.Comparator;
import java.util.PriorityQueue;

public class TopNList<T> {

    private final int limit;
    private final PriorityQueue<T> pq;

    public TopNList(int limit, Comparator<T> comparator) {
        this.limit = limit;
        this.pq = new PriorityQueue<>(limit, comparator);
    }

    public void add(T item) { 
        if (pq.size() < limit) {
            pq.add(item);
        } else if (pq.comparator().compare(item, pq.peek()) > 0) {
            // A full heap drops its smallest item only when the new item compares strictly
            // greater, so ties are discarded.
            pq.poll(); 
            pq.add(item);
        }
    }

    public PriorityQueue<T> getElements() { 
    	return new PriorityQueue<>(pq);
    }
    
}
