/*
 * Declares access to stored sync sessions, optionally with their pair trees. It also renders one
 * or more sessions as HTML previews, optionally showing only the changes.
 */
package com.sydeto.dbmaster.sync.api;

import com.sydeto.service.core.QueryRequest;

import java.util.List;

/**
 * Stored synchronization sessions and their HTML previews.
 */
public interface SyncService {

    List<SyncSession> getSessions(QueryRequest request, boolean includePairs);

    SyncSession findSessionById(long sessionId, boolean includePairs);

    String generateSyncSessionPreviewHtml(String entryName, SyncSession syncSession, boolean showChangesOnly);

    String generateSyncSessionPreviewHtml(List<SyncSession> syncSessionList, boolean showChangesOnly);

    List<SyncPair> getSyncPairsByName(String... typeName);
}
