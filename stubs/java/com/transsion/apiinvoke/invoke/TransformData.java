/* Stand-in for the vendor api-invoke SDK (com.transsion.apiinvoke), which is not published: only the members this app calls. */
package com.transsion.apiinvoke.invoke;

import java.io.Serializable;

/** Base of the data objects carried across processes. */
public class TransformData implements Serializable {
    private static final long serialVersionUID = 1L;
}
