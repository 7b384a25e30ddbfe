// Stand-in for the client's IM login service (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.login;

public interface ILoginService {

	void login(LoginContext loginContext);
}
