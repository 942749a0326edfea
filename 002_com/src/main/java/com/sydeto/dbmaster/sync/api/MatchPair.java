package com.sydeto.dbmaster.sync.api;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A candidate for rename detection: the source object of one pair that resembles the target
 * object of a NEW pair, with the attribute differences between the two.
 */
public class MatchPair {
    private static final AtomicLong ids = new AtomicLong();

    private final long id = ids.incrementAndGet();
    private final SyncPair source;
    private final SyncPair target;
    private final float similarity;
    private final List<SyncAttributePair> attributes;
    private boolean selected;

    public MatchPair(SyncPair source, SyncPair target, float similarity, List<SyncAttributePair> attributes) {
        this.source = source;
        this.target = target;
        this.similarity = similarity;
        this.attributes = attributes;
    }

    public long getId() {
        return id;
    }

    public SyncPair getSource() {
        return source;
    }

    public SyncPair getTarget() {
        return target;
    }

    public String getObjectType() {
        return target.getObjectType();
    }

    public String getSourceName() {
        return source.getSourceName();
    }

    public String getTargetName() {
        return target.getTargetName();
    }

    /**
     * From 0 (nothing alike) to 1 (same name and attributes).
     */
    public float getSimilarity() {
        return similarity;
    }

    public List<SyncAttributePair> getAttributes() {
        return attributes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
