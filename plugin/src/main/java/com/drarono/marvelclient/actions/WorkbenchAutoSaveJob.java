/*
 * Forces one immediate save of the workbench model on the UI thread by calling the workbench's own
 * persist method reflectively with false. Any failure is logged as a warning and swallowed, so the
 * job returns OK in every case.
 */
package com.drarono.marvelclient.actions;

import com.drarono.rpc.logging.MqLogger;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.WorkbenchJob;

final class WorkbenchAutoSaveJob extends WorkbenchJob {
  private WorkbenchFileCleaner owner;

  WorkbenchAutoSaveJob(WorkbenchFileCleaner owner, String name) {
    super(name);

    this.owner = owner;
  }

  @Override
  public final IStatus runInUIThread(IProgressMonitor monitor) {
    try {
      // make sure the data is saved
      IWorkbench workbench = PlatformUI.getWorkbench();
      // getDeclaredMethod searches only the concrete workbench class, not its superclasses, and
      // setAccessible lets the invoke succeed even when persist is not public.
      Method saveMethod = workbench.getClass().getDeclaredMethod(
          "persist", new Class<?>[] { boolean.class }); //$NON-NLS-1$
      saveMethod.setAccessible(true);
      saveMethod.invoke(workbench, new Object[] { Boolean.FALSE });

      MqLogger.getInternalLogger().log(Level.FINE,
          "MCP053M0195: Manual save of workbench file invoked"); //$NON-NLS-1$
    } catch (Throwable t) {
      MqLogger
          .getInternalLogger()
          .log(Level.WARNING,
              "MCP053E0198: Error invoking manual save of workbench file", //$NON-NLS-1$
              t);
    }

    monitor.done();

    return Status.OK_STATUS;
  }
}
