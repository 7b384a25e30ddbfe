// Stand-in for the client's IM community configuration (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored settings of one community. The SAML, lookup and canonical-name accessors are
 * reached by reflection only. The status message lists keep the latest message first; it is
 * the current one.
 */
public class CommunityConfig {

	private String id;
	private String name;
	private String host;
	private int port;
	private int keepAliveInterval;
	private boolean sendKeepAliveSignal;
	private String username;
	private String userId;
	private String password;
	private String authType;
	private String authServerUrl;
	private boolean loginAtStartup;
	private boolean useOsPassword;
	private boolean savePassword;
	private boolean loginByToken;
	private boolean useGlobalConnContext;
	private ConnectionContext connectionContext;
	private String samlLoginType;
	private String samlUserNameTag;
	private String samlPasswordTag;
	private String samlSubmitTag;
	private boolean samlAutoLogin;
	private boolean useServerForLookup;
	private boolean resolveLivenames;
	private String providerId;
	private final List<String> activeMessages = new ArrayList<String>();
	private final List<String> awayMessages = new ArrayList<String>();
	private final List<String> inAMtgMessages = new ArrayList<String>();
	private final List<String> dndMessages = new ArrayList<String>();

	public CommunityConfig() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public void setKeepAliveInterval(int keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}

	public boolean sendKeepAliveSignal() {
		return sendKeepAliveSignal;
	}

	public void setSendKeepAliveSignal(boolean sendKeepAliveSignal) {
		this.sendKeepAliveSignal = sendKeepAliveSignal;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getAuthServerUrl() {
		return authServerUrl;
	}

	public void setAuthServerUrl(String authServerUrl) {
		this.authServerUrl = authServerUrl;
	}

	public boolean loginAtStartup() {
		return loginAtStartup;
	}

	public void setLoginAtStartup(boolean loginAtStartup) {
		this.loginAtStartup = loginAtStartup;
	}

	public boolean useOsPassword() {
		return useOsPassword;
	}

	public void setUseOsPassword(boolean useOsPassword) {
		this.useOsPassword = useOsPassword;
	}

	public boolean savePassword() {
		return savePassword;
	}

	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
	}

	public boolean loginByToken() {
		return loginByToken;
	}

	public void setLoginByToken(boolean loginByToken) {
		this.loginByToken = loginByToken;
	}

	public boolean useGlobalConnContext() {
		return useGlobalConnContext;
	}

	public void setUseGlobalConnContext(boolean useGlobalConnContext) {
		this.useGlobalConnContext = useGlobalConnContext;
	}

	public ConnectionContext getConnectionContext() {
		return connectionContext;
	}

	public void setConnectionContext(ConnectionContext connectionContext) {
		this.connectionContext = connectionContext;
	}

	public String getSamlLoginType() {
		return samlLoginType;
	}

	public void setSamlLoginType(String samlLoginType) {
		this.samlLoginType = samlLoginType;
	}

	public String getSamlUserNameTag() {
		return samlUserNameTag;
	}

	public void setSamlUserNameTag(String samlUserNameTag) {
		this.samlUserNameTag = samlUserNameTag;
	}

	public String getSamlPasswordTag() {
		return samlPasswordTag;
	}

	public void setSamlPasswordTag(String samlPasswordTag) {
		this.samlPasswordTag = samlPasswordTag;
	}

	public String getSamlSubmitTag() {
		return samlSubmitTag;
	}

	public void setSamlSubmitTag(String samlSubmitTag) {
		this.samlSubmitTag = samlSubmitTag;
	}

	public boolean getSamlAutoLogin() {
		return samlAutoLogin;
	}

	public void setSamlAutoLogin(boolean samlAutoLogin) {
		this.samlAutoLogin = samlAutoLogin;
	}

	public boolean isUseServerForLookup() {
		return useServerForLookup;
	}

	public void setUseServerForLookup(boolean useServerForLookup) {
		this.useServerForLookup = useServerForLookup;
	}

	public boolean resolveLivenames() {
		return resolveLivenames;
	}

	public void setResolveLivenames(boolean resolveLivenames) {
		this.resolveLivenames = resolveLivenames;
	}

	public void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public String getCurrentActiveMessage() {
		return current(activeMessages);
	}

	public void addActiveMessage(String message) {
		add(activeMessages, message);
	}

	public String getCurrentAwayMessage() {
		return current(awayMessages);
	}

	public void addAwayMessage(String message) {
		add(awayMessages, message);
	}

	public String getCurrentInAMtgMessage() {
		return current(inAMtgMessages);
	}

	public void addInAMtgMessage(String message) {
		add(inAMtgMessages, message);
	}

	public String getCurrentDndMessage() {
		return current(dndMessages);
	}

	public void addDndMessage(String message) {
		add(dndMessages, message);
	}

	private static String current(List<String> messages) {
		synchronized (messages) {
			return messages.isEmpty() ? null : messages.get(0);
		}
	}

	/**
	 * Puts the message first (the current one), without keeping a second copy of it.
	 */
	private static void add(List<String> messages, String message) {
		synchronized (messages) {
			messages.remove(message);
			messages.add(0, message);
		}
	}
}
