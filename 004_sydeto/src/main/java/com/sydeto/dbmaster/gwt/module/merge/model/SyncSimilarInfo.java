/*
 * Holds one set of MatchPair results together with the pair id, deleted-items flag and similarity
 * level they belong to. isValid compares those three values with a new request, and
 * findMatchItemById looks up a single pair in the held list.
 */
package com.sydeto.dbmaster.gwt.module.merge.model;

import com.sydeto.dbmaster.sync.api.MatchPair;

import java.util.List;

public class SyncSimilarInfo {
    private final long pairId;
    private final boolean searchWithinDeleted;
    private final int similarity;
    private final List<MatchPair> list;

    public SyncSimilarInfo(long pairId, boolean searchWithinDeleted, int similarity, List<MatchPair> list) {
        this.pairId=pairId;
        this.searchWithinDeleted = searchWithinDeleted;
        this.similarity = similarity;
        this.list = list;
    }

    /**
     * True only when all three arguments equal the stored values; any one difference, such as
     * similarity 80 against a stored 90, gives false.
     */
    public boolean isValid(long pairId, boolean searchWithinDeleted, int similarity) {
        return this.pairId==pairId &&
            this.searchWithinDeleted==searchWithinDeleted &&
            this.similarity==similarity;
    }

    public boolean isSearchWithinDeleted() {
        return searchWithinDeleted;
    }

    public int getSimilarity() {
        return similarity;
    }

    public List<MatchPair> getList() {
        return list;
    }

    public long getPairId() {
        return pairId;
    }

    /**
     * Linear scan that returns the first MatchPair with the given id, or null when none matches;
     * an empty list gives null, and a null list throws NullPointerException.
     */
    public MatchPair findMatchItemById(long id) {
        for(MatchPair mi:list){
            if (mi.getId()==id) {
                return mi;
            }
        }
        return null;
    }

}
