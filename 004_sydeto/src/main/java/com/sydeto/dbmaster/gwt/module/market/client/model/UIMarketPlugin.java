/*
 * Holds one market plugin entry for the client: its identity, display text, size, group and flags
 * telling which operations apply to it. Values are filled through plain setters. The generic get
 * maps five property keys to fields so callers can read values by key, and any other key is passed
 * to the parent class.
 */
package com.sydeto.dbmaster.gwt.module.market.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

public class UIMarketPlugin extends UIBaseEntity {
    /**
     * Keys accepted by get; changing a value here changes the key every caller of get must pass.
     */
    public static final String PRESENTATION_NAME = "name";
    public static final String VERSION = "version";
    public static final String GROUP = "group";
    public static final String SIZE = "size";
    public static final String SHORT_DESCRIPTION = "short";
    
    private String symbolicName;
    private String presentationName;
    private String shortDescription;
    private String description;
    private String version;
    /**
     * Primitive, so it reads as 0 until set; get boxes it to a Long.
     */
    private long size;
    private String group;
    /**
     * Unlike the other flags this is a Boolean object, so it stays null until set and isEnabled
     * then returns null, which throws if a caller unboxes it.
     */
    private Boolean enabled;
    private boolean canUninstall;
    private boolean canUpdate;
    private boolean canInstall;
    private boolean warnings;
    private String extraDescription;
    
    @Override
    @SuppressWarnings("unchecked")
    public <X> X get (String property) {
        if (PRESENTATION_NAME.equals(property)) {
            return (X)presentationName;
        } else if (VERSION.equals(property)) {
            return (X)version;
        } else if (SIZE.equals(property)) {
            return (X)(Long.valueOf(size));
        } else if (GROUP.equals(property)) {
            return (X)group;
        } else if (SHORT_DESCRIPTION.equals(property)) {
            return (X)shortDescription;
        }
        // Fields without a key above (symbolicName, description, extraDescription, warnings,
        // enabled, the can-flags) are not returned by this method; their keys are resolved by the
        // parent class.
        return super.get(property);
    }
    
    public String getPresentationName() {
        return presentationName;
    }
    public void setPresentationName(String presentationName) {
        this.presentationName = presentationName;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }
    public String getSymbolicName() {
        return symbolicName;
    }
    public void setSymbolicName(String symbolicName) {
        this.symbolicName = symbolicName;
    }
    public Boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
    public boolean isCanUninstall() {
        return canUninstall;
    }
    public void setCanUninstall(boolean canUninstall) {
        this.canUninstall = canUninstall;
    }
    public boolean isCanUpdate() {
        return canUpdate;
    }
    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }
    public boolean isCanInstall() {
        return canInstall;
    }
    public void setCanInstall(boolean canInstall) {
        this.canInstall = canInstall;
    }
    public String getGroup() {
        return group;
    }
    public void setGroup(String group) {
        this.group = group;
    }
    public String getShortDescription() {
        return shortDescription;
    }
    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }
    public String getExtraDescription() {
        return extraDescription;
    }
    public void setExtraDescription(String extraDescription) {
        this.extraDescription = extraDescription;
    }
	public boolean isWarnings() {
		return warnings;
	}
	public void setWarnings(boolean warnings) {
		this.warnings = warnings;
	}

}
