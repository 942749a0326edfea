/*
 * Builds two in-memory models, each with one table "orders", and compares them in a SyncSession
 * with the stored model as source and the fetched one as target. The tests then inspect the
 * resulting SyncPair tree, change selections or pairs, and call applyChanges, which writes the
 * selected target state into the source model. The order is fixed: compare, adjust, then
 * applyChanges.
 */
package com.sydeto.dbmaster.database.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sydeto.dbmaster.model.Column;
import com.sydeto.dbmaster.model.ModelDataSource;
import com.sydeto.dbmaster.model.Table;
import com.sydeto.dbmaster.sync.api.MatchPair;
import com.sydeto.dbmaster.sync.api.SyncAttributePair;
import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.dbmaster.sync.api.SyncPair.ChangeType;
import com.sydeto.dbmaster.sync.api.SyncSession;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Comparing a stored model with a fetched one: a changed, a new and a deleted column, applying the
 * selected changes and rename detection.
 */
public class ModelComparerTest {

    /**
     * The varargs are flat triples of name, type and precision. The count must be a multiple of
     * three, or the loop throws ArrayIndexOutOfBoundsException. Precision may be null.
     */
    private static ModelDataSource model(Object... columns) {
        ModelDataSource model = new ModelDataSource();
        model.setName("sales");
        Table table = new Table();
        table.setName("orders");
        table.setModel(model);
        model.getTables().add(table);
        for (int i = 0; i < columns.length; i += 3) {
            Column column = new Column();
            column.setName((String) columns[i]);
            column.setType((String) columns[i + 1]);
            column.setPrecesion((Integer) columns[i + 2]);
            column.setOwner(table);
            table.getColumns().add(column);
        }
        return model;
    }

    /**
     * Matches by source name, falling back to the target name for pairs that have no source, such
     * as new columns. get() throws NoSuchElementException when no child matches.
     */
    private static SyncPair child(SyncPair pair, String name) {
        return pair.getChildren().stream()
                .filter(p -> name.equals(p.getSourceName() != null ? p.getSourceName() : p.getTargetName()))
                .findFirst().get();
    }

    /**
     * Argument order matters: the source is the model that applyChanges later modifies.
     */
    private static SyncSession compare(ModelDataSource source, ModelDataSource target) {
        SyncSession session = new SyncSession(new ModelComparer());
        session.compare(source, target);
        return session;
    }

    @Test
    public void changedNewAndDeletedColumns() {
        // Traced result: id is equal on both sides; amount changes precision from 10 to 12; note
        // exists only in the stored model, so it is DELETED; created exists only in the live
        // model, so it is NEW.
        ModelDataSource stored = model("id", "int", null, "amount", "numeric", 10, "note", "varchar", null);
        ModelDataSource live = model("id", "int", null, "amount", "numeric", 12, "created", "date", null);
        SyncSession session = compare(stored, live);

        SyncPair root = session.getSyncResult();
        assertEquals(ChangeType.CHANGED, root.getChangeType());
        SyncPair table = child(root, "orders");
        assertEquals(ChangeType.CHANGED, table.getChangeType());
        assertEquals(ChangeType.EQUALS, child(table, "id").getChangeType());
        SyncPair amount = child(table, "amount");
        assertEquals(ChangeType.CHANGED, amount.getChangeType());
        List<SyncAttributePair> changed = amount.getAttributes().stream()
                .filter(a -> a.getChangeType() != SyncAttributePair.AttributeChangeType.EQUALS).collect(Collectors.toList());
        assertEquals(1, changed.size());
        assertEquals("Precision", changed.get(0).getAttributeName());
        assertEquals(12, changed.get(0).getTargetValue());
        assertEquals(ChangeType.DELETED, child(table, "note").getChangeType());
        SyncPair created = child(table, "created");
        assertEquals(ChangeType.NEW, created.getChangeType());
        // The index is 2 because created is the third column of the live table.
        assertEquals(Integer.valueOf(2), created.getTargetIndex());
        assertSame(created, session.findPairById(created.getId()));

        // Applies every pair, since all are selected by default. The stored columns become id,
        // amount (precision 12), created, and the new column's owner is the stored table.
        session.applyChanges();
        Table table1 = stored.getTables().get(0);
        assertEquals("id,amount,created", table1.getColumns().stream().map(Column::getName).collect(Collectors.joining(",")));
        assertEquals(Integer.valueOf(12), table1.getColumns().get(1).getPrecesion());
        assertSame(table1, table1.getColumns().get(2).getOwner());
        // After applying, a fresh comparison must find no difference.
        assertEquals(ChangeType.EQUALS, compare(stored, live).getSyncResult().getChangeType());
    }

    @Test
    public void unselectedChangesAreKept() {
        ModelDataSource stored = model("id", "int", null, "amount", "numeric", 10, "note", "varchar", null);
        SyncSession session = compare(stored, model("id", "int", null, "amount", "numeric", 12));
        SyncPair table = child(session.getSyncResult(), "orders");
        // Deselecting the deleted column and all attribute changes of amount keeps note, and keeps
        // precision 10.
        child(table, "note").setSelected(false);
        child(table, "amount").getAttributes().forEach(a -> a.setSelected(false));

        session.applyChanges();
        Table table1 = stored.getTables().get(0);
        assertEquals(3, table1.getColumns().size());
        assertEquals(Integer.valueOf(10), table1.getColumns().get(1).getPrecesion());
    }

    @Test
    public void renameDetectionAndCopiedPair() {
        ModelDataSource stored = model("id", "int", null, "note", "varchar", null);
        SyncSession session = compare(stored, model("id", "int", null, "notes", "varchar", null));
        SyncPair table = child(session.getSyncResult(), "orders");

        // A similarity threshold of 0.8 pairs the deleted "note" with the new "notes".
        List<MatchPair> matches = session.findSimilarSourceObjects(table, true, 0.8f);
        assertEquals(1, matches.size());
        MatchPair match = matches.get(0);
        assertEquals("note", match.getSourceName());
        assertEquals("notes", match.getTargetName());

        SyncPair target = match.getTarget();
        // The rename is applied by giving the new pair the deleted column as its source, syncing
        // it, and marking it COPIED. The result is id,notes rather than an added column alongside
        // the old one.
        target.setSource(match.getSource().getSource());
        target.sync(session);
        target.setChangeType(ChangeType.COPIED);
        session.applyChanges();
        Table table1 = stored.getTables().get(0);
        assertEquals("id,notes", table1.getColumns().stream().map(Column::getName).collect(Collectors.joining(",")));
    }
}
