// Stand-in for the MSA OAID SDK (device vendor id service): the id listener.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
