/*
 * Holds the single NotesIniConfig returned by getInstance, created when this class is initialized.
 */
package com.drarono.marvelclient;

final class NotesIniConfigHolder {
	public static final NotesIniConfig INSTANCE = new NotesIniConfig();
}
