// Stand-in for the client's stored IM login credential (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community.credentialstore;

public interface ICommunityCredential {

	String getUsername();

	String getPassword();
}
