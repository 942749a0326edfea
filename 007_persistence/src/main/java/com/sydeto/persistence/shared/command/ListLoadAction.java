/*
 * Request for a non-paged list load, pairing the id string with a GXT ListLoadConfig. Its declared
 * result is ExListLoadResult<T>, which carries the entities and optional shared data.
 */
package com.sydeto.persistence.shared.command;

import com.sydeto.gwt.dispatch.shared.Action;
import com.sydeto.persistence.shared.ExListLoadResult;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.ListLoadConfig;

public class ListLoadAction<T extends UIBaseEntity> implements Action<ExListLoadResult<T>> {

    String id;
    ListLoadConfig loadConfig;

    ListLoadAction() {
    };

    public ListLoadAction(String id, ListLoadConfig loadConfig) {
        this.id = id;
        this.loadConfig = loadConfig;
    }

    public ListLoadConfig getLoadConfig() {
        return loadConfig;
    }

    public String getId() {
        return id;
    }
}
