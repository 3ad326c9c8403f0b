/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke;

/** Marker for a service class that answers api requests of one api name. */
public interface IApiService {
}
