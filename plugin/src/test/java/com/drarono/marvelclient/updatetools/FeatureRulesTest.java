/*
 * Unit tests for four update-tool helpers, each fed hand-built inputs. FeatureVersion ordering and
 * equality are checked first, then the install order FeatureDependencyResolver gives.
 * FeatureListLoader's reading of installFeature request bodies follows, and the last test checks
 * the text describeVerification gives for JarVerificationResult codes. Small factories supply the
 * inputs: versions, features behind a Proxy reference, requests parsed by a RequestDispatcher, and
 * verification results. Each test builds fresh objects, except the dependency test, which calls
 * one resolver twice.
 */
package com.drarono.marvelclient.updatetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.update.core.Feature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.Import;
import org.eclipse.update.core.PluginEntry;
import org.eclipse.update.core.VersionedIdentifier;
import org.eclipse.update.internal.security.JarVerificationResult;
import org.junit.Test;

import com.drarono.marvelclient.workbench.SidebarManager;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.RequestDispatcher;

/** The rules the install jobs rest on: versions, dependency order, feature lists, signature verdicts. */
public class FeatureRulesTest {

	/**
	 * Every version shares the id "f", so the comparisons below depend only on the version
	 * strings.
	 */
	private static FeatureVersion version(String v) {
		return new FeatureVersion(new VersionedIdentifier("f", v));
	}

	@Test
	public void featureVersionsCompareAsOsgiVersions() {
		// Segments compare as numbers, so 10 > 9 makes 1.10.0 newer even though the text "1.1"
		// sorts before "1.9".
		assertTrue(version("1.10.0").isNewerThan(version("1.9.0")));
		// A qualifier ranks the version above the same version without one.
		assertTrue(version("1.0.0.v2").isNewerThan(version("1.0.0")));
		assertFalse(version("1.0.0").isNewerThan(version("1.0.0")));
		// A missing segment counts as zero, so 1.0 and 1.0.0 are equal.
		assertEquals(version("1.0"), version("1.0.0"));
		assertTrue(version("2.0.0").compareTo(version("10.0.0")) < 0);
		// Null counts as older, so compareTo returns 1.
		assertEquals(1, version("1.0.0").compareTo(null));
		// The qualifier is kept in the string form.
		assertEquals("1.2.0.qualifier", FeatureVersion.toVersionString(new VersionedIdentifier("f", "1.2.0.qualifier")));
	}

	/** A feature reference of id_1.0.0 holding the given plug-ins and importing the given features/plug-ins. */
	private static IFeatureReference feature(String id, String[] plugins, String... imports) {
		Feature feature = new Feature();
		feature.setFeatureIdentifier(id);
		feature.setFeatureVersion("1.0.0");
		for (String plugin : plugins) {
			PluginEntry entry = new PluginEntry();
			entry.setPluginIdentifier(plugin);
			entry.setPluginVersion("1.0.0");
			feature.addPluginEntryModel(entry);
		}
		for (String required : imports) {
			Import anImport = new Import();
			anImport.setIdentifier(required);
			anImport.setVersion("1.0.0");
			// Each import asks for 1.0.0 or later of its target under greaterOrEqual, which the
			// 1.0.0 given to every built feature and plug-in meets.
			anImport.setMatchingRuleName("greaterOrEqual");
			feature.addImportModel(anImport);
		}
		// The handler returns the same Feature for any method called on the reference, so the
		// resolver reaches the feature whichever getter it uses.
		return (IFeatureReference) Proxy.newProxyInstance(FeatureRulesTest.class.getClassLoader(),
				new Class[] { IFeatureReference.class }, (proxy, method, args) -> feature);
	}

	@Test
	public void dependenciesComeFirstAndCyclesAreBroken() {
		FeatureDependencyResolver resolver = new FeatureDependencyResolver();
		// Here a imports b, b imports plug-in p, c contains p, and d stands alone.
		List order = resolver.resolveFeatures(new IFeatureReference[] {
				feature("a", new String[0], "b"), feature("b", new String[0], "p"),
				feature("c", new String[] { "p" }), feature("d", new String[0]) });
		// c comes first because it supplies p for b, and b must come before a; results are
		// "id_version" strings.
		assertEquals(Arrays.asList("c_1.0.0", "d_1.0.0", "b_1.0.0", "a_1.0.0"), order);
		// Input without cycles leaves the log empty.
		assertEquals("", resolver.getLog());

		// x and y import each other; both are still returned, and the cycle is only logged.
		order = resolver.resolveFeatures(new IFeatureReference[] {
				feature("x", new String[0], "y"), feature("y", new String[0], "x") });
		assertEquals(2, order.size());
		assertTrue(resolver.getLog(), resolver.getLog().contains("possible circular reference found"));
	}

	private static ActionRequest request(String body) {
		RequestDispatcher dispatcher = new RequestDispatcher();
		// SidebarManager is set as the dispatcher's parser before any request is parsed.
		dispatcher.setParser(new SidebarManager());
		// The body is wrapped in a one-message document of type installFeature, and only the first
		// parsed request is used.
		return dispatcher.parseRequests("<message><head><ID>1</ID><protocol_version>1</protocol_version>"
				+ "<type>installFeature</type></head><body>" + body + "</body></message>")[0];
	}

	private static List<String> ids(List entries) {
		List<String> ids = new ArrayList<String>();
		for (Object entry : entries)
			ids.add(((FeatureEntry) entry).getFeatureId() + ";" + ((FeatureEntry) entry).getVersion());
		return ids;
	}

	@Test
	public void featureListForms() {
		String site = "<updateSite>file:///tmp/site/</updateSite>";
		FeatureListLoader single = new FeatureListLoader();
		List entries = single.loadFromRequest(request(site + "<featureID>a</featureID><featureVersion>1.0</featureVersion>"), false);
		// A featureID directly in the body, with no featureSelection, selects the single-install
		// form.
		assertEquals("old-single-install", single.getSelection());
		assertEquals(Arrays.asList("a;1.0"), ids(entries));
		assertEquals("file:///tmp/site/", ((FeatureEntry) entries.get(0)).getSite());

		// list entries are read from the children of <features>, sorted by their order attribute
		entries = new FeatureListLoader().loadFromRequest(request(site + "<featureSelection>List</featureSelection><features>"
				+ "<feature order=\"2\"><featureID>b</featureID></feature><feature order=\"1\"><featureID>a</featureID></feature>"
				+ "<feature><featureID>c</featureID></feature><feature order=\"x\"><featureID>d</featureID></feature>"
				+ "</features>"), false);
		// Entries a (order 1) and b (order 2) sort last; c, with no order, and d, with the
		// unparsable "x", come first, d before c. No entry gives a version, so all are null.
		assertEquals(Arrays.asList("d;null", "c;null", "a;null", "b;null"), ids(entries));

		FeatureListLoader bad = new FeatureListLoader();
		// On failure the loader returns null and keeps the reason in getError.
		assertNull(bad.loadFromRequest(request(site + "<featureSelection>some</featureSelection>"), false));
		assertEquals("featureSelection 'some' is not a valid type", bad.getError().getMessage());
		bad = new FeatureListLoader();
		// With no updateSite, that is the error reported even though a featureID is given.
		assertNull(bad.loadFromRequest(request("<featureID>a</featureID>"), false));
		assertEquals("updateSite is empty", bad.getError().getMessage());
		bad = new FeatureListLoader();
		assertNull(bad.loadFromRequest(request(site + "<featureVersion>1.0</featureVersion>"), false));
		assertEquals("Parse Exception: featureID is empty", bad.getError().getMessage());
		bad = new FeatureListLoader();
		// Lowercase "list" passes the selection check, unlike "some", so the check ignores case;
		// an empty features element is then an error.
		assertNull(bad.loadFromRequest(request(site + "<featureSelection>list</featureSelection><features/>"), false));
		assertTrue(bad.getError().getMessage().startsWith("parsing list resulted in zero features"));
	}

	private static JarVerificationResult verification(int code, Certificate... chain) {
		JarVerificationResult result = new JarVerificationResult();
		result.setVerificationCode(code);
		// The chain is added only when given, so verification(5) has no certificates, while
		// verification(5, null) adds an array holding one null.
		if (chain.length > 0)
			result.addCertificates(chain);
		return result;
	}

	@Test
	public void signatureVerdicts() {
		// A minimal certificate whose methods do nothing; only its presence in the chain matters
		// here.
		Certificate certificate = new Certificate("X.509") {
			public byte[] getEncoded() { return new byte[0]; }
			public void verify(java.security.PublicKey key) {}
			public void verify(java.security.PublicKey key, String sigProvider) {}
			public String toString() { return "test certificate"; }
			public java.security.PublicKey getPublicKey() { return null; }
		};
		assertEquals("Not Signed", ProvisioningFeatureInstaller.describeVerification(verification(1)));
		assertEquals("Signed and Recognized", ProvisioningFeatureInstaller.describeVerification(verification(3)));
		// Code 5 reads as Unrecognized Signature only when a real certificate is present; the next
		// two cases fall back to Not Signed.
		assertEquals("Unrecognized Signature", ProvisioningFeatureInstaller.describeVerification(verification(5, certificate)));
		// an unrecognized signature without a certificate counts as not signed
		assertEquals("Not Signed", ProvisioningFeatureInstaller.describeVerification(verification(5)));
		assertEquals("Not Signed", ProvisioningFeatureInstaller.describeVerification(verification(5, (Certificate) null)));
		assertEquals("Certificate Expired", ProvisioningFeatureInstaller.describeVerification(verification(10)));
		// Unknown codes are reported with their number.
		assertEquals("Unknown Verification Code: 42", ProvisioningFeatureInstaller.describeVerification(verification(42)));
		// A null result gives an empty string rather than an error.
		assertEquals("", ProvisioningFeatureInstaller.describeVerification(null));
	}
}
