/*
 * Finds SQL patch files for one database type in directories and jar files, orders them by their
 * dependencies, and applies the ones not yet recorded in a version table, all within a single JPA
 * transaction. update fixes the required call order: loadJpa opens the entity manager,
 * findDatabaseUpdates fills patches, resolveDependencies links each Entry to the one it must
 * follow, reorder turns those links into topSortedPatches, apply runs or only checks, and release
 * closes everything even on failure. I/O errors while reading jars or patches, failed patch
 * execution and dependency cycles end the process through System.exit rather than an exception.
 */
package com.sydeto.persistence.update;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SydetoSchemaUpdate {
    
    public static final String SCHEMA_PERSISTENCE_UNIT = "schema-update";
    
    private static final String PREFIX = "META-INF/db-update/";
    
    private final Logger logger = LoggerFactory.getLogger(SydetoSchemaUpdate.class);
    
    /**
     * One patch file: its name, the three version numbers parsed from the file name, the URL to
     * read it from, and the single patch it must run after, if any.
     */
    protected static class Entry {
        URL url; 
        String name; 
        int major;
        int minor;
        int revision; 
        Entry after;
        
        public URL getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getRevision() {
            return revision;
        }

        public Entry getAfter() {
            return after;
        }

        public void setAfter(Entry after) {
            this.after = after;
        }

        public Entry(URL url, String name, int major, int minor, int revision) {
            this.url = url;
            this.name = name;
            this.major = major;
            this.minor = minor;
            this.revision = revision;
        }
        
        /**
         * Identity uses name and version only; url and after are left out, so two files with the
         * same name and version are equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + major;
            result = prime * result + minor;
            result = prime * result + revision;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry other = (Entry) obj;
            if (major != other.major) {
                return false;
            }
            if (minor != other.minor) {
                return false;
            }
            if (revision != other.revision) {
                return false;
            }
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
            return true;
        }
        
        @Override
        public String toString() {
            // This form, e.g. core~1.2.3, is the key in patches, the text a requires line must
            // name, and the string compared with stored versions in apply.
            return name+"~"+major+"."+minor+"."+revision;
        }
    }
    
    /**
     * Keyed by Entry.toString in discovery order; a second file with the same key throws instead
     * of replacing the first.
     */
    private Map<String, Entry> patches = new LinkedHashMap<>();
    
    /**
     * Versions are compared numerically, so 1.10.0 sorts after 1.9.0. Ties fall back to a
     * case-insensitive name comparison, then a case-sensitive one.
     */
    private NavigableSet<Entry> orderedPatches = new TreeSet<>(new Comparator<Entry>() {
        @Override
        public int compare(Entry e1, Entry e2) {
           int r = Integer.valueOf(e1.getMajor()).compareTo(e2.getMajor()); 
           if (r==0) {
               r = Integer.valueOf(e1.getMinor()).compareTo(e2.getMinor());
               if (r==0) {
                   r = Integer.valueOf(e1.getRevision()).compareTo(e2.getRevision());
                   if (r==0) {
                       r = e1.getName().compareToIgnoreCase(e2.getName());
                       return (r != 0) ? r : e1.getName().compareTo(e2.getName());
                   }
               }
           }
           return r;
        }
    });
    
    /**
     * Built by reorder; its iteration order is the order in which apply runs patches.
     */
    private Set<Entry> topSortedPatches;
    
    private final String db;
    
    private EntityManager em;
    private EntityManagerFactory entityManagerFactory;
    private SqlExec exec;
    
    /**
     * A file name such as core~1.2.3.mydb.sql yields name core, version 1, 2, 3 and database mydb;
     * only files whose database part equals db are kept.
     */
    private final Pattern PATTERN = Pattern.compile(
            "([\\w\\W]+)~([\\d]+)\\.([\\d]+)\\.([\\d]+)\\.([\\w\\W]+)\\.sql",Pattern.CASE_INSENSITIVE);
    /**
     * Matches a first line like "-- requires core~1.2.0", capturing core~1.2.0 as the key of the
     * patch that must run before.
     */
    private final Pattern REQUIRES_PATTERN = Pattern.compile("--(?:\\s*)requires(?:\\s+)([\\w\\W]+~[\\d]+\\.[\\d]+\\.[\\d]+)(?:\\s*)",Pattern.CASE_INSENSITIVE);
    private final FilenameFilter FILTER = new RegexFileFilter(PATTERN);
    
    protected void loadJpa(Map<Object, Object> properties) {
        // A null properties map is passed on as an empty map.
        entityManagerFactory = Persistence
                .createEntityManagerFactory(SCHEMA_PERSISTENCE_UNIT,(properties!=null)?properties:Collections.emptyMap());
        em = entityManagerFactory.createEntityManager();
        exec =  new SqlExec();
    }
    
    protected void findDatabaseUpdates(URL[] locations) {
        for (URL url:locations){
            logger.debug("Find update: {}",url);
            String protocol = url.getProtocol();
            if ("file".equals(protocol)) {
                File file = FileUtils.toFile(url);
                // For a directory the patches live under META-INF/db-update/ inside it; a plain
                // file is opened as a jar by wrapping its URL as jar:...!/.
                if (file.isDirectory()) {
                    file = new File(file.getPath()+File.separator+PREFIX);
                    if (file.exists()) {
                        // The filter already selects names matching PATTERN; the matcher is still
                        // needed to read the groups.
                        for (File f:file.listFiles(FILTER)){
                            String name = f.getName();
                            Matcher matcher = PATTERN.matcher(name);
                            if (! matcher.matches()) {
                                logger.warn("Skip {}",name);
                                continue;
                            }
                            String db = matcher.group(5);
                            if (! db.equals(this.db)) {
                                logger.warn("Skip for database {} - {}",db,name);
                                continue;
                            }
                            try {
                                Entry entry = new Entry(
                                        f.toURI().toURL(),
                                        matcher.group(1),
                                        Integer.parseInt(matcher.group(2)), 
                                        Integer.parseInt(matcher.group(3)), 
                                        Integer.parseInt(matcher.group(4)));
                                
                                Entry before;
                                // put returns the previously stored entry, so a non-null result
                                // means two files share the same name and version.
                                if ((before=patches.put(entry.toString(), entry))!=null) {
                                    throw new IllegalArgumentException(entry.toString()+" already exist " + 
                                            before.getUrl() + " and "+entry.getUrl());
                                }
                                logger.info("Found update: {}",entry.getUrl());
                            } catch (MalformedURLException e) {
                              logger.error("",e);
                            }
                        }
                    }
                } else {
                    try {
                        parseJar(new URL("jar:"+url.toExternalForm()+"!/"));
                    } catch (MalformedURLException e) {
                        logger.error("",e);
                    }
                }
            } else if ("jar".equals(protocol)) { 
                parseJar(url);
            } else {
                logger.warn("Unsupported protocol "+protocol+" for url " + url);
            }
        }
        
        logger.info("Total patches found: {}",patches.size());
    }
    
    public SydetoSchemaUpdate(String db) {
        this.db = db;
        logger.info("Current database - {}",db);
    }

    protected void resolveDependencies() {
        // All patches go into the version-ordered set first, because the fallback below searches
        // it for the nearest lower version.
        orderedPatches.addAll(patches.values());
        try {
            for (Entry e:patches.values()) {
                // Only the first line of each file is read to find a dependency; an empty file has
                // no first line and gets no predecessor.
                InputStream stream = (InputStream)e.getUrl().getContent();
                Scanner scanner = new Scanner(stream,"UTF-8");
                String firstLine;
                try {
                    firstLine = scanner.nextLine();
                } catch (NoSuchElementException ex) {
                    scanner.close();
                    IOUtils.closeQuietly(stream);
                    continue;
                }
                
                Matcher matcher = REQUIRES_PATTERN.matcher(firstLine);

                if (matcher.matches()) {
                    String key = matcher.group(1); 
                    if (!patches.containsKey(key)){
                        IOUtils.closeQuietly(stream);
                        scanner.close();
                        throw new IllegalArgumentException("Can't found required patch "+key+" in "+e.getUrl());
                    }
                    
                    // An explicit requires line names the predecessor directly, so core~1.2.3
                    // requiring base~2.0.0 runs after that patch even though the names differ.
                    e.setAfter(patches.get(key));
                } else {
                    if (firstLine.contains("--")) {
                        logger.warn("First line contain '--'. Possibly incorrect format dependence between " +
                        		"patches in\n'{}'", firstLine);
                    }
                    // Without a requires line, the patch follows the nearest lower entry with the
                    // same name ignoring case: given core~1.0.0, other~1.1.0 and core~1.2.0,
                    // core~1.2.0 runs after core~1.0.0; the lowest patch of each name gets no
                    // predecessor.
                    NavigableSet<Entry> lowerSet = orderedPatches.headSet(e, false);
                    Iterator<Entry> it = lowerSet.descendingIterator();
                    Entry lower;
                    while (it.hasNext()) {
                        lower = it.next();
                        if (lower.getName().equalsIgnoreCase(e.getName())) {
                            e.setAfter(lower);
                            break;
                        }
                    }
                }
                IOUtils.closeQuietly(stream);
                scanner.close();
            }
        } catch (IOException ioe) {
            logger.error("", ioe);
            System.exit(-1);
        }
    }
    
    /**
     * Depth-first walk along the after chain: a patch is added only after its predecessors,
     * recursively. An entry that is neither still in orderedPatches nor yet in topSortedPatches
     * was removed earlier in this same walk, which means the chain loops back to it.
     */
    protected void topologicalSort (Entry e) {
        if (!orderedPatches.remove(e)){
            if (!topSortedPatches.contains(e)) {
                discoverCycle(e);
            }
        }
        if (e.getAfter()!=null) {
            topologicalSort(e.getAfter());
        }
        topSortedPatches.add(e);
    }
    
    protected void discoverCycle(Entry e) {
        // Follows after links from e, collecting entries until one repeats; the collected set, in
        // visiting order, is logged as the cycle before the process exits.
        Set<Entry> cycle = new LinkedHashSet<Entry>();
        while (true) {
            if (cycle.add(e)) {
                e=e.getAfter();
            } else {
                logger.error("Cycle found in {}",cycle);
                System.exit(-1);
            }
        }
    }
    
    protected void reorder() {
        // Capacity equals the patch count with load factor 1, so the set holds all patches without
        // resizing.
        topSortedPatches = new LinkedHashSet<>(orderedPatches.size(),1);
        while (!orderedPatches.isEmpty()){
            // Takes the lowest remaining version each time, so unrelated patches keep version
            // order while each patch's predecessors are placed before it.
            topologicalSort(orderedPatches.first());
        }
        
        logger.debug("Ordering patches:");
        for (Entry e:topSortedPatches) {
            logger.debug(e.toString());
        }
    }
    
    protected boolean apply(boolean checkOnly) {
        EntityTransaction tx = em.getTransaction();
        tx.begin();
        List<DbVersion> appliedObjects = em
                .createNamedQuery("DbVersion.findAll", DbVersion.class).getResultList();
        
        // A patch counts as applied when its toString form appears among the stored version
        // strings.
        Set<String> applied = new HashSet<>(appliedObjects.size(),1);
        
        for (DbVersion v:appliedObjects) {
            applied.add(v.getVersion());
        }
        for (Entry e:topSortedPatches) {
            if (!applied.contains(e.toString())) {
                //apply patch
                if (checkOnly) {
                    logger.info("Found unapplied patch {}",e.toString());
                    // ends the read, else its connection stays in the transaction and the backup's
                    // CHECKPOINT waits for it
                    tx.rollback();
                    return true;
                } else {
                    // Each patch and its version record belong to the one transaction begun above,
                    // which is committed only after every pending patch has run.
                    applyPatch(tx, e);
                    // save successful data
                    em.persist(new DbVersion(e.getName(), e.getMajor(), e.getMinor(), e.getRevision()));
                }
            }
        }
        tx.commit();
        logger.info("Update scheme is successful");
        // false means check mode found no unapplied patch, or, when applying, that every pending
        // patch ran and the transaction was committed.
        return false;
    }
    
    protected void applyPatch (final EntityTransaction tx, final Entry e) {
        logger.info("Applying patch {}",e);
        // Runs the SQL on the JDBC connection behind the Hibernate session, the same connection
        // used by the transaction begun in apply.
        Session session = (Session)em.getDelegate();
        session.doWork(new Work(){
            @Override
            public void execute(Connection connection) throws SQLException {
                try {
                    exec.execute(e.getUrl(), connection);
                } catch (IOException e1) {
                   // Read or SQL errors roll back the transaction of this run and stop the JVM.
                   doRollbackAndExit(tx);
                } catch (SQLException e1) {
                    doRollbackAndExit(tx);
                }
            }
            private void doRollbackAndExit(EntityTransaction tx) {
                tx.rollback();
                System.exit(-1);
            }
        });
    }

    protected void parseJar(URL url) {
        JarFile jar = null;
        try {
           JarURLConnection jarConnection = (JarURLConnection)url.openConnection();

           // Search inside jar
           URL jarURL = jarConnection.getJarFileURL();
           jar = jarConnection.getJarFile();
           
           JarEntry jarEntry = jarConnection.getJarEntry();
           // When the URL names an entry inside the jar, only names under that entry plus
           // META-INF/db-update/ are searched; for a jar:...!/ URL the prefix is just
           // META-INF/db-update/.
           String jarEntryName = ((jarEntry!=null) ? jarEntry.getName() : "") + PREFIX;
           Enumeration<JarEntry> entries = jar.entries();
           while (entries.hasMoreElements()) {
               JarEntry je = entries.nextElement();
               String name = je.getName();
              // The length check skips the prefix directory entry itself; only the part after the
              // prefix is matched against PATTERN.
              if (name.length() > jarEntryName.length() && name.startsWith(jarEntryName)) {
                 Matcher matcher = PATTERN.matcher(name.substring(jarEntryName.length()));
                 if (! matcher.matches() ) {
                     logger.warn("Skip {}",name);
                     continue;
                 }
                 String db = matcher.group(5);
                 if (! db.equals(this.db)) {
                     logger.warn("Skip for database {}(req: {}) - {}",db,this.db,name);
                     continue;
                 }
                 Entry entry = new Entry(
                            new URL("jar:"+jarURL.toExternalForm()+"!/"+name),
                            matcher.group(1),
                            Integer.parseInt(matcher.group(2)), 
                            Integer.parseInt(matcher.group(3)), 
                            Integer.parseInt(matcher.group(4)));
                Entry before;
                if ((before=patches.put(entry.toString(), entry))!=null) {
                 throw new IllegalArgumentException(entry.toString()+" already exist " + 
                         before.getUrl() + " and "+entry.getUrl());
                }
              }
           }
        } catch (IOException e) {
            logger.error("",e);
            // Any I/O failure while opening or reading the jar stops the process.
            System.exit(-1);
            
        } finally {
            try {
                if (jar!=null) {
                    jar.close();
                }
            } catch (IOException ignored){
                
            }
        }
    }
    
    protected void release() {
        // Clears all collected state and closes the entity manager before its factory; update
        // calls this from its finally block.
        patches.clear();
        orderedPatches.clear();
        if (topSortedPatches!=null) {
            topSortedPatches.clear();
        }
        
        if (em!=null) {
            em.close();
        }
        
        if (entityManagerFactory!=null) {
            entityManagerFactory.close();
        }
    }

    /**
     * Returns true only when checkOnly is set and an unapplied patch exists; properties are passed
     * to the schema-update persistence unit.
     */
    public boolean update(Map<Object, Object> properties, URL[] locations, boolean checkOnly) {
        try {
            loadJpa(properties);
            findDatabaseUpdates(locations);
            resolveDependencies();
            reorder();
            return apply(checkOnly);
        } finally {
            release();
        }
    }
}
