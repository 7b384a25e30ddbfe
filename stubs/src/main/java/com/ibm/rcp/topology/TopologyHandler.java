// Stand-in for the client's topology service (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.topology;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Registered as an OSGi service under this class name. Holds the navigation tree and a cache
 * folder whose filebyid.map names, for each navigation id, its cache file in that folder.
 */
public class TopologyHandler
{
	private final File folder;
	private final List<Navigation> navigationTree;

	public TopologyHandler(File folder, Navigation[] navigationTree)
	{
		this.folder = folder;
		this.navigationTree = new ArrayList<Navigation>(Arrays.asList(navigationTree));
	}

	public synchronized Navigation[] getNavigationTree()
	{
		return navigationTree.toArray(new Navigation[navigationTree.size()]);
	}

	/** Called by the plug-in through reflection: drops the application and its cache file. */
	public synchronized void deleteApplication(String id) throws IOException
	{
		navigationTree.removeIf(n -> id.equals(n.getId()) || id.equals(n.getApplication()));
		String fileName = loadIdMap().getProperty(id);
		if (fileName != null) new File(folder, fileName).delete();
	}

	/** Called by the plug-in through reflection: drops the id from filebyid.map. */
	public synchronized void cleanIdMap(String id) throws IOException
	{
		Properties map = loadIdMap();
		if (map.remove(id) == null) return;
		OutputStream out = new FileOutputStream(new File(folder, "filebyid.map"));
		try
		{
			map.store(out, null);
		}
		finally
		{
			out.close();
		}
	}

	private Properties loadIdMap() throws IOException
	{
		Properties map = new Properties();
		File file = new File(folder, "filebyid.map");
		if (!file.isFile()) return map;
		InputStream in = new FileInputStream(file);
		try
		{
			map.load(in);
		}
		finally
		{
			in.close();
		}
		return map;
	}
}
