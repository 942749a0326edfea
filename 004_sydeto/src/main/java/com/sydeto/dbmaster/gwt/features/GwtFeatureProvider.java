/*
 * Builds a bit mask of the enabled GWT features from feature.* properties, computing it once in
 * the constructor and returning it from get. DbMasterGwtModule binds it under the name
 * gwt.features, and IndexServlet receives it there.
 */
package com.sydeto.dbmaster.gwt.features;

import com.sydeto.cfg.IPropertySupplier;
import com.sydeto.dbmaster.gwt.activity4gwt.features.GwtFeatures;
import com.sydeto.dbmaster.gwt.activity4gwt.util.EnumUtil;
import com.google.inject.Inject;
import com.google.inject.Provider;

public class GwtFeatureProvider implements Provider<Integer> {
    public static final String GWT_FEATURES = "gwt.features";
    private final int features;

    @Inject
    GwtFeatureProvider(IPropertySupplier supplier) {
        int features = 0;
        for (GwtFeatures feature : GwtFeatures.values()) {
            // The key is the lowercased constant name with underscores turned into dots, so a
            // constant A_B reads feature.a.b. A missing property yields null, and
            // Boolean.parseBoolean(null) is false, so only an explicit "true" (in any case) sets
            // the bit.
            if (Boolean.parseBoolean(
                    supplier.getProperty("feature."+feature.name().toLowerCase().replace('_','.'),
                            null))){
                features |= EnumUtil.toBit(feature);
            }
        }
        this.features = features;
    }
    
    @Override
    public Integer get() {
        return features;
    }
}
