package com.sydeto.dbmaster.sync.api;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One attribute of a compared object: its value in the source and in the target. A selected
 * attribute is copied from the target when the session is applied.
 */
public class SyncAttributePair {
    private static final AtomicLong ids = new AtomicLong();

    /**
     * NEW: only the target has a value; DELETED: only the source has one.
     */
    public enum AttributeChangeType { NEW, CHANGED, DELETED, EQUALS }

    private final long id = ids.incrementAndGet();
    private final String attributeName;
    private final Object sourceValue;
    private final Object targetValue;
    private final AttributeChangeType changeType;
    private boolean selected = true;

    public SyncAttributePair(String attributeName, Object sourceValue, Object targetValue) {
        this.attributeName = attributeName;
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
        if (Objects.equals(sourceValue, targetValue)
                || (sourceValue != null && targetValue != null && sourceValue.toString().equals(targetValue.toString()))) {
            changeType = AttributeChangeType.EQUALS;
        } else if (sourceValue == null) {
            changeType = AttributeChangeType.NEW;
        } else if (targetValue == null) {
            changeType = AttributeChangeType.DELETED;
        } else {
            changeType = AttributeChangeType.CHANGED;
        }
    }

    public long getId() {
        return id;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Object getSourceValue() {
        return sourceValue;
    }

    public Object getTargetValue() {
        return targetValue;
    }

    public AttributeChangeType getChangeType() {
        return changeType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return attributeName + ": " + sourceValue + " -> " + targetValue + " (" + changeType + ")";
    }
}
