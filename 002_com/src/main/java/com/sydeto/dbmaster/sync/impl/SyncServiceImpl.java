/*
 * Stores and reads back sync comparison results. saveSession copies a SyncSession's parameters and
 * its tree of SyncPair objects into DbmSyncSession, DbmSyncPair and DbmSyncAttribute entities,
 * keeping only selected, non-equal pairs and attributes. The read methods rebuild SyncSession
 * objects from those entities, with an applyChanges that does nothing. Preview HTML comes from
 * Groovy scripts in the "sync-history" tool bundle, whose "summaryGenerator" binding renders a
 * session; model previews are cached in the session's "PREVIEW" parameter. getSyncPairsByName
 * finds stored pairs by a path of type/name steps through a generated native join.
 */
package com.sydeto.dbmaster.sync.impl;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.sync.api.SummaryGenerator;
import com.sydeto.dbmaster.sync.api.SyncAttributePair;
import com.sydeto.dbmaster.sync.api.SyncPair;
import com.sydeto.dbmaster.sync.api.SyncService;
import com.sydeto.dbmaster.sync.api.SyncSession;
import com.sydeto.dbmaster.sync.model.DbmSyncAttribute;
import com.sydeto.dbmaster.sync.model.DbmSyncPair;
import com.sydeto.dbmaster.sync.model.DbmSyncSession;
import com.sydeto.scripting.api.impl.ScriptFactoryManager;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.tools.model.ToolConfig;
import com.sydeto.tools.osgi.OsgiToolBootstrapper;
import com.google.common.base.Preconditions;
import com.google.inject.persist.Transactional;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncServiceImpl extends AbstractService implements SyncService {
    /**
     * Session parameter key holding the cached model preview HTML.
     */
    private static final String PREVIEW_HTML = "PREVIEW";

    private final Logger logger = LoggerFactory.getLogger(SyncService.class);

	@Transactional
	public long saveSession(SyncSession session, String sessionType) {
		DbmSyncSession dbSession = new DbmSyncSession();
		dbSession.setProject(getContext().getCurrentProject());
		dbSession.setSessionType(sessionType);
        
        // Parameters become custom data on the entity and come back as parameters in
        // convertToPojoSession.
        for (Map.Entry<String,Object> entry : session.getAllParameters().entrySet()){
            dbSession.setCustomData(entry.getKey(),entry.getValue());
        }
		
		// The session is persisted before the pair tree is built, since every converted pair
		// references it; setRootPair is applied afterwards to the managed entity in the same
		// transaction.
		getEm().persist(dbSession);
		

		SyncPair rootPair = session.getSyncResult();
		DbmSyncPair dbPair = convertToDatabase(rootPair,dbSession);
		
		
		getEm().persist(dbPair);
		dbSession.setRootPair(dbPair);
		
		// This is the id that findSessionById takes.
		return dbSession.getId();
	}

	/**
	 * Recursive copy; an unselected or EQUALS child is dropped together with its whole subtree, so
	 * a child marked EQUALS whose own children differ stores none of them.
	 */
	private DbmSyncPair convertToDatabase(SyncPair pair, DbmSyncSession dbSession) {
		DbmSyncPair dbPair = new DbmSyncPair();
		dbPair.setChangeType(pair.getChangeType());
		dbPair.setObjectType(pair.getObjectType());
		dbPair.setSession(dbSession);
		
		dbPair.setSourceName(pair.getSourceName());
		dbPair.setTargetName(pair.getTargetName());
		dbPair.setSourceIndex(pair.getSourceIndex());
		dbPair.setTargetIndex(pair.getTargetIndex());
		dbPair.setError(pair.getError());

		// Children are appended to the entity's own lists, so these lists must already exist on a
		// new DbmSyncPair.
		List<DbmSyncPair> dbChildList = dbPair.getChildPairs();
		for (SyncPair child:pair.getChildren()){
			if (child.isSelected() && child.getChangeType() != SyncPair.ChangeType.EQUALS){
				DbmSyncPair dbChild = convertToDatabase(child, dbSession);
				dbChild.setParent(dbPair);
				dbChildList.add(dbChild);
			}
		}
		
		List<DbmSyncAttribute> dbAttributeList = dbPair.getAttributes();
		for (SyncAttributePair attribute:pair.getAttributes()){
			if (attribute.isSelected() && attribute.getChangeType() != SyncAttributePair.AttributeChangeType.EQUALS) {
				DbmSyncAttribute dbAttribute = new DbmSyncAttribute();
				dbAttribute.setAttributeName(attribute.getAttributeName());
				dbAttribute.setChangeType(attribute.getChangeType());
				// Values are stored as strings, with null kept as null, so convertToPojo gets
				// strings back whatever the original value types were.
				dbAttribute.setSourceValue(toString(attribute.getSourceValue()));
				dbAttribute.setTargetValue(toString(attribute.getTargetValue()));
				dbAttribute.setSyncPair(dbPair);
				dbAttributeList.add(dbAttribute);
			}
		}
		
		return dbPair;
	}
	
	/**
	 * The second argument goes to the SyncPair constructor; recursive calls pass the pair under
	 * construction, and top-level callers pass null.
	 */
	private SyncPair convertToPojo(DbmSyncPair dbPair,SyncPair childPair) {
	    SyncPair pair = new SyncPair(childPair);
	    pair.setChangeType(dbPair.getChangeType());
	    pair.setObjectType(dbPair.getObjectType());
	    pair.setSourceName(dbPair.getSourceName());
	    pair.setTargetName(dbPair.getTargetName());
	    pair.setSourceIndex(dbPair.getSourceIndex());
	    pair.setTargetIndex(dbPair.getTargetIndex());
	    pair.setError(dbPair.getError());
	    // The sync date is the creation time of the stored pair.
	    pair.setSyncDate(dbPair.getCreated());
	    
	    List<SyncPair> childList = new ArrayList<>();
	    for (DbmSyncPair dbChild:dbPair.getChildPairs()){
	        SyncPair child = convertToPojo(dbChild,pair);
	        childList.add(child);
	    }
	    pair.setChildPairs(childList);
	    
	    List<SyncAttributePair> attributeList = new ArrayList<>();
	    for (DbmSyncAttribute dbAttr:dbPair.getAttributes()){
	        // Only the name and the two values are restored; the stored attribute change type is
	        // not passed to the constructor.
	        SyncAttributePair attribute = new SyncAttributePair(
	                dbAttr.getAttributeName(),
	                dbAttr.getSourceValue(), 
	                dbAttr.getTargetValue());
	        attributeList.add(attribute);
	    }
	    pair.setAttributes(attributeList);
	    pair.refreshFlags();
	    logger.debug("{} -> {}",dbPair,pair);
	    return pair;
	}

	protected SyncSession convertToPojoSession(DbmSyncSession dbSession, boolean includePairs) {
		// Anonymous subclass with an empty applyChanges, so a restored session cannot reapply its
		// changes.
		SyncSession session = new SyncSession(null){
			@Override
			public void applyChanges() {
			}
	    };
	    
	    if (includePairs) {
	        SyncPair syncPair = convertToPojo(dbSession.getRootPair(),null);
	        session.setSyncResult(syncPair);
	    }
	    
	    // Custom data is copied first and the four metadata keys are set after it, so a stored
	    // parameter named "type", for example, is replaced by the session type.
	    for (Map.Entry<String, Object> entry:dbSession.getCustomMap().entrySet()){
	        session.setParameter(entry.getKey(),entry.getValue());
	    }
	    
	    // important metadata
	    session.setParameter("date", dbSession.getCreated()); 
	    session.setParameter("author", dbSession.getCreateAuthor()); 
	    session.setParameter("type", dbSession.getSessionType());
	    session.setParameter("id", dbSession.getId());
	    
	    return session;
	}
	private String toString(Object sourceValue) {
		return sourceValue==null? null : sourceValue.toString();
	}

    @Override
    @Transactional
    public List<SyncSession> getSessions(QueryRequest request, boolean includePairs) {
        EntityManager em = getEm();
        // Filters sessions by the current project id.
        TypedQuery<DbmSyncSession> query = em.createNamedQuery("DbmSyncSession.findByType",DbmSyncSession.class);
        query.setParameter("project_id",getContext().getCurrentProjectId());
        List<DbmSyncSession> dbResultList = query.getResultList();
        List<SyncSession> resultList = new ArrayList<SyncSession>(dbResultList.size());
        for (DbmSyncSession dbSession:dbResultList){
            SyncSession session = convertToPojoSession(dbSession,includePairs);
            resultList.add(session);
        }
        return resultList;
    }
    
    @Override
    @Transactional
    public SyncSession findSessionById(long sessionId, boolean includePairs) {
        DbmSyncSession session = BaseServiceImpl.findEntityById(getEm(), DbmSyncSession.class, sessionId);
        return convertToPojoSession(session,includePairs);
    }

    /**
     * Convenience overload; a null entry name selects the default preview script.
     */
    public String generateSyncSessionPreviewHtml(SyncSession syncSession, boolean showChangesOnly){
        return generateSyncSessionPreviewHtml(null, syncSession, showChangesOnly);
    }
    
    @Override
    @Transactional
    @CheckedAccess(roles = {Permission.Role.READONLY, Permission.Role.CONTRIBUTOR, Permission.Role.FULL_CONTROL})
    public String generateSyncSessionPreviewHtml(String entryName, SyncSession syncSession, boolean showChangesOnly){
        // A root pair of EQUALS returns a fixed message without loading any script.
        if (syncSession.getSyncResult().getChangeType() == SyncPair.ChangeType.EQUALS) {
            return "<div style=\"padding:10px;\">No changes were found</div>";
        }
        
        if (entryName==null){
            entryName = "/preview-generator.groovy";
        }
        
        // Only the model preview script uses the cache: the first call renders and stores the HTML
        // in the session, and later calls on the same SyncSession object return it even if
        // showChangesOnly differs.
        boolean modelPreview = "/preview-model-generator.groovy".equals(entryName);
        if (modelPreview) {
            String preview = (String)syncSession.getParameter(PREVIEW_HTML);
            if (preview!=null) {
                return preview;
            }
        }
        
        SummaryGenerator generator = getSummaryGenerator(entryName);
        generator.setParameter("showChangesOnly",showChangesOnly);
        String generateSummary = generator.generateSummary(syncSession);
        if (modelPreview) {
            syncSession.setParameter(PREVIEW_HTML, generateSummary);
        }
        return generateSummary;
    }

    /**
     * The script is looked up and evaluated again on each call; a missing "sync-history" tool or a
     * missing entry in its bundle throws EntityNotFoundApiException.
     */
    @Transactional
    @CheckedAccess(roles = {Permission.Role.READONLY, Permission.Role.CONTRIBUTOR, Permission.Role.FULL_CONTROL})
    public SummaryGenerator getSummaryGenerator(String templateName) {
        OsgiToolBootstrapper pluginBootstrapper = injector.getInstance(OsgiToolBootstrapper.class);
        ToolConfig toolConfig = pluginBootstrapper.getToolConfig("sync-history");
        if (toolConfig == null){
            throw new EntityNotFoundApiException(ToolConfig.class,"sync-history");
        }
        URL scriptUrl = toolConfig.getBundle().getEntry(templateName);
        if (scriptUrl == null){
            throw new EntityNotFoundApiException(File.class,templateName);
        }
        return (SummaryGenerator)new ScriptFactoryManager()
                .scriptFromUrl(scriptUrl)
                .eval()
                .getBinding("summaryGenerator");

    }
    
    @Override
    @Transactional
    @CheckedAccess(roles = {Permission.Role.READONLY, Permission.Role.CONTRIBUTOR, Permission.Role.FULL_CONTROL})
    public List<SyncPair> getSyncPairsByName(String ... typeName) {
        // Arguments alternate type and name from the outermost ancestor down to the wanted pair,
        // such as ("Database","db1","Table","t1"); an odd count or fewer than two is rejected.
        Preconditions.checkArgument(typeName.length>=2 && ((typeName.length & 1) == 0),"illegal argument length");
        
        Long projectId = getContext().getCurrentProjectId();
        
        EntityManager em = getEm();
        StringBuilder sql = new StringBuilder();
        // Example: four arguments give targetIndex 1, so p1 is selected and joined to its session,
        // p0 is joined as p1's parent with type0/name0, and p1 is filtered by type1/name1 and the
        // project.
        int targetIndex  = typeName.length/2-1;
        sql.append("select p"+targetIndex+".* from dbm_sync_pair p"+targetIndex+" ");
        sql.append("inner join DBM_SYNC_SESSION ss on ss.id = p"+targetIndex+".session_id ");
        int prevId = targetIndex;
        // Each step joins the next ancestor through p(i+1).parent_pair_id = p(i).id, and a name
        // matches either source_name or target_name, so a pair is found whichever side it came
        // from.
        for (int i=targetIndex-1;i>=0;i--){
            sql.append("inner join dbm_sync_pair p"+i+" on ");
            sql.append("p"+prevId+".parent_pair_id = p"+i+".id and ");
            sql.append("p"+i+".object_type=:type"+i + " and (");
            sql.append("p"+i+".source_name=:name"+i);
            sql.append(" or ");
            sql.append("p"+i+".target_name=:name"+i);
            sql.append(") ");
            prevId = i;
        }
        sql.append("where ");
        sql.append("ss.project_id = :projectId and ");
        sql.append("p"+targetIndex+".object_type=:type"+targetIndex + " and (");
        sql.append("p"+targetIndex+".source_name=:name"+targetIndex);
        sql.append(" or ");
        sql.append("p"+targetIndex+".target_name=:name"+targetIndex);
        sql.append(")");
        
        // Types, names and the project id are bound as parameters; only aliases and numeric
        // indexes go into the SQL text.
        Query q = em.createNativeQuery(sql.toString(), DbmSyncPair.class);
        q.setParameter("projectId", projectId);
        for (int i=targetIndex;i>=0;i--){
            q.setParameter("type"+i, typeName[i*2]);
            q.setParameter("name"+i, typeName[i*2+1]);
        }
        List<DbmSyncPair> dbmSyncPairs = q.getResultList();
        List<SyncPair> syncPairs = new ArrayList<>(dbmSyncPairs.size());
        for (DbmSyncPair dbmSyncPair : dbmSyncPairs){
            // Passing null leaves each returned pair without a link to its stored parent, though
            // its own children are rebuilt.
            syncPairs.add(convertToPojo(dbmSyncPair,null));
        }
        return syncPairs;
    }

    @Override
    @Transactional
    public String generateSyncSessionPreviewHtml(List<SyncSession> syncSessionList, boolean showChangesOnly) {
        StringBuilder builder = new StringBuilder();
        for (SyncSession syncSession:syncSessionList) {
            builder.append(generateSyncSessionPreviewHtml(syncSession, showChangesOnly));
        }
        return builder.toString();
    }
    
}
