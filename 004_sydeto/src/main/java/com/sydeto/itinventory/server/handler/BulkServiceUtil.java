/*
 * Shared loops for bulk grid actions: deleting rows, merging custom-field values into rows, and
 * adding or removing relations between each selected object and a list of related ids. Every loop
 * handles one item at a time inside its own try/catch, so a failing item is logged and the rest
 * still run. Every method returns an HTML fragment where each line ends in "<br>". Names and
 * exception messages are HTML-escaped before they enter the log. The relation methods read all
 * existing links once, index them by an IdKey of object id and related id, and then look up each
 * pair in memory.
 */
package com.sydeto.itinventory.server.handler;

import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.custom.BaseCustomEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class BulkServiceUtil {

    private BulkServiceUtil() {}

    /**
     * Ampersand is replaced first so that entities produced by later replacements are not escaped
     * again; for example "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null input becomes the text
     * "null", matching how string concatenation prints null.
     */
    private static String escapeHtml(String s) {
        if (s == null) return "null";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Config key under which the relation methods expect the collection of related ids to process.
     */
    public static final String BULK_RELATION_SELECTED_ID = "ids";

    /**
     * Map key pairing an object id with a related id, so existing links can be found per pair
     * without a query.
     */
    private final static class IdKey {
        long objectId;
        long relationId;
        public IdKey(long objectId,long relationId) {
            this.objectId = objectId;
            this.relationId = relationId;
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Folds each 64-bit id into 32 bits by xoring its high and low halves. For objectId 5
            // and relationId 7 the hash is 31*(31+5)+7 = 1123.
            result = prime * result + (int) (objectId ^ (objectId >>> 32));
            result = prime * result + (int) (relationId ^ (relationId >>> 32));
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            IdKey other = (IdKey) obj;
            if (objectId != other.objectId)
                return false;
            if (relationId != other.relationId)
                return false;
            return true;
        }
        @Override
        public String toString() {
            return objectId+":"+relationId;
        }
    }

    /**
     * For each item the label is appended before the delete runs. A failure line reads "Delete
     * <name> - <message><br>" and a success reads "Delete <name> - OK<br>". An empty list returns
     * an empty string.
     */
    public static <T extends BaseEntity> String bulkDelete(
            List<T> selected, Function<T,String> getName,
            Consumer<T> deleteService
            ) {

        StringBuilder log = new StringBuilder();

        for (T object : selected) {
            try {
                log.append("Delete " + escapeHtml(getName.apply(object)));
                deleteService.accept(object);
                log.append(" - OK<br>");
            } catch (Exception e) {
                log.append(" - " + escapeHtml(e.getMessage()) + "<br>");
            }
        }
        return log.toString();
    }

    public static <T extends BaseCustomEntity> String bulkCustom(
            Map<String, Object> config, List<T> selected,
            Function<T,String> getName,
            Consumer<T> saveService) {

        StringBuilder log = new StringBuilder();

        for (T object : selected) {
            try {
                log.append("Update " + escapeHtml(getName.apply(object)));

                // All config entries are copied into the item's custom map, overwriting keys
                // already present, before the save callback is invoked.
                object.getCustomMap().putAll(config);
                saveService.accept(object);
                log.append(" - OK<br>");
            } catch (Exception e) {
                log.append(" - " + escapeHtml(e.getMessage()) + "<br>");
            }
        }
        return log.toString();
    }


    public static <T extends BaseEntity,L extends BaseEntity, R extends BaseEntity> String bulkAddRelation(
            Map<String, Object> config,
            List<T> selected,

            Function<T, String> getLog,
            Supplier<List<L>> getLinkList,
            Function<L, T> getObject,
            Function<L, R> getReleatedObject,
            BiConsumer<T, Long> createRelation
            ) {
        StringBuilder log = new StringBuilder();

        // The ids are copied into a new list. A missing "ids" entry makes the ArrayList
        // constructor throw NullPointerException before any item is processed.
        List<Long> relatedIds = new ArrayList<>((Collection<Long>) config.get(BULK_RELATION_SELECTED_ID));
        List<L> relationList = getLinkList.get();
        // Collectors.toMap throws IllegalStateException when two links share one object/related
        // pair, so this overload needs unique pairs; the overload taking alreadyExists groups them
        // instead.
        Map<IdKey,L> relationMap = relationList.stream().collect(Collectors.toMap(
                r -> new IdKey(getObject.apply(r).getId(),getReleatedObject.apply(r).getId()),
                Function.identity()));

        for (T object: selected) {
            log.append(escapeHtml(getLog.apply(object)));
            int add = 0;
            int exist = 0;
            int error = 0;
            for (Long relatedId : relatedIds) {
                // A pair with no stored link is created through createRelation, and a found one
                // counts as existing. Each item's log ends with a tally; for example, two new ids
                // and one present id give " add: 2, exist: 1,errors: 0<br>", preceded by any error
                // messages.
                L link = relationMap.get(new IdKey(object.getId(),relatedId));
                if (link==null) {
                    try {
                        createRelation.accept(object, relatedId);
                        add++;
                    } catch (Exception e) {
                        error++;
                        log.append(escapeHtml(e.getMessage())+"<br>");
                    }
                } else {
                    exist++;
                }
            }
            log.append(" add: "+add+", exist: "+exist+",errors: " + error +"<br>");
        }

        return log.toString();
    }

    public static <T extends BaseEntity, L extends BaseEntity, R extends BaseEntity> String bulkAddRelation(
            Map<String, Object> config,
            List<T> selected,

            Function<T, String> getLog,
            Supplier<List<L>> getLinkList,
            Function<L, T> getObject,
            Function<L, R> getReleatedObject,

            Predicate<L>  alreadyExists,
            BiConsumer<T, Long> createRelation
            ) {
        StringBuilder log = new StringBuilder();

        List<Long> relatedIds = new ArrayList<>((Collection<Long>) config.get(BULK_RELATION_SELECTED_ID));
        List<L> relationList = getLinkList.get();
        Map<IdKey,List<L>> relationMap = relationList.stream().collect(Collectors.groupingBy(
                r -> new IdKey(getObject.apply(r).getId(),getReleatedObject.apply(r).getId())
                ));

        for (T object: selected) {
            log.append(escapeHtml(getLog.apply(object)));
            int add = 0;
            int exist = 0;
            int error = 0;
            for (Long relatedId : relatedIds) {
                List<L> links = relationMap.get(new IdKey(object.getId(),relatedId));
                // A pair counts as existing only if at least one of its grouped links passes
                // alreadyExists. No stored links, or none passing, leads to a create.
                if (links==null || links.stream().noneMatch(alreadyExists)) {
                    try {
                        createRelation.accept(object, relatedId);
                        add++;
                    } catch (Exception e) {
                        error++;
                        log.append(escapeHtml(e.getMessage())+"<br>");
                    }
                } else {
                    exist++;
                }
            }
            log.append(" add: "+add+", exist: "+exist+",errors: " + error +"<br>");
        }

        return log.toString();
    }

    public static <T extends BaseEntity,L extends BaseEntity, R extends BaseEntity> String bulkDeleteRelation(
            Map<String, Object> config,
            List<T> selected,

            Function<T, String> getLog,
            Supplier<List<L>> getLinkList,
            Function<L, T> getObject,
            Function<L, R> getReleatedObject,

            Consumer<L> deleteRelation
            ) {
        StringBuilder log = new StringBuilder();

        List<Long> relatedIds = new ArrayList<>((Collection<Long>) config.get(BULK_RELATION_SELECTED_ID));
        List<L> relationList = getLinkList.get();
        // As in bulkAddRelation, duplicate pairs make toMap throw IllegalStateException.
        Map<IdKey,L> linkMap = relationList.stream().collect(Collectors.toMap(
                r -> new IdKey(getObject.apply(r).getId(),getReleatedObject.apply(r).getId()),
                Function.identity()
                ));

        for (T object: selected) {
            log.append(escapeHtml(getLog.apply(object)));
            int removed = 0;
            int notFound = 0;
            int error = 0;
            for (Long relatedId : relatedIds) {
                L link = linkMap.get(new IdKey(object.getId(),relatedId));
                // Only pairs backed by a stored link are deleted; requested ids without one are
                // counted as not found and left alone.
                if (link!=null) {
                    try {
                        deleteRelation.accept(link);
                        removed++;
                    } catch (Exception e) {
                        error++;
                        log.append(escapeHtml(e.getMessage())+"<br>");
                    }
                } else {
                    notFound++;
                }
            }
            log.append(" removed: "+removed+", not found: "+notFound+",errors: " + error +"<br>");
        }

        return log.toString();
    }
}
