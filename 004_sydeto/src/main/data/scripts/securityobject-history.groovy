// History of a security object: when and by whom it was created and last changed.
// securityobject-history-custom.groovy, when present in this folder, is used instead.
import static org.apache.commons.lang.StringEscapeUtils.escapeHtml

securityobject_info = "<table>" +
    "<tr><th>Created</th><td>${securityobject.created ?: ''}</td><td>${escapeHtml(securityobject.createAuthor ?: '')}</td></tr>" +
    "<tr><th>Changed</th><td>${securityobject.updated ?: ''}</td><td>${escapeHtml(securityobject.updateAuthor ?: '')}</td></tr>" +
    "</table>"
