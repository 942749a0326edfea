package com.sydeto.persistence.util;

import com.sydeto.service.core.Slice;

import java.util.List;

/**
 * One page of a result: the rows of the page, the offset of its first row and the total number of
 * matching rows.
 */
public class SliceList<T> extends Slice<T> {

    private static final long serialVersionUID = 1L;

    /**
     * The whole result as one page.
     */
    public SliceList(List<T> list) {
        this(list, 0, list.size());
    }

    public SliceList(List<T> list, int offset, int totalSize) {
        super(list, offset, totalSize);
    }

    /**
     * A null offset means the first row.
     */
    public SliceList(List<T> list, Integer offset, int totalSize) {
        this(list, offset == null ? 0 : offset.intValue(), totalSize);
    }
}
