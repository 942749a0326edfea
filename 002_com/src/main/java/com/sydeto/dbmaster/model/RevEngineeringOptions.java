package com.sydeto.dbmaster.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * What to read when a data source is reverse engineered: the database (catalog) on the
 * connection and the raw options text of the data source.
 */
@Embeddable
public class RevEngineeringOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "\"DATABASE\"", length = 255)
    String database;

    @Column(name = "CONFIG", length = 4000)
    String rawConfig;

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getRawConfig() {
        return rawConfig;
    }

    public void setRawConfig(String rawConfig) {
        this.rawConfig = rawConfig;
    }
}
