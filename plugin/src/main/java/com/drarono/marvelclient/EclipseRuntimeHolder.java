/*
 * Holds the single shared EclipseRuntime, created when this holder class is initialized.
 */
package com.drarono.marvelclient;

final class EclipseRuntimeHolder {
	public static final EclipseRuntime INSTANCE = new EclipseRuntime();

}
