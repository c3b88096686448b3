/*
 * Resource type made by the partner media provider; it passes its name and provider straight to
 * ExternalResource.
 */
package com.gartevo.resources;

import com.jalrafen.resourcelib.ExternalResource;
import com.jalrafen.resourcelib.ExternalResourceProvider;

public class EWTNResource extends ExternalResource {
    public EWTNResource(String name, ExternalResourceProvider provider) {
        super(name, provider);
    }
}
