package standin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.client.ClientIT.element;
import static standin.client.ClientIT.request;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The IM community, meeting server and connections jobs in one running client, started with the
 * option preloadsametime. The tests run in name order: later ones build on the communities left by
 * earlier ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CollaborationIT {

	private static RunningClient client;

	@BeforeClass
	public static void startClient() throws Exception {
		client = new RunningClient("MC_PluginLogLevel=4", Map.of("MC_ECLIPSE_OPTIONS", "preloadsametime"), List.of()).awaitListener().logToFile();
	}

	@AfterClass
	public static void closeClient() throws Exception {
		if (client != null)
			client.close();
	}

	private static String send(String type, String body) {
		return client.answer(type, body);
	}

	private static String fields(String... nameValues) {
		StringBuilder xml = new StringBuilder("<fields>");
		for (int i = 0; i < nameValues.length; i += 2)
			xml.append("<field><n>").append(nameValues[i]).append("</n><v>").append(nameValues[i + 1]).append("</v></field>");
		return xml.append("</fields>").toString();
	}

	private static String community(String action, String match, String more) {
		return send("changeSametimeCommunity", "<action>" + action + "</action><match><servername>" + match
				+ "</servername></match>" + more);
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private static String log() throws Exception {
		return Files.readString(client.logFile.toPath());
	}

	@Test
	public void a_preloadLoadsTheCommunitiesAtStart() {
		assertTrue(client.output(), client.output().contains("IM community service loaded before login"));
	}

	@Test
	public void b_changeCommunity() {
		String add = community("add", "st1\\..*", fields("hostname", "st1.example.com", "port", "1534", "setAsDefault", "true"));
		assertEquals("true", element(add, "isNew"));
		assertEquals("true", element(add, "isDefault"));
		assertEquals("1534", element(add, "port"));
		assertEquals("0 1 true", element(add, "matchesFound") + " " + element(add, "changesMade") + " " + element(add, "success"));
		// onlynew fields are left alone on existing communities
		String change = community("change", "st1.*", "<fields><field><n>port</n><v>8082</v><c>onlynew</c></field>"
				+ "<field><n>communityName</n><v>Chat</v></field></fields>");
		assertEquals("1534 Chat 1", element(change, "port") + " " + element(change, "name") + " " + element(change, "matchesFound"));
		String addchange = community("addchange", "st2\\..*", fields("hostname", "st2.example.com"));
		assertEquals("st2.example.com", element(addchange, "host"));
		assertEquals("4099", element(community("rename", ".*", ""), "errorCode"));
		// managed and excluded communities are kept
		String noListener = "<options><addDeleteListener>false</addDeleteListener></options>";
		String keptManaged = community("remove", ".*", "<exclude><managed>true</managed></exclude>" + noListener);
		assertEquals("2 0", element(keptManaged, "matchesFound") + " " + element(keptManaged, "changesMade"));
		String remove = community("remove", ".*", "<exclude><servername>st2.*</servername></exclude>" + noListener);
		assertEquals("st1.example.com true 1", element(remove, "hostname") + " " + element(remove, "deleteSuccessful") + " "
				+ element(remove, "changesMade"));
		String left = community("change", ".*", "");
		assertEquals("1", element(left, "matchesFound"));
		assertTrue(left, left.contains("<host>st2.example.com</host>"));
	}

	@Test
	public void c_resetListenerReplaysStoredRemoves() throws Exception {
		String unmanaged = "<set_managed>false</set_managed>" + fields("hostname", "st3.example.com");
		community("add", "st3.*", unmanaged);
		community("remove", "st3.*", "<options><addDeleteListener>true</addDeleteListener></options>");
		// the community comes back; the next buddy list retrieval (after an automatic login) removes it again
		assertEquals("true", element(community("add", "st3.*", unmanaged), "isNew"));
		community("change", "st2.*", fields("autoLogin", "true", "useSSO", "true", "autoLoginDelay", "0"));
		String left = "";
		for (int i = 0; i < 40 && !"0".equals(element(left, "matchesFound")); i++) {
			Thread.sleep(500);
			left = community("change", "st3.*", "<set_managed>false</set_managed>");
		}
		assertEquals(left, "0", element(left, "matchesFound"));
		assertTrue(log().contains("MCP127M0162: Running 1 Sametime reset actions"));
	}

	@Test
	public void d_migrateCloudCommunity() {
		community("add", "im\\..*", fields("hostname", "im.collabserv.com"));
		String migrate = send("migrateSametimeCloudCommunity", "<action>change</action>" + fields("hostname", "im.cloud.example.org"));
		assertEquals("1", element(migrate, "matchesFound"));
		assertEquals("im.cloud.example.org", element(migrate, "host"));
		// the moved community is no cloud community any more
		String again = send("migrateSametimeCloudCommunity", "<action>change</action>" + fields("hostname", "im.other.example.org"));
		assertEquals("0", element(again, "matchesFound"));
		assertEquals("4099", element(send("migrateSametimeCloudCommunity", "<action>add</action>"), "errorCode"));
	}

	@Test
	public void e_statusMessages() throws Exception {
		String body = "<availableMsg>At my desk</availableMsg><doNotDisturbMsg>Busy</doNotDisturbMsg>";
		int before = count(client.output(), " stored");
		String answer = send("setSametimeStatusMessages", body);
		assertEquals("0 true", element(answer, "errorCode") + " " + element(answer, "success"));
		// both communities (st2, im) are stored with the messages; the second request finds them set
		for (int i = 0; i < 50 && count(client.output(), " stored") < before + 2; i++)
			Thread.sleep(100);
		send("setSametimeStatusMessages", body);
		assertEquals(before + 2, count(client.output(), " stored"));
	}

	@Test
	public void f_autoStatusAndCalendar() throws Exception {
		String body = "<idleEnabled>true</idleEnabled><idleMinutes>12</idleMinutes><calMtgEnabled>true</calMtgEnabled>"
				+ "<calMtgRefreshInterval>15</calMtgRefreshInterval>";
		assertEquals("true", element(send("setSametimeAutoStatusChanges", body), "success"));
		String pref = send("getPreference", "<pref order=\"1\"><prefNode>/instance/com.ibm.collaboration.realtime.calendar/interval</prefNode></pref>");
		assertEquals("15", element(pref, "currentNodeValue"));
		// the second request finds the values it asks for already saved
		send("setSametimeAutoStatusChanges", body);
		String log = log();
		assertEquals(1, count(log, "MCP047E0327: autostatus changes: idleEnabled; idleMinutes; calMtgEnabled; calMtgRefreshInterval"));
		assertTrue(log.contains("MCP047E0325: no autostatus settings need to be updated"));
	}

	@Test
	public void g_notifications() throws Exception {
		String body = "<event>chatroom</event><flashWindow>true</flashWindow>";
		assertEquals("true", element(send("setSametimeNotifications", body), "success"));
		send("setSametimeNotifications", body);
		assertEquals(1, count(log(), "MCP047E0243: Notifications for chatroom changed: flashWindow"));
		assertEquals("4099", element(send("setSametimeNotifications", "<event>fax</event>"), "errorCode"));
	}

	@Test
	public void h_meetingServer() {
		String add = send("changeSametimeMeetingServer", "<action>add</action><match><servername>mtg.*</servername></match>"
				+ fields("serverConnectionType", "0", "meetings.serverName", "mtg1.example.com", "setAsDefault", "true"));
		assertEquals("true mtg1.example.com", element(add, "isNew") + " " + element(add, "host"));
		String pref = send("getPreference", "<pref order=\"1\"><prefNode>/instance/com.ibm.rtc.meetings.shelf/LastActiveServer</prefNode></pref>");
		assertEquals(element(add, "id"), element(pref, "currentNodeValue"));
		String change = send("changeSametimeMeetingServer", "<action>change</action><match><servername>mtg1.*</servername></match>"
				+ "<fields><field><n>meetings.username</n><v>jo</v></field><field><n>meetings.serverPort</n><v>8443</v><c>onlynew</c></field></fields>");
		assertEquals("jo 1", element(change, "userName") + " " + element(change, "changesMade"));
		String keptManaged = send("changeSametimeMeetingServer", "<action>remove</action><exclude><managed>true</managed></exclude>");
		assertEquals("1 0", element(keptManaged, "matchesFound") + " " + element(keptManaged, "changesMade"));
		String remove = send("changeSametimeMeetingServer", "<action>remove</action>");
		assertEquals("true", element(remove, "deleteSuccessful"));
		assertEquals("0", element(send("changeSametimeMeetingServer", "<action>change</action>"), "matchesFound"));
	}

	@Test
	public void i_connections() throws Exception {
		String body = "<server>https://social.example.com/</server><userName>jo</userName><authType>J2EE-FORM</authType>";
		assertEquals("0", element(send("changeConnectionsPlugin", body), "errorCode"));
		// waits for the account update of the first request, then finds nothing to change
		send("changeConnectionsPlugin", body);
		assertEquals("4574", element(send("changeConnectionsPlugin", "<authType>HTTP</authType>"), "errorCode"));
		send("changeConnectionsPlugin", "<enabled>false</enabled>");
		assertEquals("0", element(send("changeConnectionsPlugin", "<reset>true</reset>"), "errorCode"));
		send("changeConnectionsPlugin", body);
		String log = log();
		assertTrue(log.contains("Connections version &gt;= 8.5.3 detected"));
		assertEquals(2, count(log, "MCP046M0372: Changed Connections values: authtype: J2EE-FORM"));
		assertEquals(1, count(log, "MCP046M0369: No Connections settings changes"));
		assertEquals(1, count(log, "Connections enabled status changed to false"));
		assertFalse(log.contains("MCP046E0395"));
	}

	@Test
	public void j_connectionsSecurityFlags() throws Exception {
		send("changeConnectionsPlugin", "<authType>SM-FORM</authType><requireSSL>true</requireSSL>");
		// a change of the server alone keeps the account's flags, so asking for them again changes nothing
		send("changeConnectionsPlugin", "<server>https://other.example.com/</server>");
		send("changeConnectionsPlugin", "<authType>SM-FORM</authType><requireSSL>true</requireSSL>");
		// leaving requireSSL out turns it off
		send("changeConnectionsPlugin", "<authType>SM-FORM</authType>");
		String log = log();
		assertEquals(1, count(log, "Changed Connections values: require ssl: false"));
		assertEquals(2, count(log, "MCP046M0369: No Connections settings changes"));
	}
}
