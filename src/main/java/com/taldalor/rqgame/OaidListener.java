/*
 * Receives the identifier result from the MDID SDK and passes the OAID on to the callback;
 * OaidTimeoutTask uses timeoutMs as its wait.
 */
package com.taldalor.rqgame;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class OaidListener implements IIdentifierListener {

    public OaidCallback callback;

    public int timeoutMs = 10000;

    public OaidListener(OaidCallback call) {
        this.callback = call;
    }

    public interface OaidCallback {
        void onOaid(String val);
    }

    @Override
    public void OnSupport(boolean isSupported, IdSupplier supplier) {
        // A null supplier gives no callback, which leaves registration to the timeout task.
        if (supplier == null) {
            return;
        }
        String oaid = supplier.getOAID();

        if (this.callback != null)
            this.callback.onOaid(oaid);
    }
}
