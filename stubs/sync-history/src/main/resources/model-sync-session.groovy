// Small working stand-in for the sync-history plug-in (not part of this program).
// Model synchronization: compares a stored model (source) with a fresh reverse engineering
// (target) through ModelComparer. Bindings: dbm, source, target. Result: sync_session; applying it
// updates the stored data source and records the session in its sync history ("Model Import").
import com.sydeto.dbmaster.database.api.ModelService
import com.sydeto.dbmaster.database.impl.ModelComparer
import com.sydeto.dbmaster.model.ModelDataSource
import com.sydeto.dbmaster.sync.api.SyncService
import com.sydeto.dbmaster.sync.api.SyncSession
import com.sydeto.util.InjectorUtil

import javax.persistence.EntityManager
import javax.persistence.FlushModeType

def stored = source
sync_session = new SyncSession(new ModelComparer()) {
    @Override
    void applyChanges() {
        super.applyChanges()
        if (stored instanceof ModelDataSource) {
            EntityManager em = InjectorUtil.getInstance(EntityManager)
            def flushMode = em.flushMode
            // an update of the model holds the data source out of the model's list until it commits
            em.flushMode = FlushModeType.COMMIT
            try {
                stored.lastSynch = new Date()
                def modelService = InjectorUtil.getInstance(ModelService)
                def dataSource = em.contains(stored) ? stored : modelService.saveModelDataSource(stored, null)
                long id = InjectorUtil.getInstance(SyncService).saveSession(this, 'Model Import')
                modelService.bindSyncSessionToDataSource(dataSource, id)
            } finally {
                em.flushMode = flushMode
            }
        }
    }
}
sync_session.compare(source, target)
