// History of a connection: when and by whom it was created and last changed. connection-history-custom.groovy,
// when present in this folder, is used instead.
import static org.apache.commons.lang.StringEscapeUtils.escapeHtml

history_info = "<table>" +
    "<tr><th>Created</th><td>${connection.created ?: ''}</td><td>${escapeHtml(connection.createAuthor ?: '')}</td></tr>" +
    "<tr><th>Changed</th><td>${connection.updated ?: ''}</td><td>${escapeHtml(connection.updateAuthor ?: '')}</td></tr>" +
    "</table>"
