/*
 * Converts jobs between entity and UI model through the base convertor, and also exposes the last
 * sync date to the client.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.Job;
import com.sydeto.itinventory.client.model.UIJob;

public class JobConvertor extends
        AbstractListEntityConvertor<UIJob, Job, Object> {

    @Override
    public UIJob toClient(UIJob client, Job server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, server, config);
        // The key is the spaced label Last Sync Date, so readers of the client data must use that
        // exact string.
        client.setCustomData("Last Sync Date", server.getLastSyncDate());
        return client;
    }

    @Override
    public Job toServer(UIJob client, Job server, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIJob factoryClient(Job server) {
        return new UIJob();
    }
}
