/*
 * Builds and holds one node of a two-sided comparison tree. sync reads names, attributes and
 * children through the session's Comparer, pairs the children of each type by case-insensitive
 * name, recurses into every child, then derives this node's change type from its attributes and
 * its children's results. Ids come from a static counter shared by all instances, so a lookup by
 * id works across any tree in the same JVM. The setters let callers rebuild or edit a tree without
 * running sync.
 */
package com.sydeto.dbmaster.sync.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One node of a comparison: an object of the source tree and its counterpart in the target tree
 * (either may be missing), the differences of their attributes and the pairs of their children.
 */
public class SyncPair {
    /**
     * A process-wide counter: ids are unique within one JVM run and start again from 1 in a new
     * one.
     */
    private static final AtomicLong ids = new AtomicLong();

    /**
     * NEW: the object is only in the target; DELETED: only in the source; COPIED: a target object
     * mapped by hand or by rename detection onto another source object.
     */
    public enum ChangeType { NEW, CHANGED, COPIED, DELETED, EQUALS }

    private final long id = ids.incrementAndGet();
    private final SyncPair parentPair;
    private Object source;
    private Object target;
    private String objectType;
    private String sourceName;
    private String targetName;
    /**
     * Set only for children of ordered types; null for unordered ones and for a missing side,
     * which is what isOrdered tests.
     */
    private Integer sourceIndex;
    private Integer targetIndex;
    private ChangeType changeType = ChangeType.EQUALS;
    private boolean selected = true;
    /**
     * Cached by refreshFlags; it stays stale after setChildPairs until refreshFlags runs again.
     */
    private boolean children;
    private String error;
    private Date syncDate;
    private List<SyncPair> childPairs = new ArrayList<>();
    private List<SyncAttributePair> attributes = new ArrayList<>();

    public SyncPair(SyncPair parentPair) {
        this.parentPair = parentPair;
    }

    public SyncPair(SyncPair parentPair, Object source, Object target) {
        this.parentPair = parentPair;
        this.source = source;
        this.target = target;
    }

    /**
     * Compares source and target with the session's comparer: names, attributes and, recursively,
     * the children, which are matched by type and name (ignoring case).
     */
    public void sync(SyncSession session) {
        SyncSession.Comparer comparer = session.getComparer();
        // The type comes from the source when present, otherwise from the target.
        Object any = source != null ? source : target;
        objectType = comparer.getObjectType(any);
        sourceName = source == null ? null : comparer.getName(source);
        targetName = target == null ? null : comparer.getName(target);

        // A missing side contributes no attributes, so every attribute of a NEW pair is NEW and
        // every one of a DELETED pair is DELETED, except those whose present value is null, which
        // compare as EQUALS.
        Map<String, Object> sourceAttributes = source == null ? Collections.emptyMap() : comparer.getAttributes(source);
        Map<String, Object> targetAttributes = target == null ? Collections.emptyMap() : comparer.getAttributes(target);
        // Source attribute order first, then attributes found only in the target, with no
        // duplicates.
        Set<String> names = new LinkedHashSet<>(sourceAttributes.keySet());
        names.addAll(targetAttributes.keySet());
        attributes = new ArrayList<>(names.size());
        boolean changed = false;
        for (String name : names) {
            SyncAttributePair attribute = new SyncAttributePair(name, sourceAttributes.get(name), targetAttributes.get(name));
            changed |= attribute.getChangeType() != SyncAttributePair.AttributeChangeType.EQUALS;
            attributes.add(attribute);
        }

        Map<String, List<?>> sourceChildren = source == null ? Collections.emptyMap() : comparer.getChildren(source);
        Map<String, List<?>> targetChildren = target == null ? Collections.emptyMap() : comparer.getChildren(target);
        Set<String> types = new LinkedHashSet<>(sourceChildren.keySet());
        types.addAll(targetChildren.keySet());
        childPairs = new ArrayList<>();
        for (String type : types) {
            // A type present on one side only is compared with an empty list, so all of its
            // children become NEW or DELETED.
            List<?> sourceList = sourceChildren.getOrDefault(type, Collections.emptyList());
            List<?> targetList = targetChildren.getOrDefault(type, Collections.emptyList());
            boolean ordered = comparer.isOrdered(type);
            // target objects by name; several objects of one name are matched in their order
            Map<String, LinkedList<Integer>> byName = new HashMap<>();
            for (int j = 0; j < targetList.size(); j++) {
                // key lower-cases names, and a null name is a valid HashMap key, so unnamed
                // objects are matched to each other in order.
                byName.computeIfAbsent(key(comparer, targetList.get(j)), k -> new LinkedList<>()).add(j);
            }
            boolean[] matched = new boolean[targetList.size()];
            for (int i = 0; i < sourceList.size(); i++) {
                LinkedList<Integer> candidates = byName.get(key(comparer, sourceList.get(i)));
                // poll takes the first unused target index of that name. With two source "a" and
                // one target "a", the first source gets it and the second gets no target, so it
                // ends up DELETED.
                Integer j = candidates == null ? null : candidates.poll();
                SyncPair child = new SyncPair(this, sourceList.get(i), j == null ? null : targetList.get(j));
                // Indexes are only recorded here; a change of position alone does not make the
                // pair CHANGED.
                if (ordered) {
                    child.sourceIndex = i;
                    child.targetIndex = j;
                }
                if (j != null) {
                    matched[j] = true;
                }
                childPairs.add(child);
            }
            // Targets left unmatched become NEW pairs, appended after all source-driven pairs of
            // the same type.
            for (int j = 0; j < targetList.size(); j++) {
                if (!matched[j]) {
                    SyncPair child = new SyncPair(this, null, targetList.get(j));
                    if (ordered) {
                        child.targetIndex = j;
                    }
                    childPairs.add(child);
                }
            }
        }
        // Children are synced only after all of them exist. A single changed child marks this
        // pair, and so every ancestor, CHANGED.
        for (SyncPair child : childPairs) {
            child.sync(session);
            changed |= child.changeType != ChangeType.EQUALS;
        }
        // Presence is decided first, so a NEW or DELETED pair is never reported as CHANGED. COPIED
        // never comes from sync, only from setChangeType.
        if (source == null) {
            changeType = ChangeType.NEW;
        } else if (target == null) {
            changeType = ChangeType.DELETED;
        } else {
            changeType = changed ? ChangeType.CHANGED : ChangeType.EQUALS;
        }
        refreshFlags();
    }

    private static String key(SyncSession.Comparer comparer, Object object) {
        String name = comparer.getName(object);
        // Locale.ROOT keeps matching independent of the default locale, e.g. of the Turkish dotted
        // i. A null name stays null and forms its own bucket.
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    /**
     * Recomputes the flags derived from the children.
     */
    public void refreshFlags() {
        children = !childPairs.isEmpty();
    }

    public SyncPair findChildById(Long id) {
        for (SyncPair child : childPairs) {
            // Searches direct children only. The Long argument is unboxed for the comparison, so a
            // null id throws NullPointerException.
            if (child.id == id) {
                return child;
            }
        }
        return null;
    }

    public SyncAttributePair findAttrubuteById(long id) {
        // Searches only this pair's own attributes, not those of its children.
        for (SyncAttributePair attribute : attributes) {
            if (attribute.getId() == id) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * The source names from the top level down to this pair, joined with dots (e.g. "orders.id"),
     * so that objects of the same name under different parents are told apart.
     */
    public String getUniqueSourceName() {
        // The root's name is never included. For root → table "orders" → column "id" the column
        // returns "orders.id". A pair whose parent has no source name returns just its own name.
        if (parentPair == null || parentPair.parentPair == null || parentPair.sourceName == null) {
            return sourceName;
        }
        return parentPair.getUniqueSourceName() + "." + sourceName;
    }

    /**
     * True for pairs of an ordered collection (e.g. columns), which carry their positions.
     */
    public boolean isOrdered() {
        // A pair of an ordered type always has at least one index, since sync sets sourceIndex for
        // every source child and targetIndex for every matched or NEW one.
        return sourceIndex != null || targetIndex != null;
    }

    public long getId() {
        return id;
    }

    public SyncPair getParentPair() {
        return parentPair;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public Object getTarget() {
        return target;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public Integer getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(Integer sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public Integer getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(Integer targetIndex) {
        this.targetIndex = targetIndex;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * The only way a pair becomes COPIED; a later sync overwrites whatever is set here.
     */
    public void setChangeType(ChangeType changeType) {
        this.changeType = changeType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * True if the pair has child pairs.
     */
    public boolean isChildren() {
        return children;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public List<SyncPair> getChildren() {
        return childPairs;
    }

    public void setChildPairs(List<SyncPair> childPairs) {
        // Does not update isChildren; call refreshFlags after replacing the list.
        this.childPairs = childPairs;
    }

    public List<SyncAttributePair> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<SyncAttributePair> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        // Falls back to the target name when there is no source name, as for NEW pairs.
        return objectType + " " + (sourceName != null ? sourceName : targetName) + " " + changeType;
    }
}
