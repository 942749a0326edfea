/*
 * Finds versioned Groovy patch scripts under META-INF/db-update/ in class path directories and
 * jars. It orders them by their declared or implied predecessors, then runs each one not yet
 * recorded in the SCRIPT_VERSION table, each in its own JPA transaction. update drives the fixed
 * sequence loadJPA, findScriptUpdates, resolveDependencies, reorderPatches, applyPatches and
 * finally release. Discovery fills the patches map; resolveDependencies copies it into
 * orderedPatches and sets each entry's predecessor, and reorderPatches drains orderedPatches into
 * the run list. If a script fails, every script run so far is evaluated again with rollback bound
 * to true, newest first, and the JVM exits.
 */
package com.sydeto.deployment.script;

import static java.lang.Integer.parseInt;

import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.sydeto.service.core.exception.IllegalStateApiException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class PatchScriptProcessor {
    public static final String SCRIPT_PERSISTENCE_UNIT = "script-update";
    
    private final Logger logger = LoggerFactory.getLogger(PatchScriptProcessor.class);

    /**
     * Discovered patches keyed by their toString, in discovery order; resolveDependencies looks up
     * required patches here by that same key.
     */
    private Map<String, PatchEntry> patches = new LinkedHashMap<>();
    /**
     * Holds the same entries in the natural ordering of PatchEntry; resolveDependencies uses it to
     * find a same-named neighbour, and reorderPatches empties it.
     */
    private NavigableSet<PatchEntry> orderedPatches = new TreeSet<>();

    private EntityManagerFactory emf;
    private EntityManager em;
    
    private static final String prefix = "META-INF/db-update/";
    
    /**
     * Matches names such as users~1.0.2.hsql.groovy, ignoring case: group 1 is the name, groups 2
     * to 4 are the three version numbers, group 5 is the database tag, which the pattern requires,
     * and group 6 is the engine extension.
     */
    private final Pattern PATTERN;
    private final Pattern REQUIRES_PATTERN;
    private final FilenameFilter FILTER;
    private final String db;

    public PatchScriptProcessor(String db) {
        PATTERN = Pattern.compile("([\\w\\W]+)~([\\d]+)\\.([\\d]+)\\.([\\d]+)(?:\\.(hsql|sqlserver))\\.(groovy)",
                Pattern.CASE_INSENSITIVE);
        // Matches a first line such as '// requires users~1.0.2.groovy': group 1 keeps
        // 'users~1.0.2' and group 2 the extension, with no database tag.
        REQUIRES_PATTERN = Pattern.compile(
                "//(?:\\s*)requires(?:\\s+)([\\w\\W]+~[\\d]+\\.[\\d]+\\.[\\d]+)\\.(groovy)(?:\\s*)",
                Pattern.CASE_INSENSITIVE);
        FILTER = new RegexFileFilter(PATTERN);
        // Compared with group 5 using equals, so the tag in a file name must match this value
        // exactly, including case.
        this.db = db;
        logger.info("Current database - {}", db);
    }

    /**
     * Null properties fall back to an empty map; this must run before applyPatches, which uses em.
     */
    protected void loadJPA(Map<Object, Object> properties) {
        emf = Persistence.createEntityManagerFactory(SCRIPT_PERSISTENCE_UNIT,properties != null ? properties : Collections.emptyMap());
        em = emf.createEntityManager();
    }

    protected void findScriptUpdates(URL[] locations) {
        for (URL url : locations) {
            logger.debug("Searching for update in " + url);
            String protocol = url.getProtocol();
            // A file URL is either a directory, which is scanned under prefix, or a plain file
            // such as a jar, which is reopened below as a jar: URL.
            if ("file".equals(protocol)) {
                File file = FileUtils.toFile(url);
                if (file.isDirectory()) {
                    file = new File(file.getPath() + File.separator + prefix);
                    if (file.exists() && file.isDirectory()) {
                        // FILTER already applies PATTERN to each file name, so the matcher below
                        // is needed mainly to read the groups.
                        for (File f : file.listFiles(FILTER)) {
                            String name;
                            Matcher matcher = PATTERN.matcher(name = f.getName());
                            if (!matcher.matches()) {
                                logger.debug("Skip patch " + name);
                            } else {

                                String db;
                                // Because PATTERN requires the tag, group 5 is never empty after a
                                // match, so a file is kept only when its tag equals db; with db
                                // 'hsql', a name ending in .sqlserver.groovy is skipped.
                                if (!(db = matcher.group(5)).isEmpty()
                                    && !db.equals(this.db)) {
                                    logger.warn("Skip for database {} - {}",db,name);
                                } else {

                                    try {
                                        PatchEntry entry = new PatchEntry(f
                                                .toURI().toURL(), matcher
                                                .group(1),
                                                parseInt(matcher.group(2)),
                                                parseInt(matcher.group(3)),
                                                parseInt(matcher.group(4)),
                                                ScriptVersion.ScriptEngine.valueOf(matcher.group(6).toUpperCase()));
                                        PatchEntry before;
                                        // Two files with the same name and version, even from
                                        // different locations, abort the whole scan with
                                        // IllegalArgumentException.
                                        if ((before = patches.put(entry
                                                .toString(), entry)) != null) {
                                            throw new IllegalArgumentException(
                                                    entry.toString()
                                                            + " already exist "
                                                            + before.getUrl()
                                                            + " and "
                                                            + entry.getUrl());
                                        }
                                        logger.debug("Found update: "
                                                + entry.getUrl());
                                    } catch (MalformedURLException e) {
                                        logger.error("Mailformed url", e);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    try {
                        // For example, file:/libs/app.jar becomes jar:file:/libs/app.jar!/, the
                        // root of that archive.
                        parseJAR(new URL("jar:" + url.toExternalForm() + "!/"));
                    } catch (MalformedURLException e) {
                        logger.error("Mailformed url", e);
                    }

                }

            } else if ("jar".equals(protocol)) {
                parseJAR(url);
            } else {
                logger.warn("Unsupported protocol " + protocol + " for url "
                        + url);
            }
        }
        logger.info("Total patches found: " + patches.size());
    }

    protected void resolveDependencies() {
        // Every entry is added up front, so lower() below can also see patches that come later in
        // this loop.
        orderedPatches.addAll(patches.values());
        try {
            for (PatchEntry patch : patches.values()) {
                InputStream is = (InputStream)patch.getUrl().getContent();
                // BOMInputStream drops a leading byte order mark, so REQUIRES_PATTERN can match
                // from the first character.
                Scanner scanner = new Scanner(new BOMInputStream(is), "UTF-8");
                String firstLine;
                try {
                    firstLine = scanner.nextLine();
                } catch(NoSuchElementException ex) {
                    scanner.close();
                    is.close();
                    // An empty script gets neither an explicit nor an implicit predecessor.
                    continue;
                }
                Matcher matcher = REQUIRES_PATTERN.matcher(firstLine);
                if (matcher.matches()) {
                    // Builds the lookup key: '// requires users~1.0.2.groovy' gives 'users~1.0.2
                    // GROOVY', which must equal the toString of a discovered entry.
                    String key = matcher.group(1) + " " + matcher.group(2).toUpperCase();
                    if (!patches.containsKey(key)) {
                        scanner.close();
                        is.close();
                        throw new IllegalStateApiException(
                                "Can't found required patch " + key + " in "
                                        + patch.getUrl());
                    }
                    patch.setAfter(patches.get(key));
                } else {
                    if (firstLine.contains("//")) {
                        logger.warn("Patch:"
                                + patch
                                + ": First line contains '--'. Incorrect dependency format between patches in\n'"
                                + firstLine + "'");
                    }
                    // Without a requires line, the entry just below this one in orderedPatches
                    // becomes its predecessor, but only when both share a name, ignoring case.
                    PatchEntry lower = orderedPatches.lower(patch);
                    if (lower != null && lower.getName().equalsIgnoreCase(patch.getName())) {
                        patch.setAfter(lower);
                    }
                }
                scanner.close();
                is.close();
            }
        } catch (IOException e) {
            logger.error("IOException", e);
            // An unreadable script ends the JVM, and the finally block in update does not run
            // after System.exit.
            System.exit(-1);
        }
    }

    /**
     * Repeatedly takes the first entry in set order whose predecessor is null or already taken,
     * appends it, and clears the predecessor link of every entry that pointed at it. For A, B
     * after A and C after B, it yields A, B, C whatever their set order. When a full scan takes
     * nothing, the remaining entries form a cycle or depend on one, and the JVM exits.
     */
    protected List<PatchEntry> reorderPatches() {
        logger.debug("Ordering patches:");
        List<PatchEntry> result = new ArrayList<PatchEntry>(orderedPatches.size());
        while (!orderedPatches.isEmpty()) {
            Iterator<PatchEntry> it = orderedPatches.iterator();
            while (it.hasNext()) {
                PatchEntry e = it.next();
                if (e.getAfter() == null || !orderedPatches.contains(e.getAfter())) {
                    logger.debug(e.toString());
                    result.add(e);
                    it.remove();
                    for (PatchEntry e2 : orderedPatches) {
                        if (e2.getAfter() == e) {
                            e2.setAfter(null);
                        }
                    }
                    // Restarting the scan lets entries earlier in the set, freed by this removal,
                    // be taken before later ones.
                    it = orderedPatches.iterator();
                }
            }
            if (!orderedPatches.isEmpty()) {
                logger.error("Cycle found in {}", orderedPatches);
                System.exit(-1);
            }
        }
        return result;
    }
    
    /**
     * Keeps the context map that a patch's forward run filled, so the rollback run of that patch
     * receives the same map.
     */
    private static class ScriptInfo {
        private final Map<String, Object> context;
        private final PatchEntry patch;
        public ScriptInfo(Map<String, Object> context, PatchEntry patch) {
            super();
            this.context = context;
            this.patch = patch;
        }
        public Map<String, Object> getContext() {
            return context;
        }
        public PatchEntry getPatch() {
            return patch;
        }
    }

    /**
     * Entries whose toString equals a recorded getVersion are skipped, and the rest run in list
     * order.
     */
    protected void applyPatches(List<PatchEntry> list) {
        TypedQuery<ScriptVersion> query = em.createNamedQuery(
                "ScriptVersion.findAll", ScriptVersion.class);
        List<ScriptVersion> appliedObjects = query.getResultList();
        // Sized with load factor 1 so that adding every recorded version never triggers a resize.
        Set<String> applied = new HashSet<>(appliedObjects.size() + 1, 1f);
        for (ScriptVersion s : appliedObjects) {
            applied.add(s.getVersion());
        }
        // Shared by every script of this run and by the rollback runs, unlike context, which is
        // new for each patch.
        Map<String,Object> globalContext = new HashMap<>();
        List<ScriptInfo> rollback=new ArrayList<>();
        for (PatchEntry p : list) {
            if (applied.contains(p.toString())) {
                continue;
            }
            EntityTransaction tx = em.getTransaction();
            tx.begin();
            logger.info("Applying patch {}", p);
            Map<String, Object> context= new HashMap<>();
            try {
                (new ScriptFactoryManager())
                  .scriptFromUrl(p.getEngineExtension(), p.getUrl())
                  .setBinding("em", em)
                  .setBinding("context", context)
                  .setBinding("globalContext", globalContext)
                  .setBinding("rollback", false)
                  .setBinding("logger", LoggerFactory.getLogger("update-script:" + p.toString().replace('.', '-')))
                  .eval();
                // The ScriptVersion row is persisted in the same transaction as the script's own
                // work, so both commit together.
                rollback.add(new ScriptInfo(context, p));
                em.persist(new ScriptVersion(p));
                tx.commit();
            } catch (Exception e) {
                // The failing patch is added too, so its own rollback run is attempted after its
                // transaction has been rolled back.
                rollback.add(new ScriptInfo(context, p));
                if (tx.isActive()) {
                    tx.rollback();
                }
                // Every patch applied in this run is rerun with rollback=true, in reverse
                // application order. The earlier ones are already committed.
                doRollback(rollback,globalContext);
                logger.error("Can't apply patch {}", p, e);
                System.exit(-1);
            }
        }
    }
    
    /**
     * Evaluates each recorded script again, last first, with rollback bound to true and its saved
     * context. Errors are logged and the loop goes on, and no ScriptVersion rows are removed here.
     */
    protected void doRollback(List<ScriptInfo> rollback, Map<String, Object> globalContext) {
        for (int i = rollback.size() - 1; i >= 0; i--) {
            ScriptInfo info = rollback.get(i);
            // Each undo commits on its own, so a failing one (its error marks the transaction
            // rollback-only) does not discard the undo work of the others.
            EntityTransaction tx = em.getTransaction();
            InputStream is = null;
            InputStreamReader reader = null;
            try {
                tx.begin();
                PatchEntry patch = info.getPatch();
                (new ScriptFactoryManager())
                    .scriptFromUrl(patch.getEngineExtension(), patch.getUrl())
                    .setBinding("em", em)
                    .setBinding("context", info.getContext())
                    .setBinding("globalContext", globalContext)
                    .setBinding("rollback", true)
                    .setBinding("logger", LoggerFactory.getLogger("update-script:" + patch.toString().replace('.', '-')))
                    .eval();
                tx.commit();
            } catch (Exception e) {
                logger.error("Can't rollback patch {}", info.patch, e);
            } finally {
                // Leaves no transaction open after a failed eval or commit, so the begin call in
                // the next iteration can succeed.
                if (tx.isActive()) {
                    tx.rollback();
                }
                IOUtils.closeQuietly(reader);
                IOUtils.closeQuietly(is);
            }
        }
    }

    /**
     * url may point at the jar root or at a folder inside it, and that entry name is put before
     * prefix: jar:file:/a.jar!/lib/ scans entries under lib/META-INF/db-update/.
     */
    protected void parseJAR(URL url) {
        JarFile jar = null;
        try {
            JarURLConnection jarConnection = (JarURLConnection) url.openConnection();
            URL jarURL = jarConnection.getJarFileURL();
            jar = jarConnection.getJarFile();
            JarEntry jarEntry = jarConnection.getJarEntry();
            String jarEntryName = (jarEntry != null ? jarEntry.getName() : "") + prefix;

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                String name;
                // The length check leaves out the prefix directory entry itself. Because group 1
                // accepts any character, scripts in subfolders also match, with the folder path
                // kept in their name.
                if ((name = je.getName()).length() > jarEntryName.length()
                        && name.startsWith(jarEntryName)) {
                    Matcher matcher = PATTERN
                            .matcher(name.substring(jarEntryName.length()));
                    if (!matcher.matches()) {
                        logger.warn("Skip " + name);
                        continue;
                    }

                    String db;
                    if (!(db = matcher.group(5)).isEmpty()
                        && !db.equals(this.db)) {
                        logger.warn("Skip for database {} - {}",db,name);
                    } else {
                        // Each entry gets its own URL inside the archive, so resolveDependencies
                        // can open it after this jar is closed.
                        PatchEntry entry = new PatchEntry(new URL("jar:"
                                + jarURL.toExternalForm() + "!/" + name),
                                matcher.group(1),
                                parseInt(matcher.group(2)),
                                parseInt(matcher.group(3)),
                                parseInt(matcher.group(4)),
                                ScriptVersion.ScriptEngine.valueOf(matcher.group(6).toUpperCase())
                                );

                        PatchEntry before;
                        if ((before = patches.put(entry.toString(), entry)) != null) {
                            throw new IllegalArgumentException(entry.toString()
                                    + " already exist " + before.getUrl()
                                    + " and " + entry.getUrl());
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.error("cannot parse jar", e);
            // Any I/O failure while scanning ends the JVM.
            System.exit(-1);
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    logger.error("cannot close connection to jar", e);
                }
            }
        }
    }

    /**
     * Runs from update's finally block; both closes are null-checked because loadJPA may have
     * failed partway.
     */
    protected void release() {
        patches.clear();
        orderedPatches.clear();
        if (em != null) {
            em.close();
        }
        if (emf != null) {
            emf.close();
        }
    }
   
    /**
     * After this, patches and orderedPatches are null, so calling update again on this instance
     * fails with NullPointerException.
     */
    public void close(){
        patches = null;
        orderedPatches = null;
    }
    
    /**
     * Discovery must fill patches before resolveDependencies reads it, and reorderPatches consumes
     * orderedPatches. The finally block releases JPA resources when an exception is thrown, but
     * not after System.exit.
     */
    public void update(Map<Object, Object> properties, URL[] locations){
        try {
            loadJPA(properties);
            findScriptUpdates(locations);
            resolveDependencies();
            applyPatches(reorderPatches());
        } finally {
            release();
        }        
    }
}
