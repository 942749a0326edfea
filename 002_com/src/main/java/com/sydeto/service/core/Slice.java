package com.sydeto.service.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One page of results: the items of the page, the offset of its first item and the total number of
 * matching items.
 */
public class Slice<T> extends ArrayList<T> {

    private static final long serialVersionUID = 4319208772617543207L;

    private int offset;
    private int totalSize;

    public Slice() {
    }

    public Slice(Collection<? extends T> list) {
        this(list, 0, list.size());
    }

    public Slice(Collection<? extends T> list, int offset, int totalSize) {
        super(list);
        this.offset = offset;
        this.totalSize = totalSize;
    }

    /**
     * The items from index from up to (not including) to, cut at the end of the list; the total
     * size is the size of the whole list.
     */
    public static <S> Slice<S> copyOf(List<S> list, int from, int to) {
        int size = list.size();
        from = Math.min(from, size);
        return new Slice<S>(list.subList(from, Math.min(to, size)), from, size);
    }

    public int getOffset() {
        return offset;
    }

    public int getTotalSize() {
        return totalSize;
    }
}
