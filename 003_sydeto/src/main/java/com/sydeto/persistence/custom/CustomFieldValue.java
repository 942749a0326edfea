/*
 * Holds one custom field value as an embeddable row, kept together with its entity type and the
 * time and user of its last change. The constructor picks the typed column from the Java type of
 * the value and leaves the other columns null. getValue reads the columns in a fixed order and
 * returns the first that is not null. So a value comes back as a String, Long, Double, Date or
 * Boolean, whatever type was put in.
 */
package com.sydeto.persistence.custom;

import com.sydeto.service.core.exception.IllegalArgumentApiException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One custom field value, a row of CUSTOMFIELD_VALUE. Exactly one of the typed columns holds the
 * value: whole numbers are kept as Long, other numbers as Double.
 */
@Embeddable
public class CustomFieldValue implements Serializable {

    private static final long serialVersionUID = 6455012427353813346L;

    @Column(name = "ENTITY_TYPE", length = 64, nullable = false)
    String entityType;

    @Column(name = "TEXT_VALUE", length = 4000)
    String textValue;

    @Column(name = "INT_VALUE")
    Long intValue;

    @Column(name = "FLOAT_VALUE")
    Double floatValue;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TIME_VALUE")
    Date timeValue;

    @Column(name = "FLAG_VALUE")
    Boolean flagValue;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "UPDATED_AT")
    Date updatedAt;

    @Column(name = "UPDATED_BY", length = 15)
    String updatedBy;

    protected CustomFieldValue() {
    }

    /**
     * The stamp is taken when the object is built. A null value falls to the last branch, so
     * callers must pass a value that is not null.
     */
    CustomFieldValue(String entityType, Object value, String updatedBy) {
        this.entityType = entityType;
        this.updatedAt = new Date();
        this.updatedBy = updatedBy;
        if (value instanceof String) {
            textValue = (String) value;
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            // Integer 5 is kept as 5L. BaseCustomEntity builds a value and compares getValue(), so
            // putting 5 over a stored 5L counts as unchanged.
            intValue = ((Number) value).longValue();
        } else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            // Precision can be lost: Float 0.1f becomes 0.10000000149011612, and a BigDecimal is
            // cut to the nearest double.
            floatValue = ((Number) value).doubleValue();
        } else if (value instanceof Date) {
            // Copied, so later changes to the caller's Date do not alter the stored value.
            timeValue = new Date(((Date) value).getTime());
        } else if (value instanceof Boolean) {
            flagValue = (Boolean) value;
        } else {
            throw new IllegalArgumentApiException("Unsupported custom value type " + value.getClass().getName());
        }
    }

    /**
     * Text is checked first and flag last. A row with every column null gives null.
     */
    public Object getValue() {
        return textValue != null ? textValue : intValue != null ? intValue : floatValue != null ? floatValue
                : timeValue != null ? timeValue : flagValue;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }
}
