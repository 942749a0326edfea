/*
 * Client entity for a model that owns a list of data sources and presents itself to GXT tree
 * widgets as a TreeModel root. refreshTo copies another model's fields and rebuilds the data
 * source list from new copies, so later edits to those copies leave the source model untouched.
 * The tree methods only read the datasources list: add, insert, remove, removeAll, setParent and
 * the change-listener methods do nothing, and getParent returns null. findByName and findById scan
 * the same list in order.
 */
package com.sydeto.dbmaster.gwt.module.database.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.extjs.gxt.ui.client.data.ChangeEvent;
import com.extjs.gxt.ui.client.data.ChangeListener;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.TreeModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class UIModel extends UIModelObject implements TreeModel {
    
    public static final String RPC_ID = "model";

    public static final String NAME = "name";

    protected String name;
    
    protected String description;

    protected boolean readonlyConfig;

    protected Date lastSynch;

    /**
     * May be null, which hasChildren checks for. getChild, getChildCount, indexOf, isLeaf,
     * findByName and findById use it directly, so callers must make sure it is set before calling
     * them.
     */
    protected List<UIModelDataSource> datasources;
    
    public Date getLastSynch() {
        return lastSynch;
    }

    /**
     * Only the name key is answered here; every other key goes to the superclass.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if(NAME.equals(property)){
            return (X) this.name;
        }
        return super.get(property);
    }

    /**
     * Throws ClassCastException unless model is a UIModel.
     */
    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        UIModel m = (UIModel) model;
        this.name = m.name;
        this.description = m.description;
        readonlyConfig = m.readonlyConfig;
        this.lastSynch = m.lastSynch;
        // If the source has no list, this leaves datasources null; otherwise the block below
        // overwrites it.
        this.datasources = m.datasources;
    
        // Replace the shared list with fresh copies of each data source
        if (m.getDataSources()!=null) {
            List<UIModelDataSource> newDsList = new ArrayList<UIModelDataSource>();
            for (UIModelDataSource ds : m.getDataSources()) {
                // Each copy is a separate object filled by UIModelDataSource.refreshTo, so the
                // list and its elements are no longer shared with the source model.
                UIModelDataSource newDs = new UIModelDataSource();
                newDs.refreshTo(ds);
                newDsList.add(newDs);
            }
            setDataSources(newDsList);
        }
    }

    public void setLastSynch(Date lastSynch) {
        this.lastSynch = lastSynch;
    }

    @Override
    public String getName(){
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Adds NAME to the collection the superclass returns, so that collection must accept
     * additions, or add throws UnsupportedOperationException.
     */
    @Override
    public Collection<String> getPropertyNames() {
        Collection<String> properties = super.getPropertyNames();
        properties.add(NAME);
        return properties;
    }
    
    @Override
    public String getRpcId() {
        return RPC_ID;
    }

    /**
     * True for any non-null list, even an empty one, while isLeaf treats an empty list as a leaf,
     * so an empty model reports both.
     */
    public boolean hasChildren() {
        return datasources != null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isReadonly() {
        return readonlyConfig;
    }
    
    public void setReadonly(boolean readonlyConfig) {
        this.readonlyConfig = readonlyConfig;
    }

    public List<UIModelDataSource> getDataSources() {
        return datasources;
    }
    
    public void setDataSources(List<UIModelDataSource> datasources) {
        this.datasources = datasources;
    }

    /**
     * Matches case-insensitively, so MyDs finds a source named mydS. The first match wins among
     * duplicates, and null is returned when nothing matches. Every data source in the list must
     * have a non-null name, since getName is dereferenced.
     */
    public UIModelDataSource findByName(String name) {
        for(UIModelDataSource ds : datasources){
            if(ds.getName().equalsIgnoreCase(name)){
                return ds;
            }
        }
        return null;
    }
    
    /**
     * Compares entity ids with ==, returns the first match and returns null when no source has
     * that id.
     */
    public UIModelDataSource findById(long childId) {
        for(UIModelDataSource ds : datasources){
            if(ds.getId() == childId){
                return ds;
            }
        }
        return null;
    }
    
    
    // ---------------------- TreeModel emulation ---------------------- 
    
    // Nothing to do
    
    @Override
    public void addChangeListener(ChangeListener... listener) {}

    // Nothing to do

    @Override
    public void removeChangeListener(ChangeListener... listener) {}

    // Nothing to do
    
    @Override
    public void removeChangeListeners() {}

    // Nothing to do
    
    @Override
    public void setSilent(boolean silent) {}

    // Nothing to do
    
    @Override
    public void notify(ChangeEvent event) {}

    /**
     * Does nothing, so tree code cannot add children this way; children come only from the
     * datasources list.
     */
    @Override
    public void add(ModelData child) {
    }

    @Override
    public ModelData getChild(int index) {
        return datasources.get(index);
    }

    @Override
    public int getChildCount() {
        return datasources.size();
    }

    /**
     * The double cast returns the datasources list itself, not a copy, so changes made through the
     * returned list change the model.
     */
    @SuppressWarnings("unchecked") 
    @Override
    public List<ModelData> getChildren() {
        return (List<ModelData>) (List<?>) datasources;
    }

    /**
     * Null marks the model as a tree root.
     */
    @Override
    public TreeModel getParent() {
        return null;
    }

    @Override
    public int indexOf(ModelData child) {
        return datasources.indexOf(child);
    }

    @Override // Nothing to do 
    public void insert(ModelData child, int index) {
    }

    @Override
    public boolean isLeaf() {
        return datasources.isEmpty();
    }

    @Override // Nothing to do
    public void remove(ModelData child) {
    }

    @Override // Nothing to do
    public void removeAll() {
    }

    @Override // Nothing to do
    public void setParent(TreeModel parent) {
    }

    /**
     * isModel and isDataSource serve as kind tests without instanceof: a model returns itself here
     * and null from isDataSource.
     */
    @Override
    public UIModel isModel() {
        return this;
    }

    @Override
    public UIModelDataSource isDataSource() {
        return null;
    }
}
