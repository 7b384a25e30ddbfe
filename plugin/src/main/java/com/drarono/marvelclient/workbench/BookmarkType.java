package com.drarono.marvelclient.workbench;

/**
 * the different icons that can be associated with bookmarks or launchers ids
 */
public enum BookmarkType {
	/**
	 * mail
	 */
	MAIL ("com.ibm.notes.client.mailbookmark"),
	
	/**
	 * calendar
	 */
	CALENDAR ("com.ibm.notes.client.calendarbookmark"),

	/**
	 * contacts
	 */
	CONTACTS ("com.ibm.notes.client.contactsbookmark"),
	
	/**
	 * todo
	 */
	TODO ("com.ibm.notes.client.todobookmark");

	/**
	 * the prefix for bookmark / launcher IDs
	 */ 
	private String bookmarkId;
	
	/**
	 * @param bookmarkId
	 */
	BookmarkType(String bookmarkId) {
		// The id is a prefix shared by both icon sizes and any other key matched below.
		this.bookmarkId = bookmarkId;
	}
	
	/**
	 * @return the 16x16 icon id
	 */
	public final String getSmallIconId() {
		// For MAIL this gives "com.ibm.notes.client.mailbookmark16x16".
		return bookmarkId + "16x16";
	}
	
	/**
	 * @return the 32x32 icon id
	 */
	public final String getLargeIconId() {
		return bookmarkId + "32x32";
	}
	
	/**
	 * @param iconName
	 * @return true if the icon name starts with the bookmark id
	 */
	public final boolean matches (String iconName) {
		if (iconName == null) {
			return false;
		}
		// Prefix match, so both size variants and any longer key starting with the id match.
		return iconName.startsWith(bookmarkId);
	}

	/**
	 * return the bookmarktype whose enum name equals the given string,
	 * ignoring case
	 * 
	 * @param name
	 * @return the matching bookmarktype, or null
	 */
	public static BookmarkType fromName (String name) {
		for (BookmarkType bookmarkType : BookmarkType.values()) {
			// Compares with the constant's name, not the bookmark id: "mail" or "Mail" gives MAIL,
			// and null or an unknown name gives null.
			if (bookmarkType.name().equalsIgnoreCase(name)) {
				return bookmarkType;
			}
		}
		return null;
	}
}
