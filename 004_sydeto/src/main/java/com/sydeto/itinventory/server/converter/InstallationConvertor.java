/*
 * Maps installations to their UI model through the base convertor and adds the names of the
 * installed server and application, while toServer uses the base convertor alone. INSTANCE is the
 * only instance.
 */
package com.sydeto.itinventory.server.converter;

import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseCustomEntityConvertor;
import com.sydeto.inventory.model.Application;
import com.sydeto.inventory.model.Installation;
import com.sydeto.inventory.model.Server;
import com.sydeto.itinventory.client.model.UIInstallation;

public class InstallationConvertor extends AbstractListEntityConvertor<UIInstallation, Installation, Object> {

    public final static InstallationConvertor INSTANCE = new InstallationConvertor();

    private InstallationConvertor() {
    }

    /**
     * The entity parameter is named serverObj because server names the linked Server entity below.
     */
    @Override
    public UIInstallation toClient(UIInstallation client, Installation serverObj, Object config) {
        BaseCustomEntityConvertor.INSTANCE.toClient(client, serverObj, config);
        // There are no null checks here: an installation without a server or an application throws
        // NullPointerException.
        Server server = serverObj.getServer();
        client.setServerName(server.getServerName());
        Application application = serverObj.getApplication();
        client.setApplicationName(application.getApplicationName());
        return client;
    }

    @Override
    public Installation toServer(UIInstallation client, Installation server,Object config) {
        BaseCustomEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }

    @Override
    protected UIInstallation factoryClient(Installation server) {
        return new UIInstallation();
    }
}
