package com.transsion.track.offer;

import java.io.Serializable;

/**
 * One app of the offer config answer.
 */
public class AppModel implements Serializable {
    public int id;
    public String packageName;
}
