/*
 * Handles the cleanWorkbenchFiles action by removing shared elements of the primary workbench
 * window whose ids no longer occur anywhere in that window's element tree. It checks the workbench
 * bundle version and file location first and triggers an auto-save before the change. After the
 * change it may clean stale topology cache entries and saves again. The success element is true
 * only when entries were removed and the topology step succeeded or was skipped, or when
 * workbench.xmi does not exist. Errors set an error code on the response and are logged.
 */
package com.drarono.marvelclient.actions;

import com.ibm.rcp.topology.Navigation;
import com.ibm.rcp.topology.TopologyHandler;
import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.XmlResponse;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class WorkbenchFileCleaner extends ActionHandler {

  @Override
  public final XmlResponse execute(ActionRequest query) {
    // The response is created before the type check so the helpers can record error codes on it.
    XmlResponse result = new XmlResponse(query, this);
    if (query.getActionType().equalsIgnoreCase("cleanWorkbenchFiles")) {
      result.appendElement("success",
          Boolean.toString(cleanWorkbenchFiles(query, result)));
      return result;
    }
    // Any other action type gets null instead of a response.
    return null;
  }

  private boolean cleanWorkbenchFiles(ActionRequest query, XmlResponse result) {
    // first of, determine eclipse version
    String version = "";
    boolean cleanWorkbench = true;
    try {
      Bundle workbenchBundle = EclipseRuntime
          .findLoadableBundle("org.eclipse.e4.ui.workbench"); //$NON-NLS-1$
      if (workbenchBundle != null) {
        Dictionary<String, String> headers = workbenchBundle
            .getHeaders();
        version = headers.get("Bundle-Version"); //$NON-NLS-1$
        MqLogger.getInternalLogger().log(Level.FINE,
            "MCP053M0082: e4 workbench version " + version); //$NON-NLS-1$
      } else {
        MqLogger.getInternalLogger().log(Level.FINE,
            "MCP053M0084: e4 workbench plugin not found"); //$NON-NLS-1$
      }
    } catch (Exception ex) {
      // The failure is recorded on the response but processing goes on; with version normally
      // still empty, the method then returns false.
      result.setError(
          4354,
          "MCP053E0088: Error getting Eclipse version: " //$NON-NLS-1$
              + ex.getMessage());
      MqLogger.getInternalLogger().log(Level.WARNING,
          result.getErrorMessage(), ex);
    }

    // Only a non-empty Bundle-Version lets cleaning continue.
    cleanWorkbench &= version != null && version.length() != 0;

    if (cleanWorkbench) {
      File workbenchFolder = null;
      File workbenchFile = null;
      try {
        URL url = Platform.getInstanceLocation().getURL();
        workbenchFolder = new File(url.getPath() //$NON-NLS-1$
            + "/.metadata/.plugins/org.eclipse.e4.workbench"); //$NON-NLS-1$
        workbenchFile = new File(workbenchFolder, "workbench.xmi"); //$NON-NLS-1$
      } catch (Exception ex) {
        cleanWorkbench = false;

        result.setError(4594,
            "MCP053E0107: Error getting workbench file location: " //$NON-NLS-1$
                + ex.getMessage());
        MqLogger.getInternalLogger().log(Level.WARNING,
            result.getErrorMessage(), ex);
      }

      // A missing workbench.xmi is not an error: the else branch below reports success with
      // nothing done.
      cleanWorkbench &= workbenchFile != null && workbenchFile.exists();

      if (cleanWorkbench) {
        Job autoSaveJob = null;
        long sizeBefore = workbenchFile.length();
        try {
          // find auto-save job
          IJobManager jobManager = Job
              .getJobManager();
          // find(null) returns every job known to the manager, and the first exact name match is
          // reused; if none matches, autoSaveJob stays null here even though waitForAutoSave
          // schedules its own job.
          for (Job candidate : jobManager.find(null)) {
            if (candidate.getName().equals("Workbench Auto-Save Job")) { //$NON-NLS-1$
              autoSaveJob = candidate;
              break;
            }
          }

          // This first call always blocks until workbench.xmi's timestamp changes or about 10
          // seconds pass; a failure is only logged and cleaning still proceeds.
          waitForAutoSave(autoSaveJob, workbenchFile, true);
        } catch (Exception ex) {
          MqLogger.getInternalLogger().log(Level.WARNING,
              "MCP053E0134: Error finding autosave job", ex); //$NON-NLS-1$
        }
        try {
          Set<String> idsFound = new HashSet<String>();
          boolean entriesRemoved = removeExtraEntries(idsFound) > 0;

          boolean updateTopology = RequestValueReader.getBoolean(query,
              "cleanTopology", false); //$NON-NLS-1$

          // update topology information
          boolean topologyCleaned = true;
          // Topology cleaning needs a removal, a true cleanTopology flag and an auto-save job
          // found above; a job scheduled inside waitForAutoSave does not count, since only its
          // parameter was reassigned. When skipped, topologyCleaned stays true.
          if (entriesRemoved && updateTopology
              && autoSaveJob != null) {
            // The parent of the workbench folder is .metadata/.plugins, where the topology handler
            // folder is looked for.
            topologyCleaned = cleanTopologyCache(workbenchFolder
                .getParentFile());
          }

          boolean waitForUpdate = RequestValueReader.getBoolean(query,
              "waitForUpdate", false); //$NON-NLS-1$

          // The second save runs only after a removal; with waitForUpdate false, the default, the
          // job is woken and control returns without waiting, so the file may not yet hold the
          // change.
          if (entriesRemoved) {
            waitForAutoSave(autoSaveJob, workbenchFile,
                waitForUpdate);
            if (waitForUpdate) {

              try {
                MqLogger.getInternalLogger().log(Level.FINE,
                    "MCP053M0158: workbench file size changed from " //$NON-NLS-1$
                        + String.format("%,d", sizeBefore) + //$NON-NLS-1$
                        " to " + //$NON-NLS-1$
                        String.format("%,d", workbenchFile.length())); //$NON-NLS-1$
              } catch (Exception ex) {
                MqLogger.getInternalLogger().log(
                    Level.WARNING,
                    "MCP053M0160: error getting workbench file size", //$NON-NLS-1$
                    ex);
              }
            }
          }

          // Removing nothing yields false even when no error occurred.
          return entriesRemoved && topologyCleaned;
        } catch (Exception ex) {
          result.setError(4555,
              "MCP053E0166: Error updating workbench file: " //$NON-NLS-1$
                  + ex.getMessage());
          MqLogger.getInternalLogger().log(Level.WARNING,
              result.getErrorMessage(), ex);
        }
      } else {
        MqLogger.getInternalLogger().log(
            Level.FINE,
            "MCP053M0112: workbench file does not exist, nothing to clean up"); //$NON-NLS-1$
        return true;
      }
    }

    return false;
  }

  private void waitForAutoSave(Job autoSaveJob, File workbenchFile,
      boolean waitForUpdate) {
    // in order to make sure that the operations are persisted, we
    // invoke autosave manually
    if (autoSaveJob == null) {
      // With no existing job, a WorkbenchAutoSaveJob is scheduled as a system job.
      autoSaveJob = new WorkbenchAutoSaveJob(this,
          "Workbench Auto-Save Job"); //$NON-NLS-1$
      autoSaveJob.setSystem(true);
      autoSaveJob.schedule();
    }

    try {
      // The timestamp is read before the job is woken, so even a save that finishes quickly shows
      // up as a change.
      long modifiedBefore = workbenchFile.lastModified();

      // wakeUp lets a sleeping job run without its remaining delay; a running job is left alone.
      if (autoSaveJob.getState() != Job.RUNNING) {
        autoSaveJob.wakeUp();
      }

      if (!waitForUpdate) {
        return;
      }

      // waitCount counts milliseconds in 100 ms steps against loopMax, so at most 100 sleeps,
      // about 10 seconds.
      int waitCount = 0;
      int loopMax = 10000;
      MqLogger.getInternalLogger().log(Level.FINE,
          "MCP053M0219: waiting for autosave job"); //$NON-NLS-1$
      // Completion is detected only by lastModified differing from the value read above.
      while (workbenchFile.lastModified() == modifiedBefore
          && waitCount < loopMax) {
        // not going to wait any longer than this
        Thread.sleep(100);
        waitCount += 100;
      }

      // A timeout is only logged; the caller is not told.
      if (waitCount >= loopMax) {
        MqLogger.getInternalLogger().log(
            Level.WARNING,
            "MCP053M0235: workbench file did not autosave after " //$NON-NLS-1$
                + waitCount + "ms"); //$NON-NLS-1$
      } else {
        MqLogger.getInternalLogger().log(
            Level.FINE,
            "MCP053M0237: workbench file saved after " + waitCount //$NON-NLS-1$
                + "ms"); //$NON-NLS-1$

        // find auto-save background job
        IJobManager jobManager = Job
            .getJobManager();
        // After the file changed, the first job named exactly Workbench Auto-Save Background Job
        // is polled while RUNNING, with the same 10-second limit; waitCount is reset so the log
        // covers only this wait.
        for (Job candidate : jobManager.find(null)) {
          if (candidate.getName().equals(
              "Workbench Auto-Save Background Job")) //$NON-NLS-1$
          {
            try {
              waitCount = 0;
              while (candidate.getState() == Job.RUNNING
                  && waitCount < loopMax) {
                Thread.sleep(100);
                waitCount += 100;
              }
              MqLogger.getInternalLogger().log(
                  Level.FINE,
                  "MCP053M0252: background save finished after " //$NON-NLS-1$
                      + waitCount + "ms"); //$NON-NLS-1$
            } catch (Exception ex) {
              MqLogger
                  .getInternalLogger()
                  .log(Level.WARNING,
                      "MCP053E0254: Error waiting for autosave background job", //$NON-NLS-1$
                      ex);
            }
            break;
          }
        }
      }

    } catch (Exception ex) {
      // An interrupted sleep also ends up here and is only logged; the method always returns
      // normally.
      MqLogger.getInternalLogger().log(Level.WARNING,
          "MCP053E0265: Error waiting for autosave job", ex); //$NON-NLS-1$
    }
  }

  /**
   * Returns how many shared elements of the primary window were removed; 0 when no workbench is
   * available, which makes the caller report false.
   */
  private int removeExtraEntries(Set<String> idsFound)
      throws WorkbenchException {
    IWorkbench workbench = PlatformUI.getWorkbench();
    if (workbench == null) {
      MqLogger.getInternalLogger().log(Level.FINE,
          "MCP053E0275: could not get workbench"); //$NON-NLS-1$
      return 0;
    }

    Object model = null;
    Method getApplicationMethod = null;
    try {
      // getMethod needs getApplication to be public on the workbench's runtime class; any failure
      // becomes a WorkbenchException that the caller turns into an error response.
      getApplicationMethod = workbench.getClass().getMethod("getApplication", //$NON-NLS-1$
          new Class<?>[] {});
      model = getApplicationMethod.invoke(workbench, new Object[] {});
    } catch (Throwable ex) {
      throw new WorkbenchException(
          "MCP053E0290: Error getting workbench model", ex); //$NON-NLS-1$
    }

    // instanceof also rejects a null model.
    if (!(model instanceof MApplication)) {
      throw new WorkbenchException(
          "MCP053E0295: workbench model is the wrong object type"); //$NON-NLS-1$
    }

    // OK, so far so good, now lets get the primary window
    MApplication application = (MApplication) model;
    MTrimmedWindow primaryWindow = null;
    // Only the first MTrimmedWindow among the application's children is used.
    for (MUIElement child : application.getChildren()) {
      if (child instanceof MTrimmedWindow) {
        primaryWindow = (MTrimmedWindow) child;
        break;
      }
    }

    if (primaryWindow == null) {
      throw new WorkbenchException(
          "MCP053E0311: could not find primary workbench window"); //$NON-NLS-1$
    }

    // next we find all children of the primary window
    try {
      collectElementIds(primaryWindow.getChildren(), idsFound);
    } catch (Exception ex) {
      throw new WorkbenchException(
          "MCP053E0319: Error getting workbench children", ex); //$NON-NLS-1$
    }

    // the given ids are now used to get the shared elements which dont
    // exist
    ArrayList<MUIElement> oldContributions = new ArrayList<MUIElement>();
    try {
      // A shared element is kept when its id was seen anywhere under the window. Example: tree ids
      // {editor, sash} and shared ids {editor, oldView} remove only oldView. A HashSet holds null,
      // so a null-id shared element survives only if some tree element also had a null id.
      for (MUIElement child : primaryWindow.getSharedElements()) {
        if (!idsFound.contains(child.getElementId())) {
          oldContributions.add(child);
        }
      }

      // Removal happens after the loop so the list is not changed while it is being iterated.
      primaryWindow.getSharedElements().removeAll(oldContributions);

      MqLogger.getInternalLogger().log(
          Level.FINE,
          "MCP053M0335: found " + oldContributions.size() //$NON-NLS-1$
              + " extra entries in the workbench"); //$NON-NLS-1$
    } catch (Exception ex) {
      throw new WorkbenchException(
          "MCP053E0337: Error removing extra workbench entries", ex); //$NON-NLS-1$
    }

    return oldContributions.size();
  }

  private void collectElementIds(List<?> children,
      Set<String> idsFound) {
    for (Object element : children) {
      if (element instanceof MUIElement) {
        MUIElement child = (MUIElement) element;
        String id = child.getElementId();

        idsFound.add(id);

        try {
          // Containers are walked depth-first; an error in one subtree is logged and drops only
          // that subtree, while siblings and ids already added still count.
          if (child instanceof MElementContainer<?>) {
            MElementContainer<?> container = (MElementContainer<?>) child;
            collectElementIds(container.getChildren(), idsFound);
          }
        } catch (Exception ex) {
          MqLogger
              .getInternalLogger()
              .log(Level.FINE,
                  "MCP053E0356: Error getting child objects of " + id, //$NON-NLS-1$
                  ex);
          // ignore, continue with the next child
        }
      }
    }
  }

  /**
   * Deletes cached data for navigation ids in filebyid.map that the TopologyHandler service no
   * longer reports; returns false when the service, its data, the folder or the map is
   * unavailable.
   */
  private static boolean cleanTopologyCache(File topologyRoot) {
    BundleContext ctx = Activator.getBundleContext();
    ServiceReference<?> reference = ctx
        .getServiceReference(TopologyHandler.class.getName());
    if (reference == null) {
      MqLogger.getInternalLogger().log(Level.FINE,
          "MCP053E0400: topology unavailable"); //$NON-NLS-1$
      return false;
    }

    // get all known navids
    TopologyHandler handler = null;
    Set<String> internalNavIds = new HashSet<String>();
    try {
      handler = (TopologyHandler) ctx.getService(reference);
      Navigation[] naviTree = handler.getNavigationTree();
      // Both the navigation id and its application value count as active, so a navigation with id
      // a and application b protects map keys a and b.
      for (Navigation navigation : naviTree) {
        internalNavIds.add(navigation.getId());
        internalNavIds.add(navigation.getApplication());
      }

      MqLogger.getInternalLogger().log(
          Level.FINE,
          "MCP053M0412: found " + internalNavIds.size() //$NON-NLS-1$
              + " active navids"); //$NON-NLS-1$
    } catch (Exception ex) {
      MqLogger.getInternalLogger().log(Level.WARNING,
          "MCP053E0416: error reading topology info", ex); //$NON-NLS-1$
      return false;
    }

    // get known files and delete stale files
    File topologyFolder = new File(topologyRoot,
        "com.ibm.rcp.topologyhandler"); //$NON-NLS-1$
    if (!topologyFolder.exists()) {
      MqLogger.getInternalLogger().log(Level.FINE,
          "MCP053E0422: topology folder could not be found"); //$NON-NLS-1$
      return false;
    }

    Set<String> defunctNavIds = new HashSet<String>();
    try {
      Properties fileKnownNavIds = new Properties();
      File fileMapFile = new File(topologyFolder, "filebyid.map"); //$NON-NLS-1$
      FileInputStream inputStream = new FileInputStream(fileMapFile);
      fileKnownNavIds.load(inputStream);
      inputStream.close();

      for (Object key : fileKnownNavIds.keySet()) {
        String navId = (String) key;
        // Example: map keys {a, c} against active ids {a, b} leave {c} as defunct.
        if (!internalNavIds.contains(navId)) {
          defunctNavIds.add(navId);
        }
      }
    } catch (Exception ex) {
      MqLogger
          .getInternalLogger()
          .log(Level.FINE,
              "MCP053E0445: error loading file id map", ex); //$NON-NLS-1$
      return false;
    }

    if (defunctNavIds.size() == 0) {
      MqLogger.getInternalLogger().log(Level.FINE,
          "MCP053M0450: no unused cache files found"); //$NON-NLS-1$
      return true;
    }

    // unknown ids are deleted from the on-disk cache
    try {
      // Both methods are found by reflection as public one-String methods on the handler's runtime
      // class; for each defunct id the application data is deleted first, then its id map entry.
      Method deleteApplication = handler.getClass().getMethod("deleteApplication", //$NON-NLS-1$
          new Class[] { String.class });
      Method cleanMap = handler.getClass().getMethod("cleanIdMap", //$NON-NLS-1$
          new Class[] { String.class });
      for (String defunctNavId : defunctNavIds) {
        MqLogger.getInternalLogger().log(
            Level.FINE,
            "MCP053M0469: deleting unused cache files for " + defunctNavId); //$NON-NLS-1$
        deleteApplication.invoke(handler, defunctNavId);
        cleanMap.invoke(handler, defunctNavId);
      }
    } catch (Throwable ex) {
      // A failure ends the loop, leaving later ids untouched, but is only logged, and the method
      // still returns true.
      MqLogger.getInternalLogger().log(Level.WARNING,
          "MCP053E0476: Error deleting unused cache files", ex); //$NON-NLS-1$
    }

    return true;
  }
}
