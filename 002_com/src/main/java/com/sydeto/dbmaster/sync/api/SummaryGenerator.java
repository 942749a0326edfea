package com.sydeto.dbmaster.sync.api;

/**
 * Renders a sync session as HTML; implemented by the preview scripts of the sync-history tool.
 */
public interface SummaryGenerator {

    void setParameter(String name, Object value);

    String generateSummary(SyncSession session);
}
