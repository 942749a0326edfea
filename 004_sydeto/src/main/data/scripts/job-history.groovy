// History of a job: when and by whom it was created and last changed. job-history-custom.groovy,
// when present in this folder, is used instead.
import static org.apache.commons.lang.StringEscapeUtils.escapeHtml

history_info = "<table>" +
    "<tr><th>Created</th><td>${job.created ?: ''}</td><td>${escapeHtml(job.createAuthor ?: '')}</td></tr>" +
    "<tr><th>Changed</th><td>${job.updated ?: ''}</td><td>${escapeHtml(job.updateAuthor ?: '')}</td></tr>" +
    "</table>"
