/*
 * Handles "analyze" requests by writing XML reports about the Eclipse runtime to files. Each
 * "file" element in the request names a scope, and processAnalyze maps that scope to a set of
 * AnalyzeSection values. writeReport opens the output file, wraps the sections in a root element,
 * and closeReport appends the filter rules, closes the file and reports the elapsed time. Output
 * path, filter rules and signature checking are read per file element, and errors go to the shared
 * XmlResponse and the internal logger.
 */
package com.drarono.marvelclient.actions;

import java.io.File;
import java.io.Writer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.analyze.AnalyzeSection;
import com.drarono.marvelclient.analyze.FilterRules;
import com.drarono.marvelclient.analyze.ReportWriter;
import com.drarono.marvelclient.parsers.CaseInsensitiveElementMap;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

public class AnalyzeAction extends ActionHandler {

	@Override
	public final XmlResponse execute(ActionRequest request) {
		
		XmlResponse response = new XmlResponse(request, this);

		// Any other action type returns the response untouched, without an error.
		if (request.getActionType().equalsIgnoreCase("analyze")) {
			processAnalyze(request, response);
		}

		return response;
	}

	@SuppressWarnings("unchecked")
	private boolean processAnalyze(ActionRequest request, XmlResponse response) {
		
		List<HashMap<String, String>> fileNodes = null;

		try {
			fileNodes = RequestValueReader.getElements(request, "file");
			// A null result, like a parse exception, leaves fileNodes null, so the check below
			// logs the error and stops.
			if (fileNodes == null) {
				response.setError(4099,
					      "MCP052E0165: No file nodes found to process");
			}
		} catch (Exception e) {
			response.setError(4099,
				      "MCP052E0170: Error parsing analyze action: " + e.getMessage());
		}
		if (fileNodes == null) {
			MqLogger
			        .getInternalLogger()
			        .log(Level.WARNING,
                                response.getErrorMessage());
			return false;
		}

		try {
			// analyze the Eclipse environment
			for (HashMap<String, String> fileNode : fileNodes) {

				// Each element map must be a CaseInsensitiveElementMap; a failed cast throws into
				// the outer catch, which skips any remaining file elements.
				CaseInsensitiveElementMap fileNodeMap = (CaseInsensitiveElementMap) fileNode;
				String scope = fileNodeMap.getIgnoreCase("scope");
					
				// The named scopes group several sections into one file; for example
				// analyzeWidgets writes SIDEBAR_APPS and WIDGETS into eclipse_widgets.xml under a
				// widgetData root.
				if (scope.equalsIgnoreCase("analyzeAll")) {
					analyzeAll(fileNodeMap, response);
				} else if (scope.equalsIgnoreCase("analyzeConfigFiles")) {
					writeReport(fileNodeMap, response , "configFilesData",
							"eclipse_ini.xml", EnumSet.of(
									AnalyzeSection.PLUGIN_CUSTOMIZATION,
									AnalyzeSection.RCP_LAUNCHER,
									AnalyzeSection.RCP_INSTALL,
									AnalyzeSection.JVM_PROPERTIES));
				} else if (scope.equalsIgnoreCase("analyzeEclipseSettings")) {
					writeReport(fileNodeMap, response , "eclipseSettingsData",
						"eclipse_settings.xml", EnumSet.of(
								AnalyzeSection.ECLIPSE_PREFS,
								AnalyzeSection.JAVA_PROPERTIES));
				} else if (scope.equalsIgnoreCase("analyzePluginData")) {
					writeReport(fileNodeMap, response , "featurePluginData",
							"eclipse_plugins.xml", EnumSet.of(
									AnalyzeSection.LOCAL_SITES,
									AnalyzeSection.BUNDLE_GROUPS,
									AnalyzeSection.ACTIVE_BUNDLES,
									AnalyzeSection.COMPONENTS));
				} else if (scope.equalsIgnoreCase("analyzeWidgets")) {
					writeReport(fileNodeMap, response , "widgetData",
							"eclipse_widgets.xml", EnumSet.of(
									AnalyzeSection.SIDEBAR_APPS,
									AnalyzeSection.WIDGETS));
				} else {
					// look for a single section whose file name matches the scope
					AnalyzeSection customSection = null;
					// Matching ignores case and the loop does not break, so if several sections
					// share a file name the last one wins.
					for (AnalyzeSection section : AnalyzeSection.values()) {
						if (section.getFileName().equalsIgnoreCase(scope)) {
							customSection = section;
						}
					}
					if (customSection != null) {
						analyzeCategory(fileNodeMap, response, customSection);
					} else {
						// An unknown scope sets an error, but the loop goes on with the next file
						// element.
						response.setError(4099,
							      "MCP052E0178: Unknown analyze scope: " + scope);
						MqLogger
	                            .getInternalLogger()
	                            .log(Level.WARNING,
	                                    response.getErrorMessage());
					}
				}
			}
		}catch (Exception e) {
			response.setError(4096,
				      "MCP052E0198: Error processing analyze request: " + e.getMessage());
			MqLogger
	                .getInternalLogger()
	                .log(Level.WARNING,
	                        response.getErrorMessage(), e);
		}

		return true;
	}

	/**
	 * singleFile defaults to false, so unless it is set each section gets its own report. The
	 * results are combined with &=, which still runs every analyzeCategory after a failure; the
	 * method returns false if any report failed.
	 */
	private boolean analyzeAll(CaseInsensitiveElementMap fileNode, XmlResponse response) {
		boolean singleFile = RequestValueReader.parseBoolean(fileNode
				.getIgnoreCase("singleFile"), false);
		boolean result = true;
		if (singleFile) {
			result = writeReport(fileNode, response , "allEclipseData", "eclipse_all.xml", EnumSet
					.allOf(AnalyzeSection.class));
		} else {
			for (AnalyzeSection section : AnalyzeSection.values()) {
				result &= analyzeCategory(fileNode, response, section);
			}
		}

		return result;
	}

	private boolean analyzeCategory(CaseInsensitiveElementMap fileNode, XmlResponse response,
			AnalyzeSection section) {
		// Per-section reports use a generic document root element; the request's fileName can
		// still override the section's file name.
		return writeReport(fileNode, response , "document", section.getFileName(), EnumSet.of(section));
	}

	/**
	 * Returns false when no output file could be resolved or when opening or writing fails. The
	 * finally block runs closeReport even after a failure, so the elapsed element is appended to
	 * the response and logged in both cases.
	 */
	private boolean writeReport(CaseInsensitiveElementMap fileNode, XmlResponse response ,
			String documentElement, String defaultFileName,
			EnumSet<AnalyzeSection> sections) {
		Writer out = null;
		String outputFile = resolveOutputFile(fileNode, response, defaultFileName);
		
		if (outputFile.length() == 0) {
			return false;
		}
		
		FilterRules filter = buildFilter(fileNode);
		// Signature checking is set through a static ReportWriter call before the file is opened,
		// with false as the default.
		ReportWriter.setSignatureEnabled(RequestValueReader.parseBoolean(
				fileNode.getIgnoreCase("checkSignatures"), false));

		long elapsed = 0;
		long start = System.nanoTime();

		try {
			// If openXmlWriter throws, out stays null and closeReport only measures the time.
			out = ReportWriter.openXmlWriter(outputFile);
			EclipseRuntime.writeOpenTag(out,
					documentElement, true);
			for (AnalyzeSection section : sections) {
				section.writeSection(out, filter);
			}
		} catch (Exception e) {
			response.setError(4104,
				      "MCP052E0295: Error accessing file " + outputFile + ": "
							+ e.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING,
                    response.getErrorMessage(), e);
			return false;
		} finally {
			elapsed = closeReport(out, documentElement, start, filter);
			
			response.appendElement("elapsed", elapsed + "ms");
			
			// write elapsed time to log
			MqLogger.getInternalLogger().log(Level.FINE,
	                "MCP052M0301: elapsed time writing " + outputFile + ": " + elapsed + "ms");
		}
		return true;
	}

	/**
	 * Builds the filter from the file element's accept/regex and reject/regex child texts. When
	 * accept patterns are given but no reject patterns, a catch-all reject of .* is added.
	 * detailLevel falls back to 0. An invalid regex is logged and the filter is returned with
	 * whatever rules were added before the failure.
	 */
	@SuppressWarnings("unchecked")
	private static FilterRules buildFilter(CaseInsensitiveElementMap fileNode) {
		FilterRules filter = new FilterRules();
		try {
			List<String> acceptRegexList = (List<String>) RequestValueReader
					.getChildTexts(fileNode.getElement(), "accept", "regex");
			List<String> rejectRegexList = (List<String>) RequestValueReader
					.getChildTexts(fileNode.getElement(), "reject", "regex");
			if (acceptRegexList != null) {
				for (String regex : acceptRegexList) {
					filter.addAccepted(regex);
				}
			}
			if (rejectRegexList != null) {
				for (String regex : rejectRegexList) {
					filter.addRejected(regex);
				}
			} else if (acceptRegexList != null) {
				filter.addRejected(".*");
			}

			filter.setDetailLevel(RequestValueReader.parseIntOr(
					(String) fileNode.get("detailLevel"), 0));
		} catch (Exception e) {
			MqLogger
	                .getInternalLogger()
	                .log(Level.WARNING, "MCP052E0332: Invalid regex in accept/reject parameters", e);
		}
		return filter;
	}

	/**
	 * Joins filePath and fileName (the caller supplies the default) into one path with forward
	 * slashes and a trailing separator, creating the directory first. For example, on Windows
	 * filePath C:\temp\out with the default eclipse_ini.xml gives C:/temp/out/eclipse_ini.xml. An
	 * empty filePath sets error 4099 and returns an empty string, which writeReport treats as
	 * failure. The result is echoed to the response as fileName.
	 */
	private static String resolveOutputFile(CaseInsensitiveElementMap fileNode,
			XmlResponse response, String defaultFileName) {
		String fileName = RequestValueReader.orDefault(fileNode
				.getIgnoreCase("fileName"), defaultFileName);
		String path = RequestValueReader.orDefault(fileNode
				.getIgnoreCase("filePath"), "");
		
		
		if (path.length() == 0) {
			response.setError(4099, "MCP052E0351: Action parameter 'filePath' is required");
			return "";
		}
		
		try {
			File dir = new File(path);
			// If this block throws, the warning is logged and the unconverted path is used as
			// given.
			dir.mkdirs();
			
			path = dir.getAbsolutePath().replace('\\', '/');
		}catch (Exception e) {
			MqLogger
            .getInternalLogger()
            .log(Level.WARNING, "MCP052E0359: Error validating analyze directory", e);
		}

		String pathDelimiter = "/";
		if (!path.endsWith(pathDelimiter)) {
			path += pathDelimiter;
		}

		String outputFile = path + fileName;
		response.appendElement("fileName", outputFile);
		return outputFile;
	}
	

	@SuppressWarnings("unchecked")
	private static long closeReport(Writer out, String documentElement,
			long start, FilterRules filter) {
		
		// Elapsed time is in whole milliseconds by integer division; for example 2,700,000 ns
		// gives 2 ms.
		long elapsed = (System.nanoTime() - start)/1000000;
		if (out != null) {
			try {
				// Filter rules are written at the end of the report, just before the closing root
				// tag.
				if (filter != null) {
					for (Pattern p : (List<Pattern>) filter.getAccepted()) {
						EclipseRuntime.writeElement(out, "filter_accept", p.pattern());
					}
					for (Pattern p : (List<Pattern>) filter.getRejected()) {
						EclipseRuntime.writeElement(out, "filter_reject", p.pattern());
					}
					if (filter.getDetailLevel() > 0) {
						EclipseRuntime.writeElement(out, "filter_detail_level", filter.getDetailLevel() + "");
					}
				}
				
				EclipseRuntime.writeCloseTag(out, documentElement, true);
				out.flush();
				out.close();
			}catch (Exception e) {
				MqLogger
	                .getInternalLogger()
	                .log(Level.WARNING, "MCP052E0387: Error closing file", e);
				// A second close attempt releases the file if writing the trailer or flushing
				// failed.
				try {
					out.close();
				} catch (Exception e2) {
					// already logged above
				}
			}
		}
		
		return elapsed;
	}
}
