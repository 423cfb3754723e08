/*
 * Extends ResourceEvent with a physical resource and a sub-type code, both set once at
 * construction and returned unchanged; type, id and client-id handling are inherited.
 */
package com.torberel.wcm.repository.manager;

import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.variants.IVariantResourceEvent;

public class VariantResourceEvent extends ResourceEvent implements IVariantResourceEvent {

    private final int subType;
    private final IResource pr;

    public VariantResourceEvent(IResource resource, int type, String correlationId, Object param, int subType, IResource physicalResource) {
        super(resource, type, correlationId, param);
        this.pr = physicalResource;
        this.subType = subType;
    }

    public IResource getPhysicalResource() {
        return pr;
    }

    public int getPhysicalResourceEventSubType() {
        return subType;
    }
}
