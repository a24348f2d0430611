/*
 * Binder that gives a bound client the service object passed in at construction.
 */
package com.calnovio;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
