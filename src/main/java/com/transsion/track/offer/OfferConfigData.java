package com.transsion.track.offer;

import java.io.Serializable;
import java.util.List;

/**
 * The "data" of the offer config answer (/device/offer/config).
 */
public class OfferConfigData implements Serializable {
    public List<String> appList;
    public List<AppModel> addAppList;
    public List<Integer> deleteAppList;
    public int reportIntell;
    public int configUpdateIntell;
}
