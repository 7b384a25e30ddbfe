// Stand-in for the client's social-server preference interface (the client cannot be had here): only the members this plug-in calls.
package com.ibm.lconn.client.base.preferences.extention;

import com.ibm.lconn.client.base.common.platform.AccountData;

public interface IPreference
{
	public void updateAccounts(AccountData data);
}
