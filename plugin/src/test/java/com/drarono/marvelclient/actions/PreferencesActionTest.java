package com.drarono.marvelclient.actions;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import com.drarono.marvelclient.workbench.SidebarManager;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.RequestDispatcher;

/**
 * The rules of getPreference, setPreference and flushPreferences that hold before any preference
 * is read (the accepted forms and what they do are tried in the running client, SettingsIT).
 */
public class PreferencesActionTest {

	private final RequestDispatcher dispatcher = new RequestDispatcher();
	{
		dispatcher.setParser(new SidebarManager());
	}

	/** The error code of a request of that type with one pref group. */
	private int errorCode(String type, String pref) {
		ActionRequest request = dispatcher.parseRequests("<message><head><ID>1</ID><protocol_version>1</protocol_version><type>" + type
				+ "</type></head><body><pref order=\"1\">" + pref + "</pref></body></message>")[0];
		return new PreferencesAction().execute(request).getErrorCode();
	}

	private static String merge(String current, String value, String separators, String action) throws Exception {
		Method merge = PreferencesAction.class.getDeclaredMethod("mergeValues", String.class, String.class, String.class, String.class);
		merge.setAccessible(true);
		return (String) merge.invoke(null, current, value, separators, action);
	}

	@Test
	public void prefNodeFormsRefused() {
		for (String type : new String[] { "getPreference", "setPreference" }) {
			assertEquals(4099, errorCode(type, "<value>v</value>"));
			assertEquals(4099, errorCode(type, "<prefNode>key</prefNode>"));
			assertEquals(4099, errorCode(type, "<prefNode>/key</prefNode>"));
		}
		// flushPreferences takes scope/qualifier, with or without a leading slash
		assertEquals(0, errorCode("flushPreferences", "<prefNode>/instance/standin.test</prefNode>"));
		assertEquals(4099, errorCode("flushPreferences", "<prefNode>instance</prefNode>"));
		assertEquals(0, errorCode("flushPreferences", "<prefNode>instance/standin.test</prefNode>"));
	}

	@Test
	public void matchTypeAndRegexChecked() {
		String node = "<prefNode>/instance/standin.test/key</prefNode>";
		assertEquals(4101, errorCode("setPreference", node + "<matchType>4</matchType>"));
		assertEquals(4101, errorCode("setPreference", node + "<matchType>-1</matchType>"));
		assertEquals(4099, errorCode("setPreference", node + "<matchType>one</matchType>"));
		assertEquals(4099, errorCode("setPreference", node + "<matchType>3</matchType>"));
		assertEquals(4099, errorCode("setPreference", node + "<matchType>3</matchType><regex>(a</regex>"));
	}

	@Test
	public void mergeAndUnmergeSeparatedValues() throws Exception {
		assertEquals("a;b;c", merge("a;b", "c", ";", "merge"));
		assertEquals("a;b", merge("a;b", "B", ";", "merge"));
		assertEquals("a b;c", merge("a b", "c", "; ", "merge"));
		assertEquals("c", merge("", "c", ",", "merge"));
		assertEquals("a,b", merge("a,b", "", ",", "merge"));
		assertEquals("b,c", merge("a,b,c", "A", ",", "unmerge"));
		assertEquals("a,c", merge("a,b,c", "b", ",", "unmerge"));
		assertEquals("a,b", merge("a,b,c", "c", ",", "unmerge"));
		assertEquals("a,b,c", merge("a,b,c", "d", ",", "unmerge"));
		assertEquals("a;c", merge("a;b c", "b", "; ", "unmerge"));
		assertEquals("", merge("a", "a", ",", "unmerge"));
	}
}
