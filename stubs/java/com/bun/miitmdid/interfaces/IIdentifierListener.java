// Stand-in for the MSA OAID SDK's IIdentifierListener (the phone's device-identifier service), which no registry serves.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
