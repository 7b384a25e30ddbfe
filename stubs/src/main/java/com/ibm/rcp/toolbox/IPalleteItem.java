// Stand-in for the client's toolbox item type (the client cannot be had here): the plug-in loads it by name from the toolbox bundle.
package com.ibm.rcp.toolbox;

public interface IPalleteItem
{
	public String getID();
}
