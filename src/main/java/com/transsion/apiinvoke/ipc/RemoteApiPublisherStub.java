/*
 * Serves the APIPublisher Binder interface in this process by routing each call to a
 * SubscribeManager looked up from host details. Incoming published data is unwrapped from its
 * parcel wrappers and passed to publishData. Subscribe-count changes that arrive through the
 * exposed observer update the manager for the publisher's host. Subscription queries return a
 * count, or one JSON summary per known host. Several calls print and swallow exceptions, so the
 * caller gets 0 or no effect instead of an error.
 */
package com.transsion.apiinvoke.ipc;

import android.os.RemoteException;

import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;
import com.transsion.apiinvoke.subscribe.PublishData;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.apiinvoke.subscribe.SubscribeHostInfo;
import com.transsion.apiinvoke.subscribe.SubscribeManager;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteApiPublisherStub extends APIPublisher.Stub implements ApiPublisher {

    /**
     * Remote processes call this observer when a publisher's subscriber count changes, and the
     * count is forwarded to the manager keyed by the publisher's host. Exceptions here propagate
     * to the Binder call.
     */
    protected final SubscribeStateChangeObserver mStateChangeObserver = new SubscribeStateChangeObserver.Stub() {
        @Override
        public void onSubscribeChange(ParcelPublisher publisher, int count) throws RemoteException {
            Publisher pub = publisher.getPublisher();
            SubscribeManager manager = SubscribeManager.getInstance(pub.host);
            manager.onSubscribeCountChange(pub, count);
        }
    };

    @Override
    public int findLocalSubscribeTypeCount(String target, String processName, String type) throws RemoteException {
        SubscribeManager manager = SubscribeManager.getInstance(target, processName);
        // Returns 0 when no manager exists for the target and process, the same value used when
        // counting throws.
        if (manager == null)
            return 0;
        try {
            return manager.countLocalSubscribe(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public String[] getLocalSubscribeTypes() {
        List<SubscribeHostInfo> allSubscribeHostInfo = SubscribeManager.getAllSubscribeHostInfo();
        // One JSON string per host, in the order the manager lists them; for example, two hosts
        // give a two-element array.
        String[] array = new String[allSubscribeHostInfo.size()];
        for (int i = 0; i < allSubscribeHostInfo.size(); i++) {
            SubscribeHostInfo subscribeHostInfo = allSubscribeHostInfo.get(i);
            array[i] = parseSubscribeHostInfo(subscribeHostInfo);
        }
        return array;
    }

    @Override
    public SubscribeStateChangeObserver getSubscribeStateChangeObserver() {
        return mStateChangeObserver;
    }

    @Override
    public void onPublishData(ParcelPublishData data) {
        // Supplies a fresh chain from InvokeChain.obtain() because this entry point takes none.
        onPublishDataWithChain(data, new ParcelInvokeChain(InvokeChain.obtain()));
    }

    @Override
    public void onPublishDataWithChain(ParcelPublishData parcelPublishData, ParcelInvokeChain parcelInvokeChain) {
        // A null wrapper is ignored; a null inner PublishData or chain throws and is printed by
        // the catch below.
        if (parcelPublishData == null) {
            return;
        }
        try {
            PublishData data = parcelPublishData.getPublishData();
            publishData(data.getPublisher(), parcelInvokeChain.invokeChain(), data.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String parseSubscribeHostInfo(SubscribeHostInfo info) {
        // Builds {"host":…, "typeCounts":[{"type":…, "subscribeCount":…}]}. If a put fails, the
        // partly filled object is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("host",info.getHost().toString());
            List<SubscribeHostInfo.SubscribeTypeCount> subscribeTypes = info.getSubscribeTypes();
            JSONArray jsonArray = new JSONArray();
            for (SubscribeHostInfo.SubscribeTypeCount typeCount : subscribeTypes) {
                JSONObject child = new JSONObject();
                child.put("type",typeCount.type);
                child.put("subscribeCount",typeCount.subscribeCount);
                jsonArray.put(child);
            }
            json.put("typeCounts",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public void publishData(Publisher publisher, InvokeChain invokeChain, Serializable args) {
        try {
            SubscribeManager manager = SubscribeManager.getInstance(publisher.host);
            manager.publishData(publisher, invokeChain, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public  String getServiceVersion() throws  RemoteException {
        return "1.5.150";
    }
}
