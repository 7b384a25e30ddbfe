/*
 * Receives text from a message queue, buffers it through the activator, parses the buffered text
 * into action requests, runs each request's handler and sends the formatted response to that
 * request's return queue. All shared state lives on the activator: the message buffer, request
 * dispatcher, message sender, logger and the logResponses flag. For each request the order is:
 * sequence assignment, an optional workspace-ready deferral, handler lookup, action-level log
 * levels applied, execution, log levels restored, then formatting and sending. A failure in one
 * request is logged and the loop moves on to the next.
 */
package com.drarono.marvelclient;

import java.util.logging.Level;

import com.drarono.marvelclient.logging.LogLevelManager;
import com.drarono.marvelclient.parsers.ActionRequestParser;
import com.drarono.rpc.mq.QueueListener;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

class MessageQueueListener implements QueueListener {

	private Activator activator = null;
	
	MessageQueueListener(Activator activator)
	{
		this.activator = activator;
	}
	
	public final void onMessage(String message) {
		try
		{
			//Check to see if the message is a keep-alive message
			activator.messageBuffer.append( message);
			
			// A zero content count after appending means there is nothing to parse, so nothing is
			// logged or sent.
			if( activator.messageBuffer.hasContent() == 0)
			{
				//The message was a keep-alive string.
				return;
			}
		}
		catch (Exception t) {
			activator.marvelLogger.log(Level.WARNING, "MCP010E0524: Error reading message in qlistener", t);
			return;
		}
			
		ActionRequest[] requests = null;
		
		try
		{
			// A parse exception is logged and leaves requests null, so the check below also ends
			// processing in that case.
			String requestXml = activator.messageBuffer.drain();
			requests = activator.requestDispatcher.parseRequests(requestXml);
		}
		catch(Exception pe)
		{
			activator.marvelLogger.log(Level.WARNING, "MCP010E0548: Error parsing request text in qlistener", pe);
		}
		
		if(requests==null) 
		{
			//possible unparsable string
			activator.marvelLogger.log(Level.WARNING, "MCP010E0553: No request objects found in message");
			return;
		}
		
		for(int nReq=0; nReq < requests.length; nReq++)
		{
			long actionStart = System.currentTimeMillis();
			// msgText labels every later log line for this request; it keeps "null request" if the
			// entry is null or if reading its type or ID throws.
			String msgText = "null request";
			ActionRequest request = requests[nReq];

			if(request != null)
			{
				try
				{
					msgText = "actionType: " + request.getActionType() + "; ID: " + request.getActionId();
				}
				catch(Exception e2)
				{
				}
			}

			EclipseRuntimeHolder.INSTANCE.assignSequence(request);

			try
			{
				// event type 10: the action has to wait until the workspace is ready
				if(request.getEventType()==10)
				{
					activator.marvelLogger.log(Level.FINEST, "MCP010M0556: Action needs to run after workspace is ready. Checking state.");
					// A true result means the body was queued to run later: an interim response
					// with a log entry, and the rerun flag on ActionRequestParser requests, goes
					// back now and the handler is skipped; false runs the handler immediately.
					if(EclipseRuntimeHolder.INSTANCE.addWorkspaceReadyAction(request.getBody()))
					{
						XmlResponse wsResponse = new XmlResponse();
						wsResponse.setRequest(request);
						msgText = "MCP010E0558: Workspace not ready, action will be run later. " + msgText;
						wsResponse.addLog(msgText, null);
						activator.marvelLogger.log(Level.WARNING, msgText);
						if(request instanceof ActionRequestParser)
						{
							((ActionRequestParser) request).setRerun(true);
						}
						String synchTempResponse = activator.requestDispatcher.formatResponse(wsResponse);
						if( activator.logResponses) activator.marvelLogger.log(Level.FINEST, synchTempResponse);
						activator.messageSender.send(request.getReturnQueueValue(), synchTempResponse);
						continue;
					}
				}

				activator.marvelLogger.log(Level.FINEST, "MCP010M0565: Finding action for " + msgText);

				ActionHandler action = activator.requestDispatcher.resolveAction(request);
				XmlResponse response = null;

				//apply action-level debug logging if required
				LogLevelManager levelManager = new LogLevelManager();
				levelManager.applyActionLoggerLevels(request);
				
				// Throwable is caught so any action failure becomes an error response. A null
				// action from resolveAction also lands here and gets error 4105; other failures get
				// 4096.
				try {
					// Run the action handler for the requested action
					response = action.execute(request);
				} catch (Throwable actError) {

					activator.marvelLogger.log(Level.WARNING, "MCP010E0572: Error running action for " + msgText, actError);

					response = new XmlResponse();
					response.setRequest(request);

					if (action == null) {
						response.setError(4105, "MCP010E0578: Error: action is null");
					} else {
						response.setError(4096,
								"MCP010E0581: Error running action: " + actError.getMessage());
					}
				}
				
				// The inner catch takes any Throwable, so these levels are restored whether or not
				// the action fails.
				levelManager.restoreLogLevels();

				long timeElapsed = System.currentTimeMillis() - actionStart;

				// A null response, such as SpellcheckAction returns for action types it does not
				// handle, is only logged and nothing is sent.
				if (response != null) {
					activator.marvelLogger
							.log(Level.FINEST, "MCP010M0589: Sending response for " + msgText + ". Elapsed time: "
									+ timeElapsed + " ms");
					String responseText = activator.requestDispatcher.formatResponse(response);
					if( activator.logResponses) activator.marvelLogger.log(Level.FINEST, responseText);
					// Example: a 40000-character response is sent as its first 32728 characters;
					// one of 32732 characters or fewer is sent whole.
					if (responseText.length() > 32732) {
	
						activator.marvelLogger.log(Level.FINEST, "MCP010M0600: action response is too long. Truncating from " + responseText.length() + " to " + (32732));
	
						// Truncate so the response fits into a queue message
						responseText = responseText.substring(0, 32728);
	
					}
					activator.messageSender.send(request.getReturnQueueValue(), responseText);
	
				} else {
					activator.marvelLogger.log(Level.FINEST,  
							"MCP010M0603: null response for " + msgText + ". Elapsed time: " + timeElapsed + " ms");
	
				}
			
			}
			catch(Throwable reqError)
			{
				activator.marvelLogger.log(Level.WARNING, "MCP010E0607: Error processing request in qlistener; " + msgText, reqError);
			}
		}
	}
}
