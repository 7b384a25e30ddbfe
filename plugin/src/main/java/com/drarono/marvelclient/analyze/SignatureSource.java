package com.drarono.marvelclient.analyze;

import com.drarono.rpc.logging.MqLogger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSigner;
import java.security.Timestamp;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

/**
 * Reads the signer information of plugins from their jar files. SignatureLoader uses the
 * platform's signer service instead where it can.
 */
public class SignatureSource {
	/**
	 * Signing times are written as "yyyy-MM-dd HH:mm:ss GMT", in GMT whatever the local time zone
	 * is.
	 */
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'");
	{
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public void loadSignatures(PluginNode[] plugins) {
		for (PluginNode plugin : plugins) {
			if (plugin != null) {
				loadSignature(plugin);
			}
		}
	}

	/**
	 * Verifies the first class or resource entry of the plugin's jar and records its first
	 * signer. Plugins that are folders, unsigned or no longer installed are left unchanged. A
	 * failure is logged.
	 */
	public void loadSignature(PluginNode plugin) {
		try {
			Bundle bundle = plugin.getBundle();
			if (bundle == null) {
				return;
			}
			// a jar bundle resolves to "jar:file:/.../x.jar!/", a folder bundle to "file:/.../"
			URL root = FileLocator.resolve(bundle.getEntry("/"));
			if (!root.getProtocol().equals("jar")) {
				return;
			}
			String jarUrl = root.getPath();
			int end = jarUrl.indexOf("!/");
			if (end >= 0) {
				jarUrl = jarUrl.substring(0, end);
			}
			File file = new File(new URL(jarUrl).getPath());

			CodeSigner[] signers = null;
			JarFile jar = new JarFile(file, true);
			try {
				signers = readSigners(jar);
			} finally {
				jar.close();
			}

			if (signers != null && signers.length > 0) {
				plugin.setSigned(true);
				List<? extends Certificate> chain = signers[0].getSignerCertPath().getCertificates();
				plugin.setSignerName(describeCertificateChain(chain.toArray(new Certificate[0])));
				Timestamp timestamp = signers[0].getTimestamp();
				if (timestamp != null) {
					plugin.setSigningDate(dateFormat.format(timestamp.getTimestamp()));
				}
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP212E0087: Error getting signing info for " + plugin.getId(), e);
		}
	}

	/**
	 * The signers of the first entry outside META-INF, or null if it is unsigned. An entry's
	 * signers are known only after it has been read to the end.
	 */
	private static CodeSigner[] readSigners(JarFile jar) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
				continue;
			}
			InputStream in = jar.getInputStream(entry);
			try {
				while (in.read(buffer) != -1) {
					// read to the end so that the entry is verified
				}
			} finally {
				in.close();
			}
			return entry.getCodeSigners();
		}
		return null;
	}

	/**
	 * The subjects of the chain, signer first, separated by "; ". Certificates that are not X.509
	 * are shown by their type.
	 */
	protected static String describeCertificateChain(Certificate[] chain) {
		String result = "";
		String separator = "";
		if (chain != null) {
			for (Certificate certificate : chain) {
				if (certificate instanceof X509Certificate) {
					result += separator
							+ ((X509Certificate) certificate).getSubjectX500Principal().getName();
				} else {
					result += separator + certificate.getType();
				}
				separator = "; ";
			}
		}
		return result;
	}
}
