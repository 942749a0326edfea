/*
 * Request for one page of entities, pairing the id string with a GXT PagingLoadConfig whose offset
 * and limit select the page. The declared result is ExPagingLoadResult<T>.
 */
package com.sydeto.persistence.shared.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.PagingLoadConfig;

public class PagingLoadAction<T extends UIBaseEntity> implements Action<ExPagingLoadResult<T>> {

    String id;
    PagingLoadConfig loadConfig;

    PagingLoadAction() {
    };

    public PagingLoadAction(String id, PagingLoadConfig loadConfig) {
        this.id = id;
        this.loadConfig = loadConfig;
    }

    public PagingLoadConfig getLoadConfig() {
        return loadConfig;
    }

    public String getId() {
        return id;
    }
}
