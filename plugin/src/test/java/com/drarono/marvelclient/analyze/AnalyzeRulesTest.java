package com.drarono.marvelclient.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drarono.marvelclient.actions.AnalyzeAction;
import com.drarono.marvelclient.workbench.SidebarManager;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/** The rules the analyze job rests on: what the filters let through, error elements, scopes. */
public class AnalyzeRulesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void filterAcceptAndReject() {
		FilterRules none = new FilterRules();
		assertTrue(none.isAccepted("org.eclipse.ui"));
		assertTrue(none.isAccepted(null));

		FilterRules rules = new FilterRules();
		rules.addRejected(".*");
		rules.addAccepted("com\\.ibm\\..*");
		assertTrue(rules.isAccepted("COM.IBM.notes.client"));
		assertFalse(rules.isAccepted("org.eclipse.ui"));
		// a pattern must match the whole id
		rules.addRejected("org");
		assertFalse(rules.isAccepted("xcom.ibm.a"));
		assertFalse(rules.addAccepted("(unclosed"));
		assertEquals(3, rules.countPatterns());

		FilterRules rejectOnly = new FilterRules();
		rejectOnly.addRejected("org\\.eclipse\\..*");
		assertFalse(rejectOnly.isAccepted("org.eclipse.ui"));
		assertTrue(rejectOnly.isAccepted("com.ibm.notes.client"));
	}

	@Test
	public void errorElement() {
		StringWriter out = new StringWriter();
		XmlNode failing = new XmlNode() {
			public String getTagName() {
				return "failing";
			}

			public void writeXml(Writer xmlWriter, FilterRules filter) throws IOException {
				throw new IOException(filter == null ? null : "disk <full>");
			}
		};
		assertTrue(failing.tryWriteXml(out, new FilterRules()));
		assertTrue(failing.tryWriteXml(out, null));
		assertEquals("<error>disk &lt;full&gt;</error><error>java.io.IOException &lt;null message&gt;</error>", out.toString());
		assertFalse(failing.tryWriteXml(null, null));

		// a properties file that is not there: its element holds the error
		StringWriter missing = new StringWriter();
		new PropertiesFileNode("/no/such/file.ini").tryWriteXml(missing, null);
		assertTrue(missing.toString(), missing.toString().matches(
				"(?s)<properties_file>\n<file>/no/such/file.ini</file>\n<error>/no/such/file.ini .*</error></properties_file>\n"));
	}

	private static XmlResponse analyze(String files) {
		ActionRequest request = new SidebarManager().parse("<message><head><ID>1</ID><protocol_version>1</protocol_version>"
				+ "<type>analyze</type></head><body>" + files + "</body></message>")[0];
		return new AnalyzeAction().execute(request);
	}

	@Test
	public void customScopePicksOneSection() throws Exception {
		File home = folder.newFolder("framework");
		new File(home, "rcp/deploy").mkdirs();
		Files.writeString(new File(home, "rcp/deploy/jvm.properties").toPath(), "vmarg.Xmx=-Xmx512m\nvm.name=Java\n");
		System.setProperty("rcp.home", home.getPath());
		String out = folder.newFolder("out").getPath();

		XmlResponse picked = analyze("<file><scope>JVM_Properties.XML</scope><filePath>" + out + "</filePath>"
				+ "<accept><regex>vmarg\\..*</regex></accept></file>");
		assertEquals(0, picked.getErrorCode());
		assertTrue(picked.getXmlBody(), picked.getXmlBody().startsWith("<fileName>" + out + "/jvm_properties.xml</fileName><elapsed>"));
		String report = Files.readString(new File(out, "jvm_properties.xml").toPath());
		assertTrue(report, report.contains("<document>\n<properties_file>\n<file>" + home.getCanonicalPath()
				+ "/rcp/deploy/jvm.properties</file>\n<prop><key>vmarg.Xmx</key><value>-Xmx512m</value></prop>\n</properties_file>\n"
				+ "<filter_accept>vmarg\\..*</filter_accept><filter_reject>.*</filter_reject></document>"));

		assertEquals(4099, analyze("<file><scope>jvm_properties</scope><filePath>" + out + "</filePath></file>").getErrorCode());
		XmlResponse noPath = analyze("<file><scope>jvm_properties.xml</scope></file>");
		assertEquals(4099, noPath.getErrorCode());
		assertTrue(noPath.getErrorMessage(), noPath.getErrorMessage().contains("'filePath' is required"));
		System.clearProperty("rcp.home");
	}
}
