/*
 * Installs or replaces the bundle whose symbolic name is dbmaster-api, taken from the dbmaster OBR
 * repository. Both public methods hold the long lock of the shared ObrRepoInfo for every step.
 * They register the remote repository, record its last-modified value, and pick the highest
 * available dbmaster-api version. That version must match the running application's major and
 * minor version. The update path also finds and uninstalls the currently installed bundle before
 * resolving and deploying the new one with Resolver.START. ApiExceptions pass through unchanged
 * and other exceptions are wrapped in IllegalArgumentException.
 */
package com.sydeto.dbmaster.market.impl;

import com.sydeto.service.core.exception.ApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.tools.osgi.DbMasterApiService;
import com.sydeto.tools.osgi.ObrRepoInfo;
import com.sydeto.tools.osgi.ObrLockException;
import com.sydeto.tools.osgi.OsgiToolBootstrapper;
import com.sydeto.tools.osgi.UnsatisfiedRequirementsException;
import com.sydeto.util.VersionHelper;
import com.google.inject.Inject;

import org.apache.felix.bundlerepository.Repository;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class DbMasterApiServiceImpl implements DbMasterApiService {
    @Inject
    ObrRepoInfo info;
    @Inject
    OsgiToolBootstrapper bootstrapper;
    
    @Override
    public void updateDbMasterApi() {
        // Set only after longLock succeeds, so the finally block releases only a lock this call
        // actually holds.
        boolean lock = false;
        try{
            lock = info.longLock();
            if (!lock){
                throw new ObrLockException();
            }

            RepositoryAdmin repoAdmin = info.getRepositoryAdmin();
            
            Repository repo = repoAdmin.addRepository("dbmaster-obr://0/");
            // Stores the remote repository's last-modified value in the shared info, before any
            // resource is looked up.
            info.setRemoteVersion(repo.getLastModified());

            Resource[] resources = repoAdmin.discoverResources("(symbolicname=dbmaster-api)");
            if (resources.length == 0) {
                throw notFoundException();
            };
            Resource resource = resources[0];
            // Keeps the highest version seen: for 1.2.0, 1.3.1 and 1.3.0 this picks 1.3.1. On a
            // tie the earlier entry stays.
            for (int i = 1; i < resources.length; i++) {
                if (resources[i].getVersion().compareTo(resource.getVersion())>0){
                    resource = resources[i];
                }
            }
            
            // The version check runs before the installed bundle is touched, so a mismatch leaves
            // the current bundle in place.
            validateVersionApi(resource);

            Bundle bundle = findApiBundle("dbmaster-api");
            // Updating requires an installed dbmaster-api bundle; without one the call fails as
            // not found.
            if (bundle == null) {
                throw notFoundException();
            }
            bundle.uninstall();

            Resolver resolver = repoAdmin.resolver();
            resolver.add(resource);
            // A false result means the resource's requirements could not be satisfied; the
            // resolver is passed along so its failure details travel with the exception.
            if (resolver.resolve() == false) {
                throw new UnsatisfiedRequirementsException(resolver);
            }
            resolver.deploy(Resolver.START);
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
    
    private Bundle findApiBundle(String symbolicName) {
        // Returns the first match, skipping bundle 0 and any bundle whose location starts with
        // reference:.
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
    
    private void validateVersionApi(Resource resource){
        // Only major and minor are compared. With app version 2.4.7, a resource at 2.4.1 passes
        // and one at 2.5.0 throws.
        Version currentApiVersion = new Version(VersionHelper.getAppVersion().toString());
        if (!(currentApiVersion.getMajor() == resource.getVersion().getMajor() && 
                currentApiVersion.getMinor() == resource.getVersion().getMinor())){
            throw new IllegalArgumentApiException("Resource shoud be "+currentApiVersion+", but found "+resource.getVersion());
        }
    }
    
    private RuntimeException notFoundException(){
        return new IllegalArgumentApiException("Resource is not found");
    }

    @Override
    public void installDbMasterApi() {
        // Same sequence as updateDbMasterApi, except that no installed bundle is looked up or
        // uninstalled before deploying.
        boolean lock = false;
        try{
            lock = info.longLock();
            if (!lock){
                throw new ObrLockException();
            }
            
            RepositoryAdmin repoAdmin = info.getRepositoryAdmin();
            
            Repository repo = repoAdmin.addRepository("dbmaster-obr://0/");
            info.setRemoteVersion(repo.getLastModified());

            Resource[] resources = repoAdmin.discoverResources("(symbolicname=dbmaster-api)");
            if (resources.length == 0) {
                throw notFoundException();
            };
            Resource resource = resources[0];
            for (int i = 1; i < resources.length; i++) {
                if (resources[i].getVersion().compareTo(resource.getVersion())>0){
                    resource = resources[i];
                }
            }
            validateVersionApi(resource);

            Resolver resolver = repoAdmin.resolver();
            resolver.add(resource);
            if (resolver.resolve() == false) {
                throw new UnsatisfiedRequirementsException(resolver);
            }
            resolver.deploy(Resolver.START);
        } catch(ApiException e){
            throw e;
        } catch(Exception e) {
            throw new IllegalArgumentException(e);
        } finally {
            if (lock) {
                info.unlock();
            }
        }
    }

}
