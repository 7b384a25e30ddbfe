/*
 * Fills in signing data for plugin nodes through the OSGi SignedContentFactory service. The
 * service reference is obtained once, and each plugin is looked up again by bundle id and asked
 * for its signed content. The reference is released when the loop ends. Without the service, each
 * plugin is passed to the inherited loadSignature instead.
 */
package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.Activator;
import com.drarono.rpc.logging.MqLogger;

import java.util.Date;
import java.util.logging.Level;

import org.eclipse.osgi.signedcontent.SignedContent;
import org.eclipse.osgi.signedcontent.SignedContentFactory;
import org.eclipse.osgi.signedcontent.SignerInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Reads the signer information of plugins through the platform's
 * SignedContentFactory service.
 */
public final class SignatureLoader extends SignatureSource {
	@Override
	public final void loadSignatures(PluginNode[] plugins) {
		BundleContext context = Activator.getBundleContext();
		ServiceReference signerRef = context
				.getServiceReference(SignedContentFactory.class.getName());
		// A missing service is logged but does not stop the method; the null factory below selects
		// the fallback for every plugin.
		if (signerRef == null) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP213E0049: Error signer factory is null");
		}
		try {
			SignedContentFactory signerFactory = signerRef == null ? null : (SignedContentFactory) context
					.getService(signerRef);
			for (PluginNode plugin : plugins) {
				if (plugin != null) {
					if (signerFactory == null) {
						loadSignature(plugin);
					} else {
						Bundle bundle = plugin.getBundle();
						// A bundle uninstalled since the node was built is not found by its id, so
						// it is skipped.
						if (bundle != null) {
							// Failures are caught per plugin, so one bad bundle is logged and the
							// rest are still processed.
							try {
								SignedContent signedContent = signerFactory
										.getSignedContent(bundle);
								if (signedContent != null
										&& signedContent.isSigned()) {
									plugin.setSigned(true);

									SignerInfo[] signers = signedContent
											.getSignerInfos();
									// Only the first signer is used, both for the certificate
									// chain description and for the signing time, which is
									// formatted with the inherited dateFormat.
									if (signers.length > 0) {
										plugin
												.setSignerName(describeCertificateChain(signers[0]
														.getCertificateChain()));

										Date signingDate = signedContent
												.getSigningTime(signers[0]);
										if (signingDate != null) {
											plugin
													.setSigningDate(dateFormat
															.format(signingDate));
										}
									}
								}
							} catch (Exception e) {
								MqLogger
										.getInternalLogger()
										.log(Level.WARNING,
												"MCP213E0089: Error getting signing info for "
														+ plugin.getId(), e);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP213E0058: Error getting signing info", e);
		} finally {
			// Runs on every exit so that the service reference taken above, if any, is released.
			if (signerRef != null) {
				context.ungetService(signerRef);
			}
		}
	}
}
