/*
 * Runs as a background Eclipse job that replaces the configured accounts: the "Connections"
 * preference is switched to false, every account is removed, the given account data is applied
 * through the preference, and the flag is set back to true. Any exception is logged as a warning
 * and the job still returns OK.
 */
package com.drarono.marvelclient.actions;

import com.ibm.lconn.client.base.common.platform.AccountData;
import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.lconn.client.base.preferences.extention.IPreference;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import com.drarono.rpc.logging.MqLogger;

/**
 * 
 * Update account in a separate job.
 * 
 */
final class AccountConnectJob extends Job
{
	private IPreference preference;
	private AccountData accountData;
	
	private ConnectionsAccountAction owner;
	
	AccountConnectJob(ConnectionsAccountAction owner, String name, IPreference preference, AccountData accountData)
	{
		super(name);
		
		this.owner = owner;
		this.preference = preference;
		this.accountData = accountData;
	}

	@Override
	protected final IStatus run(IProgressMonitor monitor)
	{
		try
		{
			// If any call from here on throws, the later steps are skipped, including setting the
			// flag back to true.
			AccountsHelper.getPref().setValue("Connections", false);
			AccountsHelper.removeAllAccounts();
			preference.updateAccounts(accountData);
			AccountsHelper.getPref().setValue("Connections", true);
		}
		catch (Exception e)
		{
			MqLogger.getInternalLogger().log(Level.WARNING,
			        "MCP046E0395: error setting connect acct", e);
		}
		
		
		return Status.OK_STATUS;
	}
}
