package standin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.client.ClientIT.element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The install jobs in the running client, through the Eclipse update manager, against a local
 * update site the test makes: the feature standin.test.feature with one plug-in (standin.test.widget)
 * the plug-in's own feature com.drarono.marvelclient.feature, which it never uninstalls, a
 * feature whose plug-in is missing and a feature folder; all unsigned and with a licence. One client for the class: the tests run in name order, each on what
 * the ones before installed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeatureJobsIT {

	private static final String FEATURE = "standin.test.feature";
	private static final String OWN = "com.drarono.marvelclient.feature";

	private static RunningClient client;
	private static File site;
	private static File features;

	private static void zip(File file, String entry, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Adds the feature id_1.0.0 with the given plug-in (or none) to the site; returns its site.xml entry. */
	private static String feature(String id, String plugin) throws IOException {
		zip(new File(site, "features/" + id + "_1.0.0.jar"), "feature.xml", "<feature id=\"" + id + "\" label=\"" + id
				+ "\" version=\"1.0.0\"><license>Test licence</license>"
				+ (plugin == null ? "" : "<plugin id=\"" + plugin + "\" version=\"1.0.0\" unpack=\"false\"/>") + "</feature>");
		return "<feature url=\"features/" + id + "_1.0.0.jar\" id=\"" + id + "\" version=\"1.0.0\"/>";
	}

	@BeforeClass
	public static void startClient() throws Exception {
		site = Files.createTempDirectory("site").toFile();
		zip(new File(site, "plugins/standin.test.widget_1.0.0.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"
				+ "Bundle-ManifestVersion: 2\nBundle-SymbolicName: standin.test.widget\nBundle-Version: 1.0.0\n");
		// standin.unpacked is a feature folder, which gives no verification results
		File unpacked = new File(site, "features/standin.unpacked_1.0.0");
		unpacked.mkdirs();
		Files.writeString(new File(unpacked, "feature.xml").toPath(), "<feature id=\"standin.unpacked\" version=\"1.0.0\"><license>Test licence</license></feature>");
		// standin.broken names a plug-in the site lacks
		Files.writeString(new File(site, "site.xml").toPath(), "<site>" + feature(FEATURE, "standin.test.widget") + feature(OWN, null)
				+ feature("standin.broken", "standin.missing") + "<feature url=\"features/standin.unpacked_1.0.0/\" id=\"standin.unpacked\" version=\"1.0.0\"/></site>");
		client = new RunningClient("MC_PluginThreadInterval=200\nMC_PluginLogLevel=FINE", Map.of(), List.of()).awaitListener().logToFile();
		features = new File(client.data, "workspace/applications/eclipse/features");
	}

	@AfterClass
	public static void closeClient() throws Exception {
		if (client != null)
			client.close();
	}

	private static String send(String type, String body) {
		return client.answer(type, body);
	}

	private static String install(String installType, String body) {
		return send("installFeature", "<updateSite>file://" + site.getPath() + "/</updateSite><installType>" + installType
				+ "</installType><checkSignature>false</checkSignature>" + body);
	}

	private static String configured() throws IOException {
		return Files.readString(new File(client.data, "configuration/org.eclipse.update/platform.xml").toPath());
	}

	@Test
	public void a_restartPromptOnlyAfterAChange() throws Exception {
		String before = send("restartPrompt", "<onlyIfRequired>true</onlyIfRequired>");
		assertEquals("false", element(before, "isRestartRequired"));
		assertTrue(before, before.contains("Restart is not required. Not prompting."));
		assertEquals("installed", element(install("eclipseOnly", "<featureID>" + FEATURE + "</featureID>"), "result"));
		String after = send("restartPrompt", "<onlyIfRequired>true</onlyIfRequired><delaySeconds>0</delaySeconds>");
		assertEquals("true", element(after, "isRestartRequired"));
		assertTrue(Files.readString(client.logFile.toPath()).contains("Restart prompt scheduled in 0 seconds"));
	}

	@Test
	public void b_installFeature() throws Exception {
		assertTrue(configured(), configured().contains("<feature id=\"" + FEATURE + "\""));
		String again = install("eclipseOnly", "<featureID>" + FEATURE + "</featureID><featureVersion>1.0.0</featureVersion>");
		assertTrue(again, again.contains("is already installed as version 1.0.0"));
		String missing = install("eclipseOnly", "<featureID>no.such.feature</featureID>");
		assertEquals("4358", element(missing, "errorCode"));
		assertEquals("featureNotFound", element(missing, "result"));
		String failed = install("eclipseOnly", "<featureID>standin.broken</featureID>");
		assertEquals("4096", element(failed, "errorCode"));
		assertEquals("failedCheckErrorCode", element(failed, "result"));
		assertEquals("installed", element(install("eclipseOnly", "<featureID>" + OWN + "</featureID><testOnly>true</testOnly>"), "result"));
		assertFalse(new File(features, OWN + "_1.0.0").exists());
		// with the signature check, an unsigned feature and one without verification results are refused
		String checked = "<updateSite>file://" + site.getPath() + "/</updateSite><installType>eclipseOnly</installType><checkSignature>true</checkSignature><testOnly>true</testOnly><featureID>";
		assertEquals("4359", element(send("installFeature", checked + OWN + "</featureID>"), "errorCode"));
		String unpackedAnswer = send("installFeature", checked + "standin.unpacked</featureID>");
		assertEquals(unpackedAnswer, "signatureError", element(unpackedAnswer, "result"));
		// through the provisioning service; the feature already there is skipped
		String list = install("provisioningOrEclipse", "<displayProgress>true</displayProgress><featureSelection>list</featureSelection><features>"
				+ "<feature order=\"2\"><featureID>" + OWN + "</featureID></feature><feature order=\"1\"><featureID>" + FEATURE
				+ "</featureID></feature></features>");
		assertEquals(list, "installed", element(list, "result"));
		assertEquals(OWN, element(list, "featureID"));
		assertEquals("provisioning", element(list, "installType"));
		assertTrue(configured(), configured().contains("<feature id=\"" + OWN + "\""));
	}

	@Test
	public void c_uninstallFeature() throws Exception {
		assertEquals("featureNotFound", element(send("uninstallFeature", "<uninstallType>eclipseOnly</uninstallType><featureID>" + OWN + "</featureID>"), "result"));
		assertTrue(new File(features, OWN + "_1.0.0").exists());
		String removed = send("uninstallFeature", "<uninstallType>eclipseOnly</uninstallType><featureID>" + FEATURE + "</featureID>");
		assertEquals(removed, "uninstalled", element(removed, "result"));
		assertFalse(new File(features, FEATURE + "_1.0.0").exists());
		assertFalse(configured(), configured().contains("<feature id=\"" + FEATURE + "\""));
		// as a widget, through the provisioning service: the toolbox holds it until it is uninstalled
		File toolbox = new File(client.data, "toolbox.xml");
		String widget = install("provisioningOnly", "<displayProgress>true</displayProgress><installAsWidget>true</installAsWidget><featureID>" + FEATURE + "</featureID>");
		assertEquals(widget, "provisioning", element(widget, "installType"));
		assertTrue(Files.readString(toolbox.toPath()).contains("id=\"" + FEATURE + "\""));
		assertEquals("uninstalled", element(send("uninstallFeature", "<uninstallType>provisioningOnly</uninstallType><featureID>" + FEATURE + "</featureID>"), "result"));
		assertFalse(Files.readString(toolbox.toPath()).contains(FEATURE));
		assertFalse(new File(features, FEATURE + "_1.0.0").exists());
	}

	@Test
	public void d_findPlugin() {
		// the regex selection installs the test feature again, its plug-in running at once
		String regex = install("eclipseOnly", "<enableImmediately>true</enableImmediately><featureSelection>regex</featureSelection>"
				+ "<featureIDFilter>standin\\.test\\..*</featureIDFilter>");
		assertEquals(regex, "installed", element(regex, "result"));
		assertEquals("1.0.0", element(send("findPlugin", "<pluginID>standin.test.widget</pluginID>"), "version"));
		String byRegex = send("findPlugin", "<pluginRegex>standin\\.test\\..*</pluginRegex><versionRegex>1\\..*</versionRegex>");
		assertEquals("standin.test.widget", element(byRegex, "name"));
		assertFalse(send("findPlugin", "<pluginRegex>standin\\.test\\..*</pluginRegex><version>2.0.0</version>").contains("<pluginInfo>"));
		assertEquals("4099", element(send("findPlugin", "<pluginRegex>.*</pluginRegex>"), "errorCode"));
	}
}
