package com.sydeto.dbmaster.sync.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A comparison of a source object tree with a target tree (e.g. a stored model and the live
 * database): the tree of pairs, session parameters and a text log. applyChanges makes the source
 * tree like the target for the selected pairs and attributes.
 */
public class SyncSession {

    /**
     * Tells the session how to read and change the objects it compares.
     */
    public interface Comparer {
        String getObjectType(Object object);

        /** The key children are matched by. */
        String getName(Object object);

        /** Compared values by attribute name. */
        Map<String, Object> getAttributes(Object object);

        /** Child collections by object type, in the order they are compared. */
        Map<String, List<?>> getChildren(Object object);

        /** True if the position of children of that type matters. */
        boolean isOrdered(String objectType);

        void setAttribute(Object object, String name, Object value);

        void setName(Object object, String name);

        void addChild(Object parent, String objectType, Object child);

        void removeChild(Object parent, String objectType, Object child);
    }

    /**
     * Which side of the pairs findObjects searches.
     */
    public enum SearchTarget { SOURCE, TARGET }

    private final Comparer comparer;
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private final StringBuilder logger = new StringBuilder();
    private SyncPair syncResult;

    public SyncSession(Comparer comparer) {
        this.comparer = comparer;
    }

    public Comparer getComparer() {
        return comparer;
    }

    /**
     * Compares the two trees; the root pair becomes the sync result.
     */
    public SyncPair compare(Object source, Object target) {
        SyncPair root = new SyncPair(null, source, target);
        root.sync(this);
        syncResult = root;
        return root;
    }

    /**
     * Applies the selected changes to the source tree: NEW objects are added to their source
     * parent, DELETED ones removed, and the selected attributes of CHANGED and COPIED objects are
     * set from the target (a COPIED object also takes the target name). A source object taken
     * over by a COPIED pair is not removed.
     */
    public void applyChanges() {
        if (syncResult == null) {
            return;
        }
        Set<Object> copied = Collections.newSetFromMap(new IdentityHashMap<>());
        collectCopied(syncResult, copied);
        apply(syncResult, copied);
    }

    private void collectCopied(SyncPair pair, Set<Object> copied) {
        if (pair.getChangeType() == SyncPair.ChangeType.COPIED && pair.isSelected()) {
            copied.add(pair.getSource());
        }
        for (SyncPair child : pair.getChildren()) {
            collectCopied(child, copied);
        }
    }

    private void apply(SyncPair pair, Set<Object> copied) {
        if (!pair.isSelected()) {
            return;
        }
        Object parent = pair.getParentPair() == null ? null : pair.getParentPair().getSource();
        switch (pair.getChangeType()) {
        case NEW:
            comparer.addChild(parent, pair.getObjectType(), pair.getTarget());
            break;
        case DELETED:
            if (!copied.contains(pair.getSource())) {
                comparer.removeChild(parent, pair.getObjectType(), pair.getSource());
            }
            break;
        case COPIED:
            comparer.setName(pair.getSource(), pair.getTargetName());
            // fall through: attributes and children as for a changed pair
        case CHANGED:
            for (SyncAttributePair attribute : pair.getAttributes()) {
                if (attribute.isSelected()
                        && attribute.getChangeType() != SyncAttributePair.AttributeChangeType.EQUALS) {
                    comparer.setAttribute(pair.getSource(), attribute.getAttributeName(), attribute.getTargetValue());
                }
            }
            for (SyncPair child : new ArrayList<>(pair.getChildren())) {
                apply(child, copied);
            }
            break;
        default:
            break;
        }
    }

    public SyncPair getSyncResult() {
        return syncResult;
    }

    public void setSyncResult(SyncPair syncResult) {
        this.syncResult = syncResult;
    }

    public SyncPair findPairById(long id) {
        return syncResult == null ? null : findPairById(syncResult, id);
    }

    private static SyncPair findPairById(SyncPair pair, long id) {
        if (pair.getId() == id) {
            return pair;
        }
        for (SyncPair child : pair.getChildren()) {
            SyncPair found = findPairById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Pairs below the root that have an object on the given side whose name matches the query
     * (* and ? are wildcards; without them the query matches any part of the name, ignoring
     * case). With a related pair, only pairs of its object type other than itself.
     */
    public List<SyncPair> findObjects(String query, SyncPair related, SearchTarget searchTarget) {
        Pattern pattern = null;
        if (query != null && !query.isEmpty()) {
            String wildcard = query.indexOf('*') < 0 && query.indexOf('?') < 0 ? "*" + query + "*" : query;
            pattern = Pattern.compile(wildcardToRegex(wildcard), Pattern.CASE_INSENSITIVE);
        }
        List<SyncPair> result = new ArrayList<>();
        if (syncResult != null) {
            for (SyncPair pair : descendants(syncResult, new ArrayList<>())) {
                boolean source = searchTarget == SearchTarget.SOURCE;
                Object object = source ? pair.getSource() : pair.getTarget();
                String name = source ? pair.getSourceName() : pair.getTargetName();
                if (object != null && pair != related
                        && (related == null || related.getObjectType().equals(pair.getObjectType()))
                        && (pattern == null || (name != null && pattern.matcher(name).matches()))) {
                    result.add(pair);
                }
            }
        }
        return result;
    }

    private static String wildcardToRegex(String wildcard) {
        StringBuilder regex = new StringBuilder();
        for (String part : wildcard.split("((?<=[*?])|(?=[*?]))")) {
            regex.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
        }
        return regex.toString();
    }

    private static List<SyncPair> descendants(SyncPair pair, List<SyncPair> result) {
        for (SyncPair child : pair.getChildren()) {
            result.add(child);
            descendants(child, result);
        }
        return result;
    }

    /**
     * For each NEW pair at or below the context pair, the source objects of the same type that
     * resemble its target at least as much as the given similarity (0..1), most similar first.
     * Candidates come from the DELETED pairs, or from all pairs with a source object.
     * Similarity is the share of equal attributes, counting the name as one attribute scored by
     * its edit distance.
     */
    public List<MatchPair> findSimilarSourceObjects(SyncPair context, boolean searchWithinDeleted, float similarity) {
        List<SyncPair> all = descendants(syncResult, new ArrayList<>());
        List<SyncPair> newPairs = descendants(context, new ArrayList<>());
        newPairs.add(0, context);
        List<MatchPair> result = new ArrayList<>();
        for (SyncPair target : newPairs) {
            if (target.getChangeType() != SyncPair.ChangeType.NEW) {
                continue;
            }
            for (SyncPair candidate : all) {
                if (candidate.getSource() == null || !target.getObjectType().equals(candidate.getObjectType())
                        || (searchWithinDeleted && candidate.getChangeType() != SyncPair.ChangeType.DELETED)) {
                    continue;
                }
                SyncPair probe = new SyncPair(null, candidate.getSource(), target.getTarget());
                probe.sync(this);
                float equal = nameSimilarity(candidate.getSourceName(), target.getTargetName());
                for (SyncAttributePair attribute : probe.getAttributes()) {
                    if (attribute.getChangeType() == SyncAttributePair.AttributeChangeType.EQUALS) {
                        equal++;
                    }
                }
                float score = equal / (probe.getAttributes().size() + 1);
                if (score >= similarity) {
                    result.add(new MatchPair(candidate, target, score, probe.getAttributes()));
                }
            }
        }
        result.sort((a, b) -> Float.compare(b.getSimilarity(), a.getSimilarity()));
        return result;
    }

    private static float nameSimilarity(String a, String b) {
        a = a == null ? "" : a.toLowerCase(Locale.ROOT);
        b = b == null ? "" : b.toLowerCase(Locale.ROOT);
        int max = Math.max(a.length(), b.length());
        if (max == 0) {
            return 1;
        }
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return 1 - (float) previous[b.length()] / max;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public Map<String, Object> getAllParameters() {
        return parameters;
    }

    /**
     * The session's log, shown to the user when the session is previewed.
     */
    public StringBuilder getLogger() {
        return logger;
    }
}
