package com.drarono.marvelclient.sametime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The request body of the IM community and meeting server jobs, as SametimeSettings reads it. */
public class SametimeSettingsTest {

	private static SametimeSettings parsed(String body) throws Exception {
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<body>" + body + "</body>"))).getDocumentElement();
		SametimeSettings settings = new SametimeSettings();
		assertTrue(settings.parse(element));
		return settings;
	}

	@Test
	public void parsesActionPatternsFieldsAndOptions() throws Exception {
		SametimeSettings settings = parsed("<action>addchange</action><set_managed>no</set_managed>"
				+ "<Match><servername>st1.*</servername><servername>st2.*</servername><username>jo</username></Match>"
				+ "<exclude><servername>old.*</servername><managed>true</managed></exclude>"
				+ "<fields><f><n>hostName</n><v>st1</v><c>onlynew</c></f><f><n>port</n><v>1</v></f><f><n>PORT</n><v>2</v></f>"
				+ "<f><n></n><v>dropped</v></f></fields>"
				+ "<options><fixEmptyCommunities>false</fixEmptyCommunities><allowNewBuddyListCommunities>off</allowNewBuddyListCommunities>"
				+ "<addDeleteListener>0</addDeleteListener></options>");
		assertEquals("addchange", settings.getAction());
		assertFalse(settings.isSetManaged());
		assertEquals("st1.* | st2.*", SametimeSettings.patternsText(settings.getServerNamePatterns()));
		assertEquals("jo", SametimeSettings.patternsText(settings.getUserNamePatterns()));
		assertEquals("old.*", SametimeSettings.patternsText(settings.getExcludeServerNamePatterns()));
		assertTrue(settings.isManagedExcluded());
		assertEquals("st1", settings.getFieldValue("HOSTNAME"));
		assertEquals("2", settings.getFieldValue("port"));
		assertNull(settings.getFieldValue("dropped"));
		assertEquals("", settings.getFieldValueOrEmpty("missing"));
		assertFalse(settings.isFixEmptyCommunities());
		assertFalse(settings.isAllowNewBuddyListCommunities());
		assertFalse(settings.isAddDeleteListener());
		// the cloud migration drops the server patterns, match and exclude
		settings.clearServerNamePatterns();
		assertTrue(settings.getServerNamePatterns().isEmpty() && settings.getExcludeServerNamePatterns().isEmpty());
	}

	@Test
	public void defaultsAndParseErrors() throws Exception {
		SametimeSettings settings = parsed("");
		assertNull(settings.getAction());
		assertTrue(settings.isSetManaged() && settings.isFixEmptyCommunities() && settings.isAllowNewBuddyListCommunities()
				&& settings.isAddDeleteListener());
		assertFalse(settings.isManagedExcluded());
		assertFalse(new SametimeSettings().parse(null));
		// a field name that is an element, not text, fails the whole parse
		SametimeSettings broken = new SametimeSettings();
		assertFalse(broken.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<body><fields><f><n><b/></n></f></fields></body>"))).getDocumentElement()));
		assertNotNull(broken.getParseError());
	}

	@Test
	public void fieldChangeChecks() throws Exception {
		SametimeSettings settings = parsed("<fields><f><n>name</n><v>x</v></f><f><n>port</n><v>8082</v><c>onlynew</c></f>"
				+ "<f><n>flag</n><v>yes</v></f><f><n>odd</n><v>maybe</v></f><f><n>count</n><v>abc</v></f></fields>");
		assertTrue(settings.isFieldEnabled("port", true));
		assertFalse(settings.isFieldEnabled("port", false));
		assertFalse(settings.isFieldEnabled("missing", true));
		assertFalse(settings.isStringChanged("name", false, "x"));
		assertTrue(settings.isStringChanged("name", false, "y"));
		assertTrue(settings.isStringChanged("name", false, null));
		assertFalse(settings.isStringChanged("port", false, "1533"));
		assertFalse(settings.isIntChanged("port", true, 8082));
		assertTrue(settings.isIntChanged("port", true, 1533));
		assertFalse(settings.isIntChanged("count", true, 5));
		assertTrue(settings.isBooleanChanged("flag", false, false));
		assertFalse(settings.isBooleanChanged("flag", false, true));
		assertFalse(settings.isBooleanChanged("odd", false, false));
	}

	@Test
	public void matchingAgainstPatternLists() {
		ArrayList patterns = new ArrayList();
		assertTrue(SametimeSettings.matchesAny("any", patterns, true));
		assertFalse(SametimeSettings.matchesAny("any", patterns, false));
		patterns.add(new NameMatcher("st[0-9]"));
		patterns.add(new NameMatcher(".*"));
		assertTrue(SametimeSettings.matchesAny(null, patterns, false));
		patterns.add(new NameMatcher("st["));
		patterns.add(new NameMatcher("("));
		assertEquals(2, SametimeSettings.errorMessages(patterns).split("; ").length);
	}
}
