/*
 * Checks the request path end to end. A dispatcher, wired with SidebarManager as parser and
 * WorkbenchSidebar as formatter, turns a request document into ActionRequests, resolves each one
 * to a registered handler and formats the handler's XmlResponse into an answer envelope. The tests
 * read errorCode from that envelope to check parser and dispatch failures, and compare the full
 * head of a well-formed answer.
 */
package com.drarono.rpc.mqrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.drarono.marvelclient.actions.PluginInfoAction;
import com.drarono.marvelclient.workbench.SidebarManager;
import com.drarono.marvelclient.workbench.WorkbenchSidebar;

/**
 * The request path as Activator joins it: SidebarManager parses, RequestDispatcher resolves,
 * WorkbenchSidebar formats the answer envelope.
 */
public class RequestPathTest {

	private final RequestDispatcher dispatcher = new RequestDispatcher();
	{
		// JUnit 4 builds a new instance for each test method, so this initializer gives every test
		// its own freshly wired dispatcher.
		dispatcher.setParser(new SidebarManager());
		dispatcher.setFormatter(new WorkbenchSidebar());
		dispatcher.registerAction("syn", new PluginInfoAction());
		// Copies the payload value "say" into a "said" element, so the test can check how text is
		// escaped on the way in and on the way out.
		dispatcher.registerAction("echo", new ActionHandler() {
			public XmlResponse execute(ActionRequest req) {
				XmlResponse response = new XmlResponse(req, this);
				response.appendElement("said", req.getPayloadValue("say"));
				return response;
			}
		});
	}

	private static String message(String head) {
		return "<message><head>" + head + "</head><body/></message>";
	}

	/** Runs one request document through parse, dispatch and format, as MessageQueueListener does. */
	private String answer(String document) {
		// Only the first request of the document is run.
		ActionRequest request = dispatcher.parseRequests(document)[0];
		return dispatcher.formatResponse(dispatcher.resolveAction(request).execute(request));
	}

	private static String errorCode(String answer) {
		// If the answer has no errorCode element, the pattern does not match and the whole answer
		// comes back, so the assertion fails and shows that answer.
		return answer.replaceAll("(?s).*<errorCode>(\\d+)</errorCode>.*", "$1");
	}

	@Test
	public void parserStatusCodes() {
		// A head without type gives 7, as does one without ID; protocol_version 2 gives 6; an
		// unclosed document gives 3.
		assertEquals("7", errorCode(answer(message("<ID>1</ID><protocol_version>1</protocol_version>"))));
		assertEquals("7", errorCode(answer(message("<protocol_version>1</protocol_version><type>syn</type>"))));
		assertEquals("6", errorCode(answer(message("<ID>1</ID><protocol_version>2</protocol_version><type>syn</type>"))));
		assertEquals("3", errorCode(answer("<message><head><ID>1</ID></head>")));
	}

	@Test
	public void dispatchErrors() {
		assertEquals("4", errorCode(answer(message("<ID>1</ID><protocol_version>1</protocol_version><type>noSuchType</type>"))));
		// With the upper-case type SYN and type_version 2, the code is 4098, not the 4 that an
		// unknown type gets.
		assertEquals("4098", errorCode(answer(message(
				"<ID>1</ID><protocol_version>1</protocol_version><type>SYN</type><type_version>2</type_version>"))));
	}

	@Test
	public void envelopeOfEachMessage() {
		ActionRequest[] requests = dispatcher.parseRequests("<messages>"
				+ "<message><head><ID>7</ID><protocol_version>1</protocol_version><type>echo</type><sequence>4</sequence>"
				+ "</head><body><say>a &amp; b</say></body></message>"
				+ message("<ID>8</ID><protocol_version>1</protocol_version><type>echo</type>") + "</messages>");
		assertEquals(2, requests.length);
		String answer = dispatcher.formatResponse(dispatcher.resolveAction(requests[0]).execute(requests[0]));
		// The request's sequence of 4 comes back as 5, and the missing type_version is answered as
		// 0.
		assertTrue(answer, answer.startsWith("<message>\n<head>\n<ID>7</ID>\n<protocol_version>1</protocol_version>\n"
				+ "<sequence>5</sequence>\n<type>echo</type>\n<type_version>0</type_version>\n<errorCode>0</errorCode>\n"
				+ "<more_messages>false</more_messages>\n</head>\n<body>"));
		// The request's "a &amp; b" comes back with the ampersand escaped again.
		assertTrue(answer, answer.contains("<said>a &amp; b</said>"));
		assertTrue(answer, answer.endsWith("</body>\n</message>\n"));
	}
}
