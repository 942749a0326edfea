/*
 * Exception holding the resources a bundle repository resolver added and the requirements it left
 * unsatisfied, and rendering both as text. toString and getMessage share one private formatter
 * that differs only in header and separator.
 */
package com.sydeto.tools.osgi;

import com.sydeto.service.core.exception.ApiException;

import java.util.Arrays;

import org.apache.felix.bundlerepository.Reason;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;

public class UnsatisfiedRequirementsException extends ApiException { 
    private final Resource[] resources;
    private final Reason[] reasons;
    
    public UnsatisfiedRequirementsException(Resolver resolver) {
        // Pulls both arrays from the resolver and hands them to the array constructor.
        this(resolver.getAddedResources(), resolver.getUnsatisfiedRequirements());
    }
    
    public UnsatisfiedRequirementsException(Resource[] resources, Reason[] reasons) {
        super();
        this.resources = resources;
        this.reasons = reasons;
    }
    
    public Reason[] getReasons() {
        return reasons;
    }
    
    public Resource[] getResources() {
        return resources;
    }
    
    /**
     * When the flag is true, a header line is added and resources and reasons go on separate
     * lines. When it is false, they stay on one comma-joined line.
     */
    private String toString(boolean toString) {
        StringBuilder builder = new StringBuilder(192);
        if (toString) {
            builder.append("UnsatisfiedRequirementsException:\n");
        }
        builder.append("resource=");
        builder.append(Arrays.toString(resources));
        
        if (toString){
            builder.append("\n");
        } else {
            builder.append(", ");
        }
        builder.append("reason=[");
        boolean first = true;
        // Each reason prints as its resource's symbolic name, then a slash and the version, then a
        // space and the requirement text, e.g. "a/1.0 req".
        for (Reason reason: reasons) {
            Resource resource = reason.getResource();
            if (!first) {
                builder.append(", ");
            }
            builder.append(resource.getSymbolicName());
            builder.append("/");
            builder.append(resource.getVersion());
            builder.append(" ");
            builder.append(reason.getRequirement().toString());
            first = false;
        }
        builder.append("]");
        return builder.toString();
    }
    
    @Override
    public String toString() {
        return toString(true);
    }
    
    @Override 
    public String getMessage() {
        // Single-line form, without the header.
        return toString(false);
    }
}
