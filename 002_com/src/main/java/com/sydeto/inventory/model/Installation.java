/*
 * Maps inv_app_instance, the placing of one Application on one Server. Both links are required,
 * and the installation is removed by database cascade when either referenced row goes. Other data
 * are custom fields filtered on ENTITY_TYPE 'Installation'. The named queries list and count
 * installations by application or by server, and list them by the application's project.
 * DatabaseUsage joins to this entity to find the usages of an installation's application.
 */
package com.sydeto.inventory.model;

import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.persistence.custom.CustomFieldDiscriminator;
import com.sydeto.persistence.custom.CustomFieldValue;
import com.sydeto.persistence.custom.FetchAllObjectIdByProjectSql;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CollectionTable;
import javax.persistence.ConstraintMode;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.hibernate.annotations.Where;

/**
 * An installation (instance) of an application on a server.
 */
@Entity
@Access(AccessType.FIELD)
@Table(name = "inv_app_instance")
@CustomFieldDiscriminator("Installation")
@FetchAllObjectIdByProjectSql("SELECT x_i.id FROM inv_app_instance x_i INNER JOIN inv_application x_a ON x_i.application_id=x_a.id WHERE x_a.project_id=:projectId")
@NamedQueries({
    // List queries order by id, so results come back in a fixed order. Each count query repeats
    // the same where clause without the order, so a page and its total match. The project query
    // has no count partner.
    @NamedQuery(name = Installation.QUERY_FIND_BY_APPLICATION,
            query = "select i from Installation i where i.application.id=:application_id order by i.id"),
    @NamedQuery(name = Installation.QUERY_FIND_COUNT_BY_APPLICATION,
            query = "select count(i) from Installation i where i.application.id=:application_id"),
    @NamedQuery(name = Installation.QUERY_FIND_BY_SERVER,
            query = "select i from Installation i where i.server.id=:server_id order by i.id"),
    @NamedQuery(name = Installation.QUERY_FIND_COUNT_BY_SERVER,
            query = "select count(i) from Installation i where i.server.id=:server_id"),
    @NamedQuery(name = Installation.QUERY_FIND_BY_PROJECT,
            query = "select i from Installation i where i.application.project.id=:projectId order by i.id")
})
public class Installation extends BaseCustomEntity {

    private static final long serialVersionUID = 1L;

    // Each name is prefixed with the entity name; named query names must be unique across the
    // persistence unit.
    public static final String QUERY_FIND_BY_APPLICATION = "Installation.findByApplication";
    public static final String QUERY_FIND_COUNT_BY_APPLICATION = "Installation.findCountByApplication";
    public static final String QUERY_FIND_BY_SERVER = "Installation.findByServer";
    public static final String QUERY_FIND_COUNT_BY_SERVER = "Installation.findCountByServer";
    public static final String QUERY_FIND_BY_PROJECT = "Installation.findByProject";

    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "application_id")
    Application application;

    // Required server. Deleting the server row deletes its installations through the cascading
    // foreign key.
    @ManyToOne(optional = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    @JoinColumn(name = "server_id")
    Server server;

    // Eager custom fields of the installation. Rows of CUSTOMFIELD_VALUE are chosen by ENTITY_ID
    // and the ENTITY_TYPE filter, which matches the discriminator 'Installation'. No foreign key
    // is declared because the table is shared.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = @JoinColumn(name = "ENTITY_ID"),
            foreignKey = @javax.persistence.ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @MapKeyColumn(name = "FIELD_NAME")
    @Where(clause = "ENTITY_TYPE='Installation'")
    Map<String, CustomFieldValue> map = new HashMap<>();

    @Override
    protected Map<String, CustomFieldValue> getMap() {
        return map;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }
}
