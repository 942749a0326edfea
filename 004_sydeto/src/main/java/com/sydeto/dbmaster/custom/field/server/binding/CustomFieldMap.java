/*
 * Carries one custom entity class that was registered through CustomFieldMapModule.map.
 */
package com.sydeto.dbmaster.custom.field.server.binding;

import com.sydeto.persistence.custom.BaseCustomEntity;

interface CustomFieldMap {
    Class<? extends BaseCustomEntity> getServerClass();
}
