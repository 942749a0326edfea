// Small working stand-in for the sync-history plug-in (not part of this program).
// Inventory snapshot: compares the databases of the inventory (source) with the databases that the
// connections list now (target). Bindings: dbm, context, logger, connections (null: all enabled
// connections of the project). Result: sync_session; applying it adds new databases to the
// inventory, flags vanished ones as deleted and clears the flag of those that came back.
import com.sydeto.dbmaster.sync.api.SyncSession
import com.sydeto.inventory.model.Database
import com.sydeto.service.connection.api.ConnectionService
import com.sydeto.service.core.ISecurityContext
import com.sydeto.util.InjectorUtil

import javax.persistence.EntityManager

class Node {
    String type
    String name
    List children = []
}

class InventoryComparer implements SyncSession.Comparer {
    String getObjectType(Object o) { o instanceof Database ? 'Database' : o.type }
    String getName(Object o) { o instanceof Database ? o.databaseName : o.name }
    Map<String, Object> getAttributes(Object o) {
        o instanceof Database ? [Deleted: o.deleted] : o.type == 'Database' ? [Deleted: false] : [:]
    }
    Map<String, List<?>> getChildren(Object o) {
        o instanceof Database || o.type == 'Database' ? [:] : [(o.type == 'Inventory' ? 'Connection' : 'Database'): o.children]
    }
    boolean isOrdered(String objectType) { false }
    void setAttribute(Object o, String name, Object value) {
        o.setCustomData(name, value)
        InjectorUtil.getInstance(EntityManager).merge(o)
    }
    void setName(Object o, String name) { setAttribute(o, 'DatabaseName', name) }
    void addChild(Object parent, String objectType, Object child) {
        if (objectType == 'Connection') {
            child.children.each { addChild(child, 'Database', it) }
        } else {
            Database db = new Database(connectionName: parent.name,
                    project: InjectorUtil.getInstance(ISecurityContext).currentProject)
            db.setCustomData('DatabaseName', child.name)
            InjectorUtil.getInstance(EntityManager).persist(db)
        }
    }
    void removeChild(Object parent, String objectType, Object child) {
        if (objectType == 'Connection') {
            child.children.each { removeChild(child, 'Database', it) }
        } else {
            setAttribute(child, 'Deleted', true)
        }
    }
}

sync_session = new SyncSession(new InventoryComparer())
def em = dbm.getService(EntityManager)
def source = new Node(type: 'Inventory', name: context.currentProject.name)
def target = new Node(type: 'Inventory', name: context.currentProject.name)
def list = connections != null ? connections : dbm.getService(ConnectionService).connectionList
list.findAll { !it.disabled }.each { connection ->
    List live
    try {
        live = dbm.getService(ConnectionService).testConnection(connection)*.name
    } catch (Exception e) {
        // an unreachable server changes nothing in the inventory
        logger.warn("Connection {} skipped: {}", connection.name, e.message)
        sync_session.logger << "Connection ${connection.name} skipped: ${e.message}\n"
        return
    }
    def stored = em.createNamedQuery(Database.QUERY_FIND_BY_SERVER_PROJECT, Database)
            .setParameter('projectId', context.currentProjectId)
            .setParameter('connectionName', connection.name).resultList
            .findAll { !it.deleted || live.any { n -> n.equalsIgnoreCase(it.databaseName) } }
    if (stored) {
        source.children << new Node(type: 'Connection', name: connection.name, children: stored)
    }
    target.children << new Node(type: 'Connection', name: connection.name,
            children: live.collect { new Node(type: 'Database', name: it) })
    sync_session.logger << "Connection ${connection.name}: ${live.size()} database(s)\n"
}
sync_session.compare(source, target)
