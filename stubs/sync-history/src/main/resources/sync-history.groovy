// Small working stand-in for the sync-history plug-in (not part of this program).
// The tool's own page: the stored synchronization sessions of the current project.
import com.sydeto.dbmaster.sync.api.SyncService
import com.sydeto.service.core.QueryRequest

def sessions = dbm.getService(SyncService).getSessions(new QueryRequest(), false)
println '<table><tr><th>Id</th><th>Type</th><th>Date</th><th>Author</th></tr>'
sessions.each { s ->
    println "<tr><td>${s.getParameter('id')}</td><td>${s.getParameter('type')}</td>" +
            "<td>${s.getParameter('date')}</td><td>${s.getParameter('author')}</td></tr>"
}
println '</table>'
