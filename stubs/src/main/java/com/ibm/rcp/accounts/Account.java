// Stand-in for the client's account record (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.accounts;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An account: a name, a type and string properties. The auth type is the property "authtype" and
 * the password the property "password"; setProperty is how the other stand-ins fill them in.
 */
public class Account
{
	private final String uid = UUID.randomUUID().toString();
	private String name;
	private String type;
	private final Map<String, String> properties = new ConcurrentHashMap<String, String>();

	public String getUID()
	{
		return uid;
	}

	String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getProperty(String key)
	{
		return properties.get(key);
	}

	public void setProperty(String key, String value)
	{
		if (value == null) properties.remove(key);
		else properties.put(key, value);
	}

	public String getAuthType()
	{
		return getProperty("authtype");
	}

	public LoginContext getLoginContext()
	{
		return new LoginContext();
	}

	/** The account's credentials. */
	public final class LoginContext
	{
		public String getPassword()
		{
			return getProperty("password");
		}
	}
}
