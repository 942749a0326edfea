/*
 * Admin-only operations that install, update, remove, start and stop OSGi bundles from the
 * dbmaster OBR repository. install, update and updateAll take the long lock on the injected
 * ObrRepoInfo, register the remote repository and record its last-modified value. They then let a
 * Felix Resolver add the chosen resource with its requirements and deploy it with DEPLOY_FLAGS.
 * uninstall, enable and disable take no lock and act directly on a framework bundle found by
 * symbolic name and exact version. Every bundle lookup skips bundle 0 and bundles whose location
 * starts with reference:.
 */
package com.sydeto.dbmaster.market.impl;

import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.exception.ApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.tools.osgi.ObrRepoInfo;
import com.sydeto.tools.osgi.ObrLockException;
import com.sydeto.tools.osgi.OsgiService;
import com.sydeto.tools.osgi.OsgiToolBootstrapper;
import com.sydeto.tools.osgi.UnsatisfiedRequirementsException;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.bundlerepository.Repository;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;

public class OsgiServiceImpl extends AbstractService implements OsgiService {
    /**
     * Flag value handed to Resolver.deploy by install, update and updateAll.
     */
    private static final int DEPLOY_FLAGS = 17;
    @Inject
    ObrRepoInfo info;
    @Inject
    OsgiToolBootstrapper bootstrapper;

    @Override
    @CheckedAccess(admin=true)
    public void install(String symbolicName, String version) {
        // These checks run before the lock is taken, so a null argument fails with
        // NullPointerException and never locks.
        Preconditions.checkNotNull(symbolicName, "symbolicName can't be null");
        Preconditions.checkNotNull(version, "version can't be null");
        boolean lock = false;
        try {
            lock = info.longLock();
            if (!lock) {
                throw new ObrLockException();
            }

            RepositoryAdmin repoAdmin = info.getRepositoryAdmin();
            
            Repository repo = repoAdmin.addRepository("dbmaster-obr://0/");
            info.setRemoteVersion(repo.getLastModified());
            
            Resource[] resources = repoAdmin.discoverResources(
                    String.format("(&(symbolicname=%s)(version=%s))",symbolicName, version));
            // Exactly one resource must match the name and version filter; both zero and several
            // matches report not found.
            if (resources.length != 1) {
                throw notFoundException();
            }
            Resolver resolver = repoAdmin.resolver();
            resolver.add(resources[0]);
            if (resolver.resolve() == false) {
                throw new UnsatisfiedRequirementsException(resolver);
            }
            resolver.deploy(DEPLOY_FLAGS);
            
        } catch(ApiException e) {
            throw e;
        } catch(Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            if (lock) {
                info.unlock();
            }
        }
    }

    @Override
    @CheckedAccess(admin=true)
    public void update(String symbolicName, String versionStr) {
        boolean lock = false;
        try {
            lock = info.longLock();
            if (!lock) {
                throw new ObrLockException();
            }

            RepositoryAdmin repoAdmin = info.getRepositoryAdmin();
            Repository repo = repoAdmin.addRepository("dbmaster-obr://0/");
            info.setRemoteVersion(repo.getLastModified());
            
            Resource[] resources = repoAdmin.discoverResources(String.format("(symbolicname=%s)", symbolicName));
            Resource resource = null;
            // A null versionStr means no specific version was requested. A malformed string makes
            // parseVersion throw, and the generic catch below wraps that error.
            Version version = (versionStr==null) ? null : Version.parseVersion(versionStr);
            // The bundle must already be installed; it is the one uninstalled further down.
            Bundle bundle = findBundle(symbolicName);
            if (bundle == null) {
                throw notFoundException();
            }
            // A requested version that differs from the installed one selects that exact resource.
            // A null version, or one equal to the installed version, selects the highest available
            // instead. For example, with 1.0.0 installed, a request for 1.2.0 picks 1.2.0 if
            // listed and otherwise ends in not found. A request for 1.0.0 picks the newest, such
            // as 1.3.0.
            if (version != null && version.compareTo(bundle.getVersion())!=0){
                for (Resource r : resources) {
                    if (r.getVersion().compareTo(version)==0){
                        resource = r;
                        break;
                    }
                }
            } else {
                for (Resource r : resources) {
                    // Starts from the first resource and then keeps whichever has the higher
                    // version.
                    if (resource==null || r.getVersion().compareTo(resource.getVersion()) > 0) {
                        resource = r;
                    }
                }                
            }
            
            if (resource==null) {
                throw notFoundException();
            }
            
            Resolver resolver = repoAdmin.resolver();
            resolver.add(resource);
            // Resolution is checked before the uninstall, so an unresolvable target leaves the
            // installed bundle untouched.
            if (resolver.resolve() == false) {
                throw new UnsatisfiedRequirementsException(resolver);
            }
            bundle.uninstall();
            // The uninstall changed the framework, and deploy needs a resolve made after it.
            resolver.resolve();
            resolver.deploy(DEPLOY_FLAGS);
            
        } catch(ApiException e) {
            throw e;
        } catch(Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            if (lock) {
                info.unlock();
            }
        }
    }

    @Override
    @CheckedAccess(admin=true)
    public void updateAll() {
        boolean lock = false;
        try {
            lock = info.longLock();
            if (!lock) {
                throw new ObrLockException();
            }

            RepositoryAdmin repoAdmin = info.getRepositoryAdmin();
            
            Repository repo = repoAdmin.addRepository("dbmaster-obr://0/");
            info.setRemoteVersion(repo.getLastModified());
            
            // Maps symbolic name to locally installed resource; if a name appears twice, the later
            // entry wins.
            Map<String, Resource> installed = new HashMap<String, Resource>();

            for(Resource resource : repoAdmin.getLocalRepository().getResources()) {
                installed.put(resource.getSymbolicName(), resource);
            }

            Map<String, Resource> newest = new HashMap<String, Resource>();
            
            // Keeps, per symbolic name, the newest remote resource that is newer than the
            // installed one. With a 1.0 installed and a 0.9, 1.1 and 1.4 remote, a 1.4 is kept.
            // Names that are not installed are ignored.
            for(Resource resource : repo.getResources()) {
                Resource installedResource = installed.get(resource.getSymbolicName());
                if(installedResource != null 
                        && resource.getVersion().compareTo(installedResource.getVersion()) > 0) {
                    Resource newestResource = newest.get(resource.getSymbolicName());
                    if (newestResource == null 
                            || resource.getVersion().compareTo(newestResource.getVersion()) > 0) {
                        newest.put(resource.getSymbolicName(), resource);
                    }
                }
            }
            
            // Each upgrade is resolved on its own. The first unresolvable one throws, and upgrades
            // already deployed in earlier iterations stay in place.
            for(Resource resource : newest.values()) {
                Resource installedResource = installed.get(resource.getSymbolicName());
                Resolver resolver = repoAdmin.resolver();
                resolver.add(resource);
                if (resolver.resolve()) {
                    // Removes the old bundle by exact name and version through uninstall, which
                    // throws not found if no such bundle is in the framework.
                    uninstall(installedResource.getSymbolicName(),installedResource.getVersion().toString());
                    // Resolves again after the uninstall, for the same reason as in update.
                    resolver.resolve();
                    resolver.deploy(DEPLOY_FLAGS);
                } else {
                    throw new UnsatisfiedRequirementsException(resolver);
                }
            }

        } catch(ApiException e) {
            throw e;
        } catch(Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            if (lock) {
                info.unlock();
            }
        }
    }

    @Override
    @CheckedAccess(admin=true)
    public void uninstall(String symbolicName, String version) {
        // The version must match the installed bundle exactly; a malformed version string makes
        // parseVersion throw before any lookup.
        Bundle bundle = findBundle(symbolicName, Version.parseVersion(version));
        if (bundle == null) {
            throw notFoundException();
        } else {
            try {
                bundle.uninstall();
            } catch (BundleException e) {
                // Framework failures are rethrown as IllegalStateApiException, keeping the
                // BundleException as cause.
                throw new IllegalStateApiException(e);
            }
        }
    }

    @Override
    @CheckedAccess(admin=true)
    public void enable(String symbolicName, String version) {
        Bundle bundle = findBundle(symbolicName, Version.parseVersion(version));
        if (bundle == null) {
            throw notFoundException();
        } else {
            try {
                // Starts the bundle matched by exact name and version, converting framework errors
                // the same way as uninstall.
                bundle.start();
            } catch (BundleException e) {
                throw new IllegalStateApiException(e);
            }
        }
    }

    @Override
    @CheckedAccess(admin=true)
    public void disable(String symbolicName, String version) {
        Bundle bundle = findBundle(symbolicName, Version.parseVersion(version));
        if (bundle == null) {
            throw notFoundException();
        } else {
            try {
                // Stops the matched bundle; the bundle stays installed and can be started again
                // through enable.
                bundle.stop();
            } catch (BundleException e) {
                throw new IllegalStateApiException(e);
            }
        }
    }

    @Override
    @CheckedAccess(admin=true)
    public void abort() {
    }
    
    private Bundle findBundle(String symbolicName, Version version) {
        // Returns the first bundle whose name and version both match exactly, skipping bundle 0
        // and reference: locations.
        for (Bundle bundle : bootstrapper.getBundleContext().getBundles()) {
            if (bundle.getBundleId() != 0
                    && !bundle.getLocation().startsWith("reference:")) {
                if (bundle.getSymbolicName().equals(symbolicName)
                        && bundle.getVersion().compareTo(version)==0) {
                    return bundle;
                }
            }
        }
        return null;
    }

    private Bundle findBundle(String symbolicName) {
        // Name-only lookup: returns the first matching bundle in framework order, whatever its
        // version.
        for (Bundle bundle : bootstrapper.getBundleContext().getBundles()) {
            if (bundle.getBundleId() != 0
                    && !bundle.getLocation().startsWith("reference:")) {
                if (bundle.getSymbolicName().equals(symbolicName)) {
                    return bundle;
                }
            }
        }
        return null;
    }
    
    private RuntimeException notFoundException(){
        return new IllegalArgumentApiException("Resource is not found");
    }    
}
