/*
 * Binder that ScanBT.onBind returns, keeping the owning service instance.
 */
package com.norlavio.senscore.bluetooth;

import android.os.Binder;

public final class ScanBinder extends Binder {

    final ScanBT owner;

    public ScanBinder(ScanBT service) {
		owner = service;
		}

		
}
