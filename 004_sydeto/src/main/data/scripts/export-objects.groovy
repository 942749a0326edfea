// Fills the first sheet of the template (servers.xls, jobs.xls ...; "type" is its base name): a
// header row of the requested columns, then one row per object that the grid's filter (query)
// selects, in the grid's order. A column is a custom field of the object, else its property.
import com.sydeto.export.poi.ExcelHelper
import com.sydeto.service.core.QueryRequest

def request = { String... extensions -> new QueryRequest(0, 0, orderBy, query, extensions) }
def rows
switch (type) {
    case "servers": rows = invService.getServerList(request("contact")); break
    case "applications": rows = invService.getApplicationList(request("contact")); break
    case "databases": rows = invService.getDatabaseList(request()); break
    case "contacts": rows = contactService.getContactList(request()); break
    case "connections": rows = connectionService.getConnectionSlice(request()); break
    case "jobs": rows = invService.getJobList(request("contact")); break
    case "securityobjects": rows = invService.getSecurityObjectList(request()); break
    case "custom-objects": rows = objectService.getCustomObjectSlice(objectType, request()); break
    default: throw new IllegalArgumentException("Unknown export " + type)
}

def cell = { o, String column ->
    def property = column.uncapitalize()
    def v = o.customMap.containsKey(column) ? o.getCustomData(column)
            : o.hasProperty(property) ? o."$property" : null
    v instanceof Number ? v.doubleValue() : v == null || v instanceof String || v instanceof Boolean || v instanceof Date ? v : v.toString()
}

def sheet = workbook.getSheetAt(0)
ExcelHelper.setHeader(sheet, null, null, columns)
helper.setSheet(sheet, 1)
rows.each { o -> helper.addRow(columns.collect { cell(o, it) } as Object[]) }
