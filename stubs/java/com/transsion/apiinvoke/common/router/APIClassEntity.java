/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.common.router;

/** The service class registered for an api name. */
public class APIClassEntity {
    public Class serviceClass;

    public APIClassEntity(Class serviceClass) {
        this.serviceClass = serviceClass;
    }
}
