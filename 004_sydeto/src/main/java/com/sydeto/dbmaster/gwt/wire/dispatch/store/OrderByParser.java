/*
 * Turns a grid SortInfo into an OrderBy, sending fields with the custom- prefix to the custom
 * namespace unless they are listed as standard.
 */
package com.sydeto.dbmaster.gwt.wire.dispatch.store;

import com.sydeto.persistence.custom.api.OrderBy;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.SortInfo;

import java.util.Arrays;

public abstract class OrderByParser {

    private OrderByParser(){}

    /**
     * Returns null when there is nothing to sort by, and sorts ascending for any direction other
     * than DESC. Listed names are matched against the full field including the prefix. For
     * example, with "custom-code" listed, a sort on "custom-code" gives standardBy("code", ...),
     * while "custom-notes" gives customBy("notes", ...).
     */
    public static OrderBy parseCustomField(SortInfo sortInfo, String ...customAsStandardName) {
        if (!hasSortInfo(sortInfo)) {
            return null;
        }

        if (sortInfo.getSortField().startsWith("custom-")) {
            String field = sortInfo.getSortField().substring("custom-".length());
            if (customAsStandardName.length == 0 || !Arrays.asList(customAsStandardName).contains(sortInfo.getSortField())) {
                return OrderBy.customBy(field,sortInfo.getSortDir()!=Style.SortDir.DESC); // custom field
            } else {
                return OrderBy.standardBy(field,sortInfo.getSortDir()!=Style.SortDir.DESC); // standard field physically located for some reason in custom namespace on client
            }
        } else {
            String field = sortInfo.getSortField();
            return OrderBy.standardBy(field,sortInfo.getSortDir()!=Style.SortDir.DESC); // standard field
        }
    }


    /**
     * A null field, a null direction and NONE all count as unsorted.
     */
    public static boolean hasSortInfo(SortInfo sortInfo) {
        return sortInfo != null && sortInfo.getSortField() != null &&
               sortInfo.getSortDir() != null && sortInfo.getSortDir() != Style.SortDir.NONE;
    }

}
