// Stand-in for the client's buddy list storage (the client cannot be had here): only the field this plug-in sets by reflection.
package com.ibm.collaboration.realtime.buddylist.internal;

/**
 * The buddy list storage behind BuddyListMgr's field blStorageMgr. The plug-in switches the
 * private flag resolveBuddyListCommunities off by reflection.
 */
class BuddyListStorageMgr {

	/** Whether communities named in a stored buddy list are added as new communities. */
	private boolean resolveBuddyListCommunities = true;
}
