/*
 * Carries only the id string of the enterprise to query.
 */
package com.view.asim.event;

public class StartQueryEnterpriseEvent {
    public String id;

    public StartQueryEnterpriseEvent(String id){
        this.id = id;
    }
}
