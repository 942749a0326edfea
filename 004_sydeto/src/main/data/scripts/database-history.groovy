// History of a database: when and by whom it was created and last changed. database-history-custom.groovy,
// when present in this folder, is used instead.
import static org.apache.commons.lang.StringEscapeUtils.escapeHtml

history_info = "<table>" +
    "<tr><th>Created</th><td>${database.created ?: ''}</td><td>${escapeHtml(database.createAuthor ?: '')}</td></tr>" +
    "<tr><th>Changed</th><td>${database.updated ?: ''}</td><td>${escapeHtml(database.updateAuthor ?: '')}</td></tr>" +
    "</table>"
