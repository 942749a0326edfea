/*
 * Serves a plugin market to a GWT client through two paged listings: plugins offered by a remote
 * OBR repository, and bundles installed locally. Each call takes the lock on the shared
 * ObrRepoInfo and reads the local repository through its RepositoryAdmin. It maps each local
 * resource back to its OSGi Bundle and reads the remote resources, registering the remote
 * repository when none is listed. The resources are then sorted, filtered by a text query and
 * paged into UIMarketPlugin rows with install, update, uninstall and enabled flags. The installed
 * listing also builds HTML descriptions from the bundle location, tool configs, warnings and
 * manifest headers.
 */
package com.sydeto.dbmaster.gwt.module.market.impl;

import com.sydeto.dbmaster.gwt.module.market.client.model.UIMarketPlugin;
import com.sydeto.dbmaster.gwt.module.market.service.MarketOsgiGwtService;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.exception.ApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.tools.model.OutputEngine;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.model.ToolWarning;
import com.sydeto.tools.osgi.ObrRepoInfo;
import com.sydeto.tools.osgi.ObrLockException;
import com.sydeto.tools.osgi.OsgiToolBootstrapper;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.bundlerepository.Repository;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;

public class MarketOsgiServiceImpl extends AbstractService implements MarketOsgiGwtService {

    /**
     * Marker written at the start of every warning cell in the HTML built by loadInstalled, in
     * both table layouts.
     */
    public static final String REPLACE = "<I>";
    
    /**
     * Injected holder shared by both listings: the lock that serialises them, the RepositoryAdmin,
     * and the version values returned to the client.
     */
    @Inject
    ObrRepoInfo info;
    
    @Override
    public ExPagingLoadResult<UIMarketPlugin> loadAvailable(int offset, int limit,
            boolean allVersion, String query, SortInfo sort) {
        // Set only after lock() succeeds, so the finally block releases only a lock this call
        // actually holds.
        boolean lock = false;
        try {
            // ApiExceptions pass through unchanged; any other failure, including those thrown
            // inside the loop, is wrapped in IllegalStateApiException.
            lock = info.lock();
            if (lock==false){
                throw new ObrLockException();
            }
            RepositoryAdmin admin = info.getRepositoryAdmin();
            
            // Maps each symbolic name to the bundle installed from the local repository; if two
            // local resources share a name, the later one wins.
            Map<String/*plugin symbolic name*/,Bundle> bundles = new HashMap<String, Bundle>();
            for (Resource resource : admin.getLocalRepository().getResources()) {
                bundles.put(resource.getSymbolicName(), getBundle(resource));
            }

            Resource[] resources = getRepositoryOrLoad(admin);
            // The newest remote version per name is needed even in all-versions mode, because
            // canUpdate always compares the installed bundle against it.
            Map<String, Resource> lastVersion = getLastedVersion(resources);
            ArrayList<UIMarketPlugin> list = new ArrayList<UIMarketPlugin>();
            int total=0;
            int offsetCopy = offset; 
            
            if (!allVersion){
                // Without allVersion only the newest remote resource of each name is listed, in
                // the order its name was first seen, before sorting.
                resources = lastVersion.values().toArray(new Resource[lastVersion.size()]);
            }
            
            sort(resources,sort);
            
            all:for (Resource resource : resources){
                Bundle bundle = bundles.get(resource.getSymbolicName());
                boolean installed = bundle!=null;
                // A remote version older than the installed bundle is never offered; if every
                // remote version is older, the plugin does not appear at all.
                if (installed && bundle.getVersion().compareTo(resource.getVersion())>0){
                    continue all;
                }
                
                // In latest-only mode, resources whose URI fails the hasGroupHeader check are
                // dropped.
                if(!allVersion && !hasGroupHeader(resource)){
                    continue all;
                }
                
                if(!isAccept(query,resource)){
                    continue all;
                }
                
                // total counts every resource that passed the filters, including those skipped by
                // paging, so the client can size its pager.
                total++;
                // Paging example: offset 2, limit 3 and 10 matches skip the first two, add the
                // next three, and only count the last five, giving total 10 and 3 rows. A negative
                // offset skips both branches, so limit is not applied.
                if(offset>0){
                    offset--;
                    continue all;
                }else{
                    if (offset==0){
                        if (limit==0){
                            // Continuing instead of breaking keeps total counting the matches
                            // beyond the page. A limit of 0 returns no rows; a negative limit
                            // never reaches 0, so it returns every row after the offset.
                            continue all;
                        }
                        limit--;
                    }
                } 
                
                // Uninstall is offered only on the row whose version equals the installed one;
                // rows for other versions of an installed plugin offer neither install nor
                // uninstall.
                boolean uninstall = installed && (bundle.getVersion().compareTo(resource.getVersion())==0);
                
                UIMarketPlugin plugin = new UIMarketPlugin();
                plugin.setSymbolicName(resource.getSymbolicName());
                plugin.setPresentationName(resource.getPresentationName());
                plugin.setShortDescription((String)resource.getProperties().get("description"));
                plugin.setVersion(resource.getVersion().toString());
                Long size = resource.getSize();
                plugin.setSize(size==null?0:size);
                // Update is judged against the newest remote version of the name, not against this
                // row, so every listed row of an installed plugin gets the same flag.
                plugin.setCanUpdate(installed && hasNewestVersion2(bundle,lastVersion.get(resource.getSymbolicName())));
                plugin.setCanInstall(!installed);
                plugin.setCanUninstall(uninstall);
                if (uninstall){
                    // The value passed is true when the bundle is INSTALLED or RESOLVED, and false
                    // for states such as ACTIVE; rows that cannot be uninstalled get null.
                    plugin.setEnabled(!isEnabledState(bundle));
                }else{
                    plugin.setEnabled(null);
                }
                list.add(plugin);
            }
            
            // Unregisters the repository URL that getRepositoryOrLoad adds when none is listed, so
            // the next call registers it again and reads it afresh.
            admin.removeRepository("dbmaster-obr://0/");
            
            RpcMap map = new RpcMap();
            map.put("version", info.getVersion());
            
            return new ExPagingLoadResult<UIMarketPlugin>(list, offsetCopy, total, map);
        } catch (ApiException e){
            throw e;
        } catch (Exception e){
            throw new IllegalStateApiException(e);
        } finally {
            if (lock){
                info.unlock();
            }
        }
    }
    
    /**
     * Sorts the array in place. An unknown sort field leaves the order unchanged, and sort itself
     * must not be null, since getSortField is called on it directly.
     */
    private void sort(Resource[] collection, SortInfo sort) {
        Comparator<Resource> comparator = null;
        if ("name".equals(sort.getSortField())){
            comparator =
                new Comparator<Resource>(){
                   public int compare(Resource r1, Resource r2) {
                       // Presentation names compare ignoring case, and equal names fall back to
                       // ascending version.
                       int compare = r1.getPresentationName().compareToIgnoreCase(r2.getPresentationName());
                       if (compare == 0){
                           compare = r1.getVersion().compareTo(r2.getVersion());
                       }
                       return compare;
                   }
                };
        } else if ("version".equals(sort.getSortField())){
            // First sort by version
            comparator  =
                new Comparator<Resource>(){
                   public int compare(Resource r1, Resource r2) {
                       // Equal versions fall back to the presentation name, here compared
                       // case-sensitively.
                       int compare = r1.getVersion().compareTo(r2.getVersion());
                       if (compare == 0){
                           return r1.getPresentationName().compareTo(r2.getPresentationName());
                       }
                       return compare;
                    }
                };
        }else if("group".equals(sort.getSortField())){
                comparator =
                    new Comparator<Resource>(){
                       public int compare(Resource r1, Resource r2) {
                           // First sort by description(group title)
                           String descr1 = (String)r1.getProperties().get("description");
                           String descr2 = (String)r2.getProperties().get("description");
                           
                           int compare;
                           // Resources without a description sort before those that have one, and
                           // equal descriptions fall back to the name ignoring case.
                           if (descr1 == null && descr2 == null){
                               compare = 0;
                           } else if (descr1 == null){
                               compare = -1;  
                           } else if (descr2 == null){
                               compare = 1;
                           } else {
                               compare = descr1.compareTo(descr2);
                           }
                           if (compare == 0){
                               return r1.getPresentationName().compareToIgnoreCase(r2.getPresentationName());
                           }
                           return compare;
                       }
                    };
        }
        if (comparator!=null){
            // Reversing the comparator also reverses the tie-breakers, so in descending name
            // order, for example, equal names list the highest version first.
            if (sort.getSortDir() == Style.SortDir.DESC){
                comparator = Collections.reverseOrder(comparator);
            }
            // Arrays.sort on objects is stable, so resources the comparator calls equal keep their
            // previous relative order.
            Arrays.sort(collection, comparator);
        }
    }

    @Override
    public ExPagingLoadResult<UIMarketPlugin>  loadInstalled(int offset, int limit, String query, SortInfo sort) {
        boolean lock = false;
        try {
            lock = info.lock();
            if (lock==false){
                throw new ObrLockException();
            }
            RpcMap map = new RpcMap();
            RepositoryAdmin admin = info.getRepositoryAdmin();
            Resource[] resources = admin.getLocalRepository().getResources();
            ArrayList<UIMarketPlugin> list = new ArrayList<UIMarketPlugin>();
            
            Map<String, Resource> lastVersion;
            // A failure to reach the remote repository does not fail the call: its text goes into
            // the result map under "ex", and the empty map makes every canUpdate false.
            try {   
                lastVersion = getLastedVersion(getRepositoryOrLoad(admin));
            } catch (Exception e){
                map.put("ex", e.toString());
                lastVersion = Collections.emptyMap();
            }
            
            int total=0;
            int offsetCopy=offset;
            
            sort(resources,sort);
            
            // The bootstrapper supplies three views of the registered tools: configs by id,
            // configs grouped by bundle id, and warnings grouped by bundle id.
            OsgiToolBootstrapper osgiBootstrapper = injector.getInstance(OsgiToolBootstrapper.class);
            
            Map<String, ToolConfig> configMap = osgiBootstrapper.getToolConfigMap();
            Map<Long, List<ToolConfig>> configMapByPlugin = osgiBootstrapper.getToolConfigMapByPlugin();
            Map<Long, List<ToolWarning>> warningMapByPlugin = osgiBootstrapper.getWarningsByPlugin();
            
            all:for (Resource resource : resources) {
                Bundle bundle = getBundle(resource);
                
                // Skip system bundle
                if (bundle.getLocation().startsWith("reference:")){
                    // Skipped bundles are excluded before counting, so they do not add to total or
                    // use up the page.
                    continue all;
                }
                if(!isAccept(query,resource)){
                    continue all;
                }
                
                total++;
                // Same paging rules as loadAvailable: rows before offset are only counted, and
                // rows after the limit is used up are only counted.
                if(offset>0){
                    offset--;
                    continue all;
                }else{
                    if (offset==0){
                        if (limit==0){
                            continue all;
                        }
                        limit--;
                    }
                } 
                
                UIMarketPlugin plugin = new UIMarketPlugin();
                plugin.setSymbolicName(resource.getSymbolicName());
                plugin.setPresentationName(resource.getPresentationName());
                plugin.setShortDescription((String)resource.getProperties().get("description"));

                StringBuilder builder = new StringBuilder();
                
                builder.append("<span style='color:black;'><b>Plugin source</b>: ");
                String location = bundle.getLocation();
                if (location == null){ 
                    builder.append("unknown"); // shouldn't happen
                } else{
                    // A location that java.net.URL cannot parse throws, and that ends the whole
                    // call with IllegalStateApiException. For example, "file:/opt/p/x.jar" is
                    // shown as "opt/p/x.jar".
                    URL url = new URL(bundle.getLocation());
                    if ("file".equals(url.getProtocol())){
                        builder.append(StringUtils.stripStart(url.getPath(), "/"));
                    } else if ("obr".equals(url.getProtocol())){
                        builder.append("remote repository");
                    } else {
                        builder.append(url.getProtocol());
                    }
                }
                builder.append("</span>");
                
               
               List<ToolConfig> pluginTools = configMapByPlugin.get(bundle.getBundleId());
               
               List<ToolWarning> pluginWarnings = warningMapByPlugin.get(bundle.getBundleId());
               if (pluginWarnings==null){
                   pluginWarnings = Collections.emptyList();
               }
               // Recorded before the tables are built, so the row is flagged even when its
               // warnings are printed inside the tools table.
               boolean warnings = !pluginWarnings.isEmpty();
               
               
               
                // Without tools, a two-column warning table is written only when warnings exist.
                // With tools, one four-column table holds the tool rows followed by the warning
                // rows.
                if (pluginTools== null || pluginTools.isEmpty()){
                if (!pluginWarnings.isEmpty()) {
                    builder.append("<table border='1' style='color:black;background-color:white;' cellspacing='0' class='simple-table'>");
                    
                    builder.append("<tr style='background-color:#EEE'>");
                    builder.append("<td>Tool</td>");
                    builder.append("<td>Warning</td>");
                    builder.append("</tr>");

                    for (ToolWarning w:pluginWarnings){
                     
                        builder.append("<tr>");
                        
                        // A warning with no tool name spans both columns; otherwise the tool name
                        // gets its own cell beside the message.
                        if (w.getTool() == null){
                            builder.append("<td colspan=\"2\">");
                            builder.append(REPLACE);
                            builder.append(" ");
                        } else {
                            builder.append("<td>");
                            builder.append(REPLACE);
                            builder.append(" ");
                            builder.append(w.getTool());
                            builder.append("</td>");
                            
                            builder.append("<td>");
                        }
                        
                        builder.append(w.getMessage());
                        builder.append("</td>");
                        
                        builder.append("</tr>");
                    }
                    
                    builder.append("</table>");
                }
            } else {
                builder.append("</br>");
                builder.append("<table border='1' style='color:black;background-color:white;' cellspacing='0' class='simple-table'>");
                builder.append("<tr style='background-color:#EEE'>");
                builder.append("<td>Tool</td>");
                builder.append("<td>Description</td>");
                builder.append("<td>Output</td>");
                builder.append("<td>Project Type</td>");
                builder.append("</tr>");
                
                for (ToolConfig tc:pluginTools){
                    builder.append("<tr>");
                    
                    builder.append("<td>");
                    builder.append(tc.getTitle());
                    // A tool is marked as compatibility when the config registered under its id in
                    // the global map belongs to a different bundle than this one.
                    if (configMap.get(tc.getId()).getBundle().compareTo(tc.getBundle())!=0){
                        builder.append(" (compatibility)");
                    }
                    builder.append("</td>");
                    
                    builder.append("<td>"+tc.getDescription()+"</td>");
                    builder.append("<td>");
                    // Each export type name loses its first character, and its last character is
                    // then overwritten with a comma separator. For example, "xabcy" becomes
                    // "abc,".
                    for (OutputEngine oe:(List<OutputEngine>)(List)tc.getOutput()){
                        builder.append(oe.getExportType().toString().substring(1));
                        builder.setCharAt(builder.length()-1, ',');
                    }
                    // Drops the trailing comma. With no outputs, the last character is the '>' of
                    // the opening cell tag, and it is kept.
                    if (builder.charAt(builder.length()-1)==','){
                        builder.deleteCharAt(builder.length()-1);
                    }
                    builder.append("</td>");
                    builder.append("<td>"+
                            (tc.getProjectTypes()==null?"any":tc.getProjectTypes())+"</td>");
                    
                    builder.append("</tr>");
                }
                
                // Warning cells span the three columns after the tool name, or all four when no
                // tool is named.
                for (ToolWarning w:pluginWarnings){
                    
                    builder.append("<tr>");
                    if (w.getTool() == null){
                        builder.append("<td colspan=\"4\">");
                        builder.append(REPLACE);
                        builder.append(" ");
                    } else {
                        builder.append("<td>");
                        builder.append(REPLACE);
                        builder.append(" ");
                        builder.append(w.getTool());
                        builder.append("</td>");
                        
                        builder.append("<td colspan=\"3\">");
                    }
                    
                    builder.append(w.getMessage());
                    builder.append("</td>");
                    
                    builder.append("</tr>");
                }
                
                builder.append("</table>");
            }

            plugin.setDescription(builder.toString());
            plugin.setWarnings(warnings);
            
            plugin.setVersion(resource.getVersion().toString());
            Long size = resource.getSize();
            plugin.setSize(size==null?0:size);
            // The newest remote version is looked up by the bundle's own symbolic name; a missing
            // entry gives false.
            plugin.setCanUpdate(hasNewestVersion2(bundle,lastVersion.get(bundle.getSymbolicName())));
            plugin.setCanInstall(false);
            plugin.setCanUninstall(true);
            plugin.setEnabled(!isEnabledState(bundle));

            // The description string has already been taken, so the same builder is reused for the
            // extra description.
            builder.setLength(0);

            builder.append("<div style='color:black;'><b>Bundle id</b>: ");
            builder.append(bundle.getBundleId());
            builder.append("</div>");
            builder.append("<div style='color:black;'><b>Bundle state</b>: ");

            // There is no default branch, so any other state value leaves the state label empty.
            switch (bundle.getState()) {
                case Bundle.INSTALLED:
                    builder.append("Installed");
                    break;
                case Bundle.RESOLVED:
                    builder.append("Resolved");
                    break;
                case Bundle.ACTIVE:
                    builder.append("Active");
                    break;
                case Bundle.STARTING:
                    builder.append("Starting");
                    break;
                case Bundle.STOPPING:
                    builder.append("Stopping");
                    break;
                case Bundle.UNINSTALLED:
                    builder.append("Uninstalled");
                    break;
            }

            builder.append("</div>");

            builder.append("<div style='color:black;'><b>Bundle headers</b>:");
            builder.append("<div style='background-color:white;white-space:pre-wrap;padding-left:5px;margin-left:-5px;'>");

            // Headers are listed in the Dictionary's enumeration order, one HTML-escaped
            // "key=value" per line, with "</br>" only between lines.
            Dictionary<String, String> headers = bundle.getHeaders();
            Enumeration<String> keyEnumeration = headers.keys();

            boolean first = true;
            while (keyEnumeration.hasMoreElements()) {
                if (first) {
                    first = false;
                } else {
                    builder.append("</br>");
                }

                String key = keyEnumeration.nextElement();
                String line = StringEscapeUtils.escapeHtml(key + "="
                        + headers.get(key));
                builder.append(line);
            }
            
            builder.append("</div></div>");

            plugin.setExtraDescription(builder.toString());
            list.add(plugin);
            }
            
            admin.removeRepository("dbmaster-obr://0/");
            
            map.put("version", info.getVersion());

            return new ExPagingLoadResult<UIMarketPlugin>(list, offsetCopy, total, map);
        } catch (ApiException e){
            throw e;
        } catch (Exception e){
            throw new IllegalStateApiException(e);
        } finally {
            if (lock){
                info.unlock();
            }
        }
    }

    /**
     * Keeps the highest version of each symbolic name; a repeated equal version keeps the first
     * one. For example, a 1.0, a 2.0 and a 1.5 leave a 2.0. The LinkedHashMap keeps names in the
     * order first seen.
     */
    private Map<String, Resource> getLastedVersion(Resource[] resources) {
        // Set up last version of bundles
        Map<String, Resource> lastVersion = new LinkedHashMap<String, Resource>();
        for (Resource resource:resources){
            Resource last = lastVersion.get(resource.getSymbolicName());
            if (last == null || last.getVersion().compareTo(resource.getVersion())<0){
                lastVersion.put(resource.getSymbolicName(), resource);
            }
        }
        return lastVersion;
    }
    
    /**
     * Uses the first listed repository, whatever its URL. Only when none is listed does it
     * register the remote one and record that repository's last-modified value in info.
     */
    private Resource[] getRepositoryOrLoad(RepositoryAdmin admin) throws Exception {
        Repository repo;
        Repository[] repoList = admin.listRepositories();
        if (repoList.length == 0){
            repo = admin.addRepository("dbmaster-obr://0/");
            info.setRemoteVersion(repo.getLastModified());
        } else {
            repo = repoList[0];
        }
        return repo.getResources();
    }
    
    /**
     * True only when both arguments are present and the resource version is strictly higher. For
     * example, bundle 1.2.0 against resource 1.3.0 gives true, and against 1.2.0 gives false.
     */
    private boolean hasNewestVersion2(Bundle bundle, Resource resource) {
        if (resource!=null&&bundle!=null){
                return resource.getVersion().compareTo(bundle.getVersion())>0;
        }
        return false;
    }

    /**
     * OSGi bundle states are single-bit constants, so the mask yields false exactly when the state
     * is INSTALLED or RESOLVED.
     */
    private boolean isEnabledState(Bundle bundle) {
        return (bundle.getState() & (Bundle.RESOLVED|Bundle.INSTALLED))==0;
    }
    
    /**
     * Reaches the Bundle behind a repository resource: the resource is cast to a Guice Provider,
     * and getBundle is called reflectively on the object it provides. setAccessible lets the call
     * work even when that class is not public. A resource that is not a Provider, or a provided
     * object without getBundle, ends in IllegalStateApiException.
     */
    private Bundle getBundle(Resource resource) {
        try {
            Object raw = ((Provider)resource).get();
            Method method = raw.getClass().getMethod("getBundle");
            method.setAccessible(true);
            return (Bundle) method.invoke(raw);
        } catch (Exception e) {
            throw new IllegalStateApiException(e);
        }
    }
    
    private boolean hasGroupHeader(Resource resource) {
        String uri = resource.getURI();
        // True for a null URI or when "dbmaster" occurs at index 1 or later. Because the search
        // starts at index 1, "dbmaster/x" gives false while "a/dbmaster/x" gives true.
        return (uri==null)||(uri.indexOf("dbmaster", 1)!=-1);
    }

    /**
     * Matching ignores case. A null pattern accepts everything, and an empty pattern matches every
     * name, because every string contains "".
     */
    private boolean isAccept(String pattern, Resource resource){
        if (pattern==null){
            return true;
        }
        pattern = pattern.toLowerCase();
        if (resource.getPresentationName().toLowerCase().contains(pattern) 
         || resource.getPresentationName().toLowerCase().contains(pattern)){
            return true;
        }
        // Falls back to the description property; resources without one match only through the
        // name.
        String description = (String)resource.getProperties().get("description");
        return description!=null && description.toLowerCase().contains(pattern);
    }

}
