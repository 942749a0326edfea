/*
 * Serves custom-field configuration to the GWT client: it lists a project's custom fields, builds
 * per-class display layouts for one editor, and updates or deletes single field configs.
 * getCustomDisplayConfig reads the user's display records and the project defaults, groups them by
 * lowercased class, creates and persists display records for any custom field of a requested class
 * that lacks one, then sorts each class list by position. The update and delete paths load the
 * entity, reject it when it belongs to another project, and pass the change to an
 * ICustomFieldService instance obtained on each call.
 */
package com.sydeto.dbmaster.custom.field.server.service;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.core.server.DisplayCustomFieldConfigConvertor;
import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.DisplayCustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.editor.model.UIDisplayCustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.sydeto.dbmaster.custom.field.server.api.ICustomFieldService;
import com.sydeto.dbmaster.custom.field.server.api.IGwtCustomFieldService;
import com.sydeto.dbmaster.custom.field.server.convertor.CustomFieldConfigConvertor;
import com.sydeto.dbmaster.custom.field.server.convertor.ServerCustomFieldMapper;
import com.sydeto.dbmaster.custom.field.server.handler.CustomFieldChangeType;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.helper.BaseServiceImpl;
import com.sydeto.util.InjectorUtil;
import com.google.inject.persist.Transactional;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class GwtCustomFieldServiceImpl extends AbstractService 
                                              implements   IGwtCustomFieldService {
    @Override
    public List<CustomFieldConfig> getCustomFieldConfig() {
        // Delegates to ICustomFieldService, looked up from the injector each time the method runs.
        return injector.getInstance(ICustomFieldService.class).getProjectCustomConfigList();
    }
    
    @Override 
    @CheckedAccess(roles={Permission.Role.CONTRIBUTOR,Permission.Role.FULL_CONTROL,Permission.Role.READONLY})
    @Transactional
    public HashMap<String,List<UIDisplayCustomFieldConfig>> getCustomDisplayConfig(String editorId,List<String> classes) {
        // Stays null when the context holds no user id; getDisplayCustomConfig then loads the
        // project defaults, so both lists below hold the same rows and any records created later
        // are saved with no user, as defaults.
        User user = null;
        if (getContext().getCurrentUserId()!= null){
            user = getContext().getCurrentUser();
        }
        Project project = getContext().getCurrentProject();
        ICustomFieldService customService = injector.getInstance(ICustomFieldService.class);
        List<CustomFieldConfig> customConfigs = customService.getProjectCustomConfigList();
        List<DisplayCustomFieldConfig> displayConfigs = getDisplayCustomConfig(user,project);
        // Project-wide defaults, used only to seed the settings of display records created below.
        List<DisplayCustomFieldConfig> defaultDisplayConfigs = getDisplayCustomConfig(null,project);
        
        // LinkedHashMap keeps keys in insertion order: classes found in the user's records come
        // first, then requested classes not seen yet.
        HashMap<String,List<UIDisplayCustomFieldConfig>> panel = new LinkedHashMap<String, List<UIDisplayCustomFieldConfig>>();
        
        for(DisplayCustomFieldConfig r:displayConfigs){
            // Only records for the requested editor are kept.
            if (!editorId.equals(r.getEditorId())){
                continue;
            }
            // The key is the mapped client class id in lowercase, the same form used for the
            // requested classes below, so both land in one list.
            String clientClass = injector.getInstance(ServerCustomFieldMapper.class).getClientClazzId(r.getConfig().getClazz()).toLowerCase();
            
            if (!panel.containsKey(clientClass)){
                panel.put(clientClass, new ArrayList<UIDisplayCustomFieldConfig>());
            }
            List<UIDisplayCustomFieldConfig> configs = panel.get(clientClass);
            UIDisplayCustomFieldConfig cast = DisplayCustomFieldConfigConvertor.INSTANCE.toClient(r, null);
            // The converted UI object carries the custom field id so it can be matched against the
            // server configs further down.
            cast.setCustomFieldId(r.getConfig().getId());
            configs.add(cast);
        }
        
        // Groups the project's custom field configs by lowercased class name, for lookup per
        // requested class.
        Map<String,List<CustomFieldConfig>> type2customConfig = new LinkedHashMap<String, List<CustomFieldConfig>>();
        for(CustomFieldConfig cfc:customConfigs){
            String clazz = cfc.getClazz().toLowerCase();
            if (!type2customConfig.containsKey(clazz)){
                type2customConfig.put(clazz, new ArrayList<CustomFieldConfig>());
            }
            type2customConfig.get(clazz).add(cfc);
        }
        
        String panelId = editorId;
        
        for(String clazz:classes){
            // Lowercased so it matches the keys of both panel and type2customConfig.
            clazz=clazz.toLowerCase();
            // Every requested class gets an entry in the result; a class with no custom fields
            // keeps an empty list.
            if (!panel.containsKey(clazz)){
                panel.put(clazz, new ArrayList<UIDisplayCustomFieldConfig>());
            }
            final String serverClass = clazz;
            List<UIDisplayCustomFieldConfig> configs = panel.get(clazz);
            List<CustomFieldConfig> serverConfigs = type2customConfig.get(serverClass);
            if (serverConfigs == null) {
                continue;
            }
            
            // Pairs a UI config with a sort value; compareTo orders ascending, so the priority
            // queue polls the smallest value first.
            class Wrapper implements Comparable<Wrapper>{
                private UIDisplayCustomFieldConfig obj;
                private int value;
                @Override
                public int compareTo(Wrapper obj) {
                    return Integer.valueOf(value).compareTo(obj.value);
                }
                
                public Wrapper(UIDisplayCustomFieldConfig obj,int value) {
                    this.obj = obj;
                    this.value = value;
                }
                public UIDisplayCustomFieldConfig getObj() {
                    return obj;
                }
            }
            
            PriorityQueue<Wrapper> orderedConfigs = new PriorityQueue<Wrapper>();
            int index=0;
            // Existing entries are ranked by their position in the list, 0 to n-1, which follows
            // the query's row order rather than their stored index.
            for(UIDisplayCustomFieldConfig conf:configs){
                orderedConfigs.add(new Wrapper(conf,index++));
            }
            
            // create and persist display configs for custom fields that have none yet
            customfields: for(CustomFieldConfig cfc:serverConfigs){
                // A custom field that already has an entry in this class list is skipped; matching
                // is by custom field id.
                for(UIDisplayCustomFieldConfig dcfc:configs) {
                    if (cfc.getId()==dcfc.getCustomFieldId()) {
                        continue customfields;
                    }
                }
                // New records start editable, not fixed, shown, one column wide, owned by the
                // current user or null, and placed after everything queued so far: with two
                // existing entries valued 0 and 1, the new index is 2.
                DisplayCustomFieldConfig newDispConfig = new DisplayCustomFieldConfig();
                newDispConfig.setConfig(cfc);
                newDispConfig.setEditorId(panelId);
                newDispConfig.setEditable(true);
                newDispConfig.setFixed(false);
                newDispConfig.setShow(true);
                newDispConfig.setUser(user);
                newDispConfig.setIndex(orderedConfigs.size());
                newDispConfig.setColSpan((byte) 1);
                
                // When a project default exists for the same custom field, its flags, index and
                // column span replace the values above; only the first match is used.
                for (DisplayCustomFieldConfig def:defaultDisplayConfigs){
                    if (cfc.getId()!=def.getConfig().getId()){
                        continue;
                    }
                    newDispConfig.setEditable(def.isEditable());
                    newDispConfig.setFixed(def.isFixed());
                    newDispConfig.setShow(def.isShow());
                    newDispConfig.setIndex(def.getIndex());
                    newDispConfig.setColSpan(def.getColSpan());
                    break;
                }
                
                // Persisted inside the surrounding transaction, so a later call finds the record
                // and does not create it again.
                getEm().persist(newDispConfig);
                UIDisplayCustomFieldConfig cast = DisplayCustomFieldConfigConvertor.INSTANCE.toClient(newDispConfig, null);
                cast.setCustomFieldId(cfc.getId());
                // Queued by its stored index, so a default index of 0 places it among the first
                // entries.
                orderedConfigs.add(new Wrapper(cast,newDispConfig.getIndex()));
            }
            
            // The list object is the one held in panel, so refilling it in queue order updates the
            // result in place.
            configs.clear();
            while(!orderedConfigs.isEmpty()) {
                configs.add(orderedConfigs.poll().getObj());
            }
            
        }
        
        return panel;
    }

    /**
     * Loads display records by named query: with a null user, the defaults for the project;
     * otherwise that user's records in the project.
     */
    private final List<DisplayCustomFieldConfig> getDisplayCustomConfig(User user, Project project) {
        TypedQuery<DisplayCustomFieldConfig> query;
        if (user==null){
            query = getEm().createNamedQuery("DisplayCustomFieldConfig.findDefault", DisplayCustomFieldConfig.class);
        } else {
            query = getEm().createNamedQuery("DisplayCustomFieldConfig.find", DisplayCustomFieldConfig.class);
            query.setParameter("userId", user.getId());
        }
        query.setParameter("projectId", project.getId());
        return query.getResultList();
    }
    
    @Override
    @CheckedAccess(roles={Permission.Role.CONTRIBUTOR,Permission.Role.FULL_CONTROL})
    @Transactional
    public CustomFieldConfig updateCustomFieldConfig(UICustomFieldConfig model) {
        EntityManager em = getEm();
        // The entity is loaded by the model's id; a record from a project other than the current
        // one raises AuthorizationApiException before anything changes.
        CustomFieldConfig c = BaseServiceImpl.findEntityById(em, CustomFieldConfig.class, model.getId());
        if (c.getProject().getId()!=getContext().getCurrentProjectId().longValue()){
            throw new AuthorizationApiException();
        }
        // Detached from the entity manager before the client model is copied onto it, then saved
        // through ICustomFieldService, whose result is returned.
        BaseServiceImpl.detachEntity(em, c);
        
        CustomFieldConfigConvertor.INSTANCE.toServer(model, c, null);
        
        CustomFieldChangeType.changeType(c.getType(), CustomFieldConfigConvertor.enumCast(CustomFieldConfig.Type.class, model.getType())); 
        
        // PROJECT level clears the owner so the field applies project-wide; PERSONAL assigns the
        // current user only when no owner is set and keeps an existing one.
        if (model.getLevel() == UICustomFieldConfig.Level.PROJECT) {
            c.setUser(null);
        } else if (model.getLevel() == UICustomFieldConfig.Level.PERSONAL && c.getUser() == null) {
            c.setUser(InjectorUtil.getInstance(ISecurityContext.class).getCurrentUser());
        }
        
        return InjectorUtil.getInstance(ICustomFieldService.class).updateCustomFieldConfig(c);
    }
    
    @Override
    @CheckedAccess(roles={Permission.Role.CONTRIBUTOR,Permission.Role.FULL_CONTROL})
    @Transactional
    public void deleteCustomFieldConfig(UICustomFieldConfig model) {
        EntityManager em = getEm();
        CustomFieldConfig c = BaseServiceImpl.findEntityById(em, CustomFieldConfig.class, model.getId());
        // Same project check as in updateCustomFieldConfig.
        if (c.getProject().getId()!=getContext().getCurrentProjectId().longValue()){
            throw new AuthorizationApiException();
        }
        // System fields are refused with IllegalArgumentApiException; any other field is deleted
        // by id through ICustomFieldService.
        if (c.isSystem()) {
            throw new IllegalArgumentApiException("Can't delete system custom field");
        }
        InjectorUtil.getInstance(ICustomFieldService.class).deleteCustomFieldConfig(c.getId());
    }
}
