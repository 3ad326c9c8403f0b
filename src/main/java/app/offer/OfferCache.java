/*
 * Serializable holder for the cached offer app list stored under data_list.
 */
package app.offer;

import com.transsion.track.offer.AppModel;

import java.io.Serializable;
import java.util.List;

public class OfferCache implements Serializable {
    public List<AppModel> appModels;
}
