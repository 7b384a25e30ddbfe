/*
 * Wraps a call to applyButtons in a Runnable so it can be handed to the UI thread. The owner,
 * request and response are captured at construction, and results reach the caller only through the
 * shared response.
 */
package com.drarono.marvelclient.actions;

import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/**************************************************************************************************
 * Applies the masthead button changes; to be run in the UI thread.
 */
final class MastheadButtonsTask implements Runnable {
  private XmlResponse response;
  private ActionRequest request;
  private SetMastheadButtonsAction owner;

  MastheadButtonsTask(
    final SetMastheadButtonsAction owner,
    final ActionRequest request,
    final XmlResponse response) {
    this.owner = owner;
    this.request = request;
    this.response = response;
  }

  public final void run() {
    // The boolean that applyButtons returns is dropped here; success or failure is visible only in
    // the response.
    this.owner.applyButtons(this.request, this.response);
  }
}
