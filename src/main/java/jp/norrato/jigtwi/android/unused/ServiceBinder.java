/*
 * Binder that gives a bound client direct access to the `JigtwiService` instance that created it.
 */
package jp.norrato.jigtwi.android.unused;

import android.os.Binder;

final class ServiceBinder extends Binder {
	
	final JigtwiService service;
	
	ServiceBinder(JigtwiService service) {
		this.service = service;
	}
	
}
