// Stand-in tool plug-in (not part of the program): the project's servers whose name contains
// "filter", as a JRDataSource (its functions next and getFieldValue) for server-list.jrxml. It
// first waits "delay" ms, so that a run can be long.
import com.sydeto.inventory.api.InventoryService

def delay = parameters.delay
def filter = parameters.filter
if (delay) {
    logger.info("waiting ${delay} ms")
    Thread.sleep(delay as long)
}
servers = dbm.getService(InventoryService.class).getServerList((String) null)
        .findAll { !filter || it.serverName?.toLowerCase()?.contains(filter.toLowerCase()) }
logger.info("${servers.size()} server(s) found")
index = -1

boolean next() {
    index++
    return index < servers.size()
}

Object getFieldValue(field) {
    return servers[index]."${field.name}"
}
