// Extra information of a application: its fields as an HTML table. application-info-custom.groovy, when
// present in this folder, is used instead.
import static org.apache.commons.lang.StringEscapeUtils.escapeHtml

extra_info = "<table>" + application.customMap.sort().collect { k, v ->
    "<tr><th>${escapeHtml(k)}</th><td>${escapeHtml(String.valueOf(v))}</td></tr>"
}.join() + "</table>"
