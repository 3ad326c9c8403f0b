/*
 * Runs a bound service whose binder lets another app ask to activate the device for its own
 * package, and ask whether a device flag set is supported. An activate call runs a chain of
 * checks: the SDK context is set, the device flags and ROM version are supported, the caller's uid
 * owns the named package, and that package has signature hashes. The first failed check fixes a
 * negative error code, which is reported once through the listener at the end. When every check
 * passes, the package name and hashes are posted as JSON, and the listener is answered later from
 * the network callback. Both outcomes go through notifySuccess and notifyError, which catch and
 * print remote-call failures.
 */
package com.prirabex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.prirabex.bean.ActivePartnerDataBean;
import com.prirabex.bean.Request;

import partner.api.ApiUrls;
import partner.api.NetRequests;
import partner.api.ObjectCallback;
import partner.api.PartnerApi;

import device.PartnerStateManager;

import app.common.AppUtil;
import app.common.HexUtil;
import app.common.PartnerSp;
import app.common.PtLog;

import java.util.Arrays;
import java.util.List;

import okhttp3.Call;

public class ActivateAppService extends Service {
    /**
     * Set in onCreate, which Android calls before any client can bind, so the binder methods can
     * rely on it.
     */
    private Context context;
    IActivateAppService.ActivateAppServiceStub binder = new IActivateAppService.ActivateAppServiceStub(){

        @Override
        public void activate(final String packageName,int deviceFlags, final IActiveListener listener) {
            // Zero means no check has failed yet. Every path that reaches the final notifyError
            // has set a negative code first, because a passing chain returns early.
            int errorCode = 0;
            if (PriraBex.appContext == null) {
                // -103 means neither PriraBex.init nor PriraBex.initContext has stored an
                // application context.
                errorCode = -103;
            } else if (!PartnerStateManager.getInstance().checkSupported(deviceFlags)||(PartnerStateManager.getInstance().getRomVersion() <
                    1)){
                // -102 uses the same two conditions as isSupported: unsupported flags, or a ROM
                // version below 1.
                errorCode = -102;
            }else {
                // Taken from the current transaction, so it names the real caller rather than
                // anything the caller wrote into the request. It must be read here on the binder
                // thread, before any asynchronous work starts.
                final int callUid = Binder.getCallingUid();
                PackageManager pm = context.getPackageManager();
                String[] packages = pm.getPackagesForUid(callUid);
                // Rejects a package the calling uid does not own. For example, a uid that owns
                // only com.a and asks to activate com.b gets -104.
                if (packages == null || (!Arrays.asList(packages).contains(packageName))) {
                    PtLog.logWarning("ActivateAppService","activate fail, bad params,pkgName: " + packageName + ", pkgs: " + Arrays.toString(packages));
                    errorCode = -104;
                }else {
                    List<String> signatureHashes = AppUtil.getSignatureHashes(context,packageName);
                    if (signatureHashes == null || signatureHashes.isEmpty()){
                        //不签名
                        errorCode = -105;
                        PtLog.logWarning("ActivateAppService","activate fail, bad package: " + packageName+", no signature");
                    }else {
                        try {
                            // The request carries the caller's package name and every signature
                            // hash found for it.
                            Request.activePartnerRequest request = new Request.activePartnerRequest(packageName,signatureHashes);
                            NetRequests.postJson(ApiUrls.activateUrl, request, new ObjectCallback<ActivePartnerDataBean>() {
                                @Override
                                public void onError(Call call, int code, String message) {
                                    // Transport or server failures pass their own code and message
                                    // straight to the client, without getErrorMessage.
                                    notifyError(listener,code,message);
                                }

                                @Override
                                public void onSuccess(Call call,ActivePartnerDataBean result) {
                                    // Only code 200 with a non-null result counts as granted. A
                                    // non-null body with another code forwards the server's code
                                    // and message.
                                    if (result != null && result.code == 200) {
                                        if (result.result != null) {
                                            // The hex verifyCode is converted to bytes and passed,
                                            // with partnerId, to activateDevice, where 0 means the
                                            // device accepted the activation.
                                            byte[] infoObj = HexUtil.hexToBytes(result.result.verifyCode);
                                            int partnerId = result.result.partnerId;
                                            int errorCode = PartnerStateManager.getInstance().activateDevice(partnerId, infoObj, null);
                                            if (errorCode == 0) {
                                                notifySuccess(listener);
                                                // The stored flag makes PriraBex.init send the
                                                // report again on later starts, and the report is
                                                // also sent now.
                                                if (result.result.antiCracking){
                                                    PartnerSp.getInstance().putBoolean("anti_cracking_need",true);
                                                    PartnerApi.reportAntiCrackingData();
                                                }
                                                // After activation succeeds, starts honouring the
                                                // global disable_partner_check setting.
                                                PriraBex.checkPartner();
                                            }else {
                                                // Local activation codes such as -1, -2, -3 or -5
                                                // are turned into text by getErrorMessage.
                                                notifyError(listener,errorCode,getErrorMessage(errorCode));
                                            }
                                            PtLog.debugIfEnabled("ActivateAppService","activate writeDeviceControlData: " );
                                        }else {
                                            notifyError(listener,-106,getErrorMessage(-106));
                                            return;
                                        }
                                    }else if (result != null) {
                                        notifyError(listener,result.code,result.message);
                                    }else {
                                        notifyError(listener,-106,getErrorMessage(-106));
                                    }
                                }
                            });
                        }catch (Exception e){
                            // A failure while building or sending the request is reported as -107,
                            // with the exception text as the message. The return stops the final
                            // notifyError from sending a second callback.
                            e.printStackTrace();
                            notifyError(listener, -107,e.toString());
                            PtLog.logError("ActivateAppService","activate Exception: " + e);
                            return;
                        }
                        // The checks passed, so the listener is answered from the network
                        // callback, and the final error report must be skipped.
                        return;
                    }
                }
            }
            notifyError(listener,errorCode,getErrorMessage(errorCode));
        }

        @Override
        public boolean isSupported(int device) {
            // Applies the same context, ROM and flag checks as activate, but returns false where
            // activate would report an error code.
            if (PriraBex.appContext == null) {
                return false;
            }
            if (PartnerStateManager.getInstance().getRomVersion() < 1){
                PtLog.logWarning("PriraBex","rom not support");
                return false;
            }
            return PartnerStateManager.getInstance().checkSupported(device);
        }
    };

    /**
     * Covers the device-layer codes and this service's own -10x codes. Any other code is returned
     * as its decimal string, for example -4 becomes "-4".
     */
    private String getErrorMessage(int errorCode) {
        switch (errorCode){
            case -1:
                return "partner not support";
            case -2:
                return "write fail";
            case -3:
                return "read fail";
            case -5:
                return "data invalid";
            case -6:
            case -101:
                return "Unknown";
            case -102:
                return "rom not support";
            case -103:
                return "App not init";
            case -104:
                return "Bad params,Uid not match pkgName";
            case -105:
                return "No signature";
            case -106:
                return "No data";
            default:
                return "" + errorCode;
        }
    }
    /**
     * A null listener is ignored. A RemoteException, for example from a client process that has
     * died, is only printed so the service keeps running.
     */
    private void  notifySuccess(final IActiveListener listener) {
        if (listener != null) {
            try {
                listener.onActivated();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same null and RemoteException handling as notifySuccess. The code and message arrive as two
     * separate arguments.
     */
    private void  notifyError(final IActiveListener listener, int errorCode,String message) {
        if (listener != null) {
            try {
                listener.onError(errorCode,message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client that binds receives this same binder instance.
        return binder;
    }
}
