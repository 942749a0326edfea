// Small working stand-in for the sync-history plug-in (not part of this program).
// Renders a sync session as HTML: the tree of compared objects with their change and the changed
// attributes (source -> target; for a model, stored -> database). Parameter showChangesOnly hides
// unchanged objects. The build also packs it as preview-model-generator.groovy, the model preview.
import com.sydeto.dbmaster.sync.api.SummaryGenerator
import com.sydeto.dbmaster.sync.api.SyncAttributePair
import com.sydeto.dbmaster.sync.api.SyncPair
import com.sydeto.dbmaster.sync.api.SyncSession

class HtmlSummary implements SummaryGenerator {
    Map<String, Object> parameters = [:]

    void setParameter(String name, Object value) { parameters[name] = value }

    String generateSummary(SyncSession session) {
        StringBuilder html = new StringBuilder('<ul class="sync-summary">')
        render(session.syncResult, html)
        html.append('</ul>').toString()
    }

    void render(SyncPair pair, StringBuilder html) {
        if (parameters.showChangesOnly && pair.changeType == SyncPair.ChangeType.EQUALS) {
            return
        }
        String name = pair.sourceName && pair.targetName && pair.sourceName != pair.targetName ?
                "${esc(pair.sourceName)} &rarr; ${esc(pair.targetName)}" : esc(pair.targetName ?: pair.sourceName)
        html << "<li class=\"${pair.changeType.name().toLowerCase()}\">${esc(pair.objectType)} <b>${name}</b> ${pair.changeType}"
        def attributes = pair.attributes.findAll { it.changeType != SyncAttributePair.AttributeChangeType.EQUALS }
        if (attributes && pair.changeType in [SyncPair.ChangeType.CHANGED, SyncPair.ChangeType.COPIED]) {
            html << '<table>'
            attributes.each { html << "<tr><td>${esc(it.attributeName)}</td><td>${esc(it.sourceValue)}</td><td>${esc(it.targetValue)}</td></tr>" }
            html << '</table>'
        }
        // the children of a new or deleted object are new or deleted with it
        if (pair.children && pair.changeType in [SyncPair.ChangeType.CHANGED, SyncPair.ChangeType.COPIED, SyncPair.ChangeType.EQUALS]) {
            html << '<ul>'
            pair.children.each { render(it, html) }
            html << '</ul>'
        }
        html << '</li>'
    }

    static String esc(Object value) {
        value == null ? '' : value.toString().replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;')
    }
}

summaryGenerator = new HtmlSummary()
