// Stand-in for the MSA OAID SDK's IdSupplier (the phone's device-identifier service), which no registry serves.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
