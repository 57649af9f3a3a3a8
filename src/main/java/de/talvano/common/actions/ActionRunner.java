/*
 * Runs submitted actions one at a time on a single background runner thread, in submission order,
 * and drives a progress display for each one. Submitters push onto the head of actionsTodo and
 * notify it. The runner peeks at the tail, keeps the action in the list while it runs, and removes
 * it only once the outcome is handled, so the list is both the duplicate guard and what sync
 * callers poll. Outside headless mode, three helper threads share the Runner's displayer and
 * display flags under VISIBILIZER_LOCK to show, delay and hide the display. Dialogs go through a
 * pool of reusable DialogRunners.
 */
package de.talvano.common.actions;

import de.talvano.common.ExceptionCollector;
import de.talvano.common.Intl;
import de.talvano.common.ProgressGlassPaneApplication;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.infrastructure.ShowErrorPopup;
import de.talvano.common.gui.AbstractDialog;
import de.talvano.common.gui.components.ActionProgressDisplayer;
import de.talvano.common.gui.components.ProgressGlassPane;
import de.talvano.common.gui.dialogs.ActionDialog;
import de.talvano.common.gui.dialogs.FallbackProgressDialog;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

/**
 * Executes actions one after another in a background thread and displays their progress.
 */
public class ActionRunner {

    /**
     * Logger for this class.
     */
    @NonNls
    static final Logger LOG = Logger.getLogger(ActionRunner.class);

    /**
     * A list of actions todo or to be executed. Actions may not appear twice.
     */
    private static final LinkedList<AbstractAction> actionsTodo;

    /**
     * The current runner thread, replaced by startRunnerThread when ensureThreadIsRunning finds it
     * dead; apart from class initialisation it is only read or replaced while a submitter holds
     * the actionsTodo lock.
     */
    private static Thread thread;
    /**
     * Counts started runner threads and feeds their names: 0 gives the first thread
     * "ActionRunner", and later restarts get "ReanimatedActionRunner-1",
     * "ReanimatedActionRunner-2" and so on.
     */
    private static int threadCount = 0;

    /**
     * Pool of dialog runners, guarded by its own monitor; findFreeRunner adds entries and nothing
     * here removes them, so free runners are reused rather than recreated.
     */
    private static final LinkedList<DialogRunner> dialogRunners = new LinkedList<DialogRunner>();

    /**
     * Sampled once at class load; when true, the runner starts no helper threads and skips every
     * Swing call, including all display setup and hiding.
     */
    private static final boolean HEADLESS = GraphicsEnvironment.isHeadless();

    /**
     * An object providing a {@link ProgressGlassPane} for global usage.
     */
    static ProgressGlassPaneApplication glassPaneApplication;

    /**
     * The progress bar's foreground colour.
     */
    private static Color progressFG;


    static {
        LOG.debug("Debug enabled.");
        actionsTodo = new LinkedList<AbstractAction>();
        // Starting here means the runner exists as soon as any static member is first used;
        // actionsTodo has to be assigned first because the new thread immediately waits on it.
        startRunnerThread();
    }


    /**
     * Takes effect from the next action the runner sets up; while null, every action gets a
     * FallbackProgressDialog and no glass pane is installed or restored.
     */
    public static void setGlassPaneApplication(ProgressGlassPaneApplication glassPaneApplication) {
        ActionRunner.glassPaneApplication = glassPaneApplication;
    }

    private static void startRunnerThread() {
        String name;
        if (threadCount == 0) {
            name = "ActionRunner";
        }
        else {
            name = "ReanimatedActionRunner-" + threadCount;
        }
        threadCount++;
        // Each start creates a fresh Runner whose run() starts its own three helper threads when
        // not headless; the new Runner begins with no displayer and no pending display request.
        thread = new Thread(new Runner(), name);
        thread.start();
    }

    private static void ensureThreadIsRunning() {
        // Only called with the actionsTodo lock held, so two concurrent submitters cannot both see
        // a dead thread and start two runners.
        if (!thread.isAlive()) {
            LOG.error("Restarting ActionRunner-Thread");
            startRunnerThread();
        }
    }

    /**
     * Hand an action to this ActionRunner. It will be executed as soon as possible.
     *
     * @param action todo action; null is ignored
     */
    public static void executeAction(final AbstractAction action) {
        if (action == null) {
            return;
        }
        synchronized (actionsTodo) {
            // contains compares with equals, and the runner leaves an action in the list until it
            // has finished, so resubmitting an action that is queued or still running is logged
            // and dropped.
            if (actionsTodo.contains(action)) {
                LOG.error("duplicate action " + action.getName() + "; not executing.");
            }
            else {
                // New actions go to the head and the runner takes from the tail, giving first-in
                // first-out order: with A then B submitted, A runs first.
                actionsTodo.addFirst(action);
                ensureThreadIsRunning();
                // A single notify is enough because only the runner thread waits on actionsTodo.
                actionsTodo.notify();
            }
        }
    }

    /**
     * Hand an action to this ActionRunner synchronously. It will be executed as soon as possible and the caller's
     * thread will wait for the execution to finish.
     * <p/>
     * <p><b>Attention:</b> This procedure may cause a deadlock. You have been warned!</p>
     *
     * @param action todo action; null is ignored
     */
    public static void executeActionSync(final AbstractAction action) {
        if (action == null) {
            return;
        }
        // The caller holds the action's monitor from before queuing until it calls wait, so the
        // runner's notifyAll at the end of execution cannot fire before this thread is waiting;
        // wait releases the monitor so the runner can take it.
        synchronized (action) {
            boolean waiting = false;
            synchronized (actionsTodo) {
                if (actionsTodo.contains(action)) {
                    LOG.error("duplicate action " + action.getName() + "; not executing.");
                }
                else {
                    actionsTodo.addFirst(action);
                    ensureThreadIsRunning();
                    actionsTodo.notify();
                }
                // Set even for a duplicate, so the caller then waits for the copy that is already
                // queued or running to finish.
                waiting = true;
            }
            // Must not be called from the runner thread itself: the queued action can only run
            // once that thread moves on, so this loop would never end.
            while (waiting) {
                try {
                    // The 500 ms timeout turns this into a poll, so a wakeup for any other reason,
                    // or an interrupt, just leads to another check of the list.
                    action.wait(500);
                }
                catch (InterruptedException e) {
                    LOG.warn("interrupted unexpectedly", e);
                }
                synchronized (actionsTodo) {
                    // The action leaves the list on every outcome: on success only after
                    // fireFinishedEvent, but on failure or cancellation before the error or cancel
                    // listeners run, so a returning caller may run ahead of those listeners.
                    waiting = actionsTodo.contains(action);
                }
            }
        }
    }

    /**
     * Show (and execute) an {@code ActionDialog}.
     *
     * @param dialog to show; may not be null
     */
    public static void execute(ActionDialog dialog) {
        // The lock spans both the lookup and the hand-off, so no other caller of these two methods
        // can run findFreeRunner in between.
        synchronized (dialogRunners) {
            final DialogRunner runner = findFreeRunner();
            runner.showActionDialog(dialog);
        }
    }

    /**
     * Show an {@link de.talvano.common.gui.AbstractDialog}.
     *
     * @param dialog to show; may not be null
     */
    public static void execute(AbstractDialog dialog) {
        synchronized (dialogRunners) {
            final DialogRunner runner = findFreeRunner();
            runner.showDialog(dialog);
        }
    }

    /**
     * Must be called with the dialogRunners lock held. It returns the first runner in list order
     * that reports itself free, otherwise it creates, registers and returns a new one, so the pool
     * grows only while every existing runner is busy.
     */
    private static DialogRunner findFreeRunner() {
        for (final DialogRunner runner : dialogRunners) {
            if (runner.isFree()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("showing dialog using existing Runner " + runner.getName());
                }
                return runner;
            }
        }
        final DialogRunner freeRunner = new DialogRunner();
        if (LOG.isDebugEnabled()) {
            LOG.debug("showing dialog using new Runner: " + freeRunner.getName());
        }
        dialogRunners.add(freeRunner);
        return freeRunner;
    }

    /**
     * Set the progress bar's foreground colour.
     *
     * @param progressFG the colour to be used
     */
    public static void setProgressFG(Color progressFG) {
        // Read when each action's displayer is set up, so a change applies from the next action
        // on, not to a display already showing.
        ActionRunner.progressFG = progressFG;
    }

    /**
     * Notify the threads waiting for a change of the progress display.
     */
    public static void informProgressDisplay() {
        // Wakes the ProgressBarHider; its untimed wait for a displayer ends only when
        // PROGRESS_DISPLAYER_LOCK is notified, since assigning a displayer does not notify this
        // lock.
        LOG.debug("Informing progress display");
        synchronized (Runner.PROGRESS_DISPLAYER_LOCK) {
            Runner.PROGRESS_DISPLAYER_LOCK.notifyAll();
        }
    }

    /**
     * Endlosschleife, die ohne Unterlass Actions abarbeitet.
     */
    final static class Runner implements Runnable {

        /**
         * Guards progressDisplayer and wakes the two visibilizer threads; the runner thread
         * notifies it after changing showDia, setLargeSizeTime or the displayer.
         */
        static final Object VISIBILIZER_LOCK = new Object();

        /**
         * Monitor the ProgressBarHider waits on; informProgressDisplay and the hider itself notify
         * it.
         */
        static final Object PROGRESS_DISPLAYER_LOCK = new Object();

        /**
         * A boolean indicating whether the progress display should be shown.
         */
        boolean showDia = false;

        private boolean progressDisplayerVisible = false;

        /**
         * Time after which the progress bar is shown; -1 if there is none.
         */
        long setLargeSizeTime = -1;

        /**
         * Display of the current action, or null between actions. The runner sets it under
         * VISIBILIZER_LOCK, and hideProgress or the hider clear it; each helper thread copies it
         * under that lock before passing it to the event thread.
         */
        ActionProgressDisplayer progressDisplayer;

        /**
         * {@inheritDoc}
         */
        public final void run() {
            // All three helper threads loop forever and belong to this Runner instance; they start
            // only when the environment is not headless.
            if (!HEADLESS) {
                // Show the progress display once the current action asks for it
                new Thread(new Runnable() {

                    /**
                     * {@inheritDoc}
                     */
                    public void run() {
                        while (true) {
                            final ActionProgressDisplayer curProgressDisplayer;
                            synchronized (VISIBILIZER_LOCK) {
                                // Sleeps until a display request and a displayer are both present;
                                // the flag is checked and cleared under the same lock, so one
                                // request shows the display once.
                                while (!showDia || progressDisplayer == null) {
                                    try {
                                        VISIBILIZER_LOCK.wait();
                                    }
                                    catch (InterruptedException e) {
                                        LOG.warn("interrupted unexpectedly", e);
                                    }
                                }
                                showDia = false;
                                // Copied under the lock because the runner or the hider may null
                                // the field while the event-thread call below is pending.
                                curProgressDisplayer = progressDisplayer;
                            }
                            try {
                                // Runs after leaving VISIBILIZER_LOCK, so this thread does not
                                // hold the lock while it blocks on the event thread.
                                EventQueue.invokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        curProgressDisplayer.setVisible(true);
                                        curProgressDisplayer.setBarVisible(true);
                                    }
                                });
                            }
                            catch (InterruptedException | InvocationTargetException e) {
                                LOG.error(e);
                            }
                        }
                    }
                }, "ProgressDialogVisibilizer").start();

                // Show the progress bar once the waiting time of the current action has passed
                new Thread(new Runnable() {

                    /**
                     * {@inheritDoc}
                     */
                    public void run() {
                        while (true) {
                            final ActionProgressDisplayer curProgressDisplayer;
                            synchronized (VISIBILIZER_LOCK) {
                                // Waits for a pending deadline, where -1 means none; the runner
                                // sets it to now plus 3000 ms for level 0 actions and to -1 for
                                // other levels except 3, which leaves it unchanged.
                                while (setLargeSizeTime < 0 || progressDisplayer == null) {
                                    try {
                                        VISIBILIZER_LOCK.wait();
                                    }
                                    catch (InterruptedException e) {
                                        LOG.warn("interrupted unexpectedly", e);
                                    }
                                }
                                // Example: a deadline of 13000 at time 11000 gives timeLeft 2000,
                                // so the thread waits up to 2000 ms and then loops to re-check,
                                // because the deadline may have been cleared or the displayer
                                // dropped meanwhile; at 13000 or later it falls through.
                                final long timeLeft = setLargeSizeTime - System.currentTimeMillis();
                                if (timeLeft > 0) {
                                    try {
                                        VISIBILIZER_LOCK.wait(timeLeft);
                                    }
                                    catch (InterruptedException e) {
                                        LOG.warn("interrupted unexpectedly", e);
                                    }
                                    continue;
                                }
                                // Cleared before showing, so each deadline shows the bar at most
                                // once.
                                setLargeSizeTime = -1;
                                curProgressDisplayer = progressDisplayer;
                            }
                            try {
                                // Makes the bar visible with a generic running message at 50
                                // percent and blocks until the event thread has done so.
                                EventQueue.invokeAndWait(new ShowProgressBarRunnable(this, curProgressDisplayer));
                            }
                            catch (InterruptedException | InvocationTargetException e) {
                                LOG.error(e);
                            }
                        }
                    }
                }, "ProgressBarVisibilizer").start();

                // Hide progress display as soon as no progress is displayed anymore
                new Thread(new Runnable() {

                    /**
                     * {@inheritDoc}
                     */
                    public void run() {
                        while (true) {
                            synchronized (PROGRESS_DISPLAYER_LOCK) {
                                // Idles while no displayer exists; the wait only ends when
                                // PROGRESS_DISPLAYER_LOCK is notified, for example through
                                // informProgressDisplay.
                                while (progressDisplayer == null) {
                                    try {
                                        LOG.trace("Waiting on PROGRESS_DISPLAYER_LOCK 6");
                                        PROGRESS_DISPLAYER_LOCK.wait();
                                        LOG.trace("Notified at PROGRESS_DISPLAYER_LOCK 6");
                                    }
                                    catch (InterruptedException e) {
                                        LOG.warn("interrupted unexpectedly", e);
                                    }
                                }
                            }
                            synchronized (PROGRESS_DISPLAYER_LOCK) {
                                // The 300 ms timeout makes the flag get re-checked even without a
                                // notify.
                                while (progressDisplayerVisible) {
                                    try {
                                        LOG.trace("Waiting on PROGRESS_DISPLAYER_LOCK 6");
                                        PROGRESS_DISPLAYER_LOCK.wait(300);
                                        LOG.trace("Notified at PROGRESS_DISPLAYER_LOCK 6");
                                    }
                                    catch (InterruptedException e) {
                                        LOG.warn("interrupted unexpectedly", e);
                                    }
                                }
                            }
                            synchronized (VISIBILIZER_LOCK) {
                                // hideProgress() may already have dropped the displayer.
                                if (progressDisplayer != null) {
                                    // Hides the displayer, disposes a FallbackProgressDialog so
                                    // its window resources are released, drops the reference and
                                    // puts back the application's own glass pane.
                                    progressDisplayer.setVisible(false);
                                    if (progressDisplayer instanceof FallbackProgressDialog) {
                                        ((FallbackProgressDialog) progressDisplayer).dispose();
                                    }
                                    progressDisplayer = null;
                                    if (ActionRunner.glassPaneApplication != null) {
                                        ActionRunner.glassPaneApplication.restoreAppGlassPane();
                                    }
                                }
                                // Wakes the visibilizers so they re-check now that the displayer
                                // is null; the block below also wakes any thread waiting on
                                // PROGRESS_DISPLAYER_LOCK.
                                VISIBILIZER_LOCK.notifyAll();
                            }
                            synchronized (PROGRESS_DISPLAYER_LOCK) {
                                PROGRESS_DISPLAYER_LOCK.notifyAll();
                            }
                        }
                    }
                }, "ProgressBarHider").start();
            }

            showDia = false;
            while (true) {
                // Wait until there are actions.
                final AbstractAction action;
                synchronized (actionsTodo) {
                    // The loop guards against spurious wakeups; the runner is the only consumer of
                    // the list.
                    while (actionsTodo.isEmpty()) {
                        try {
                            actionsTodo.wait();
                        }
                        catch (InterruptedException e) {
                            LOG.warn("interrupted unexpectedly", e);
                        }
                    }
                    // Peeks rather than removes: the action stays listed until its outcome is
                    // handled, which keeps duplicates out and keeps executeActionSync callers
                    // waiting.
                    action = actionsTodo.getLast();
                }

                StatusMessage statusMessage = null;

                // Retrieve next action from list and execute it.
                if (action != null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("now executing " + action.getName());
                    }
                    final long startTime = System.currentTimeMillis();

                    // Set waiting panel behaviour and content
                    if (!HEADLESS) {
                        // Clears any displayer left from the previous action before a new one is
                        // built.
                        hideProgress();
                        LOG.trace("Entering VISIBILIZER_LOCK 1");
                        synchronized (VISIBILIZER_LOCK) {
                            LOG.trace("Entered VISIBILIZER_LOCK 1");
                            // Collect the visible dialogs; if there is any, a progress dialog is used instead of
                            // the glass pane
                            final List<JDialog> visibleDialogs;
                            boolean dialogVisible = false;
                            visibleDialogs = new ArrayList<JDialog>();
                            // Visible dialogs are only looked for when a glass pane application
                            // exists; otherwise the list stays empty and the fallback dialog is
                            // used. Example: with a glass pane application and one visible
                            // JDialog, that dialog is collected and progress goes to a
                            // FallbackProgressDialog built with it.
                            if (glassPaneApplication != null) {
                                // getWindows lists every window of the application, so the
                                // instanceof check keeps only the JDialogs among them.
                                for (final Window window : JDialog.getWindows()) {
                                    if (window instanceof JDialog) {
                                        final JDialog dia = (JDialog) window;
                                        if (dia.isVisible()) {
                                            visibleDialogs.add(dia);
                                            dialogVisible = true;
                                        }
                                    }
                                }
                            }
                            if (!dialogVisible && glassPaneApplication != null) {
                                final ProgressGlassPane progressGlassPane = new ProgressGlassPane(action);
                                // Assigned under VISIBILIZER_LOCK, and the lock is held until the
                                // pane is installed, so the visibilizer threads cannot pick up a
                                // half-installed displayer.
                                progressDisplayer = progressGlassPane;
                                try {
                                    // Blocks this thread until the event thread has installed the
                                    // pane; VISIBILIZER_LOCK is held throughout, so code on the
                                    // event thread must not take that lock.
                                    EventQueue.invokeAndWait(new Runnable() {
                                        /**
                                         * {@inheritDoc}
                                         */
                                        public void run() {
                                            glassPaneApplication.setAppGlassPane(progressGlassPane);
                                            progressGlassPane.setVisible(true);
                                            progressGlassPane.setProgressFG(progressFG);
                                        }
                                    });
                                }
                                catch (InterruptedException | InvocationTargetException e) {
                                    LOG.error(e);
                                }
                            }
                            else {
                                // Built with the visible dialogs; on the event thread only its
                                // colour is set here.
                                final FallbackProgressDialog progressDialog =
                                        new FallbackProgressDialog(action, visibleDialogs);
                                progressDisplayer = progressDialog;
                                try {
                                    EventQueue.invokeAndWait(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.setProgressFG(progressFG);
                                        }
                                    });
                                }
                                catch (InterruptedException | InvocationTargetException e) {
                                    LOG.error(e);
                                }
                            }
                        }
                        LOG.trace("Left VISIBILIZER_LOCK 1");
                    }

                    // Set action's progress dialog visibility
                    final int level = action.progressDialogLevel();
                    if (!HEADLESS && level != 3) {
                        if (level == 0) {
                            // Hide progressbar
                            final ActionProgressDisplayer progressDisplayer = this.progressDisplayer;
                            if (progressDisplayer != null) {
                                try {
                                    EventQueue.invokeAndWait(new Runnable() {
                                        /**
                                         * {@inheritDoc}
                                         */
                                        public void run() {
                                            // The bar is hidden at once, so a level 0 action that
                                            // ends within three seconds does not show it:
                                            // hideProgress drops the displayer before the deadline
                                            // fires.
                                            progressDisplayer.setBarVisible(false);
                                        }
                                    });
                                }
                                catch (InterruptedException | InvocationTargetException e) {
                                    LOG.error(e);
                                }
                            }
                            // Show the progress bar only if the action takes longer than three seconds
                            setLargeSizeTime = System.currentTimeMillis() + 3000;
                        }
                        else {
                            setLargeSizeTime = -1;
                            showDia = true;
                        }
                        LOG.trace("Entering VISIBILIZER_LOCK 3");
                        synchronized (VISIBILIZER_LOCK) {
                            LOG.trace("Entered VISIBILIZER_LOCK 3");
                            // Wakes both visibilizers so they evaluate the new showDia and
                            // setLargeSizeTime values.
                            VISIBILIZER_LOCK.notifyAll();
                        }
                        LOG.trace("Left VISIBILIZER_LOCK 3");
                    }

                    try {
                        // Call action's preExecute() and execute() methods.
                        LOG.trace("calling action.preExecute()");
                        // Resets the canceled flag, so a cancel requested before this run does not
                        // stop it.
                        action.preExecute();
                        LOG.trace("calling action.execute()");
                        action.execute();
                        // Only reached when execute() returned normally; the displayer is first
                        // shown as done and then hidden.
                        final ActionProgressDisplayer progressDisplayer = this.progressDisplayer;
                        if (progressDisplayer != null) {
                            try {
                                EventQueue.invokeAndWait(new Runnable() {

                                    @Override
                                    public void run() {
                                        LOG.trace("Progressing to done");
                                        progressDisplayer.progress(WindowsRegistry.createDone());
                                        LOG.trace("Progressed to done");
                                    }
                                });
                            }
                            catch (InterruptedException | InvocationTargetException e) {
                                LOG.error(e);
                            }
                        }
                        hideProgress();
                        LOG.trace("calling action.fireFinishedEvent()");
                        // Listeners run before the action leaves the list, so on success an
                        // executeActionSync caller returns only after them.
                        action.fireFinishedEvent();
                        LOG.trace("called action.fireFinishedEvent()");

                        // Notify status collector
                        statusMessage = new StatusMessage(action.succeededMessage());

                        // Detach current action from list of todoList-actions.
                        LOG.trace("Entering actionsTodo lock");
                        synchronized (actionsTodo) {
                            LOG.trace("Entered actionsTodo lock");
                            actionsTodo.remove(action);
                        }
                        LOG.trace("Finished execute block");
                    }
                    catch (CanceledException e) {
                        // A cancellation is reported as information, not an error; the display
                        // gets a cancel update before it is hidden, and the cancel listener runs
                        // last.
                        LOG.debug("user canceled");

                        // Notify status collector
                        statusMessage = new StatusMessage(StatusMessageType.INFO, e.getMessage());

                        // Detach current action from list of todoList-actions.
                        synchronized (actionsTodo) {
                            // Removed before the listeners run on this path, unlike on the success
                            // path.
                            actionsTodo.remove(action);
                        }

                        // Quit progress dialog
                        final ActionProgressDisplayer progressDisplayer = this.progressDisplayer;
                        if (progressDisplayer != null) {
                            try {
                                EventQueue.invokeAndWait(new Runnable() {
                                    /**
                                     * {@inheritDoc}
                                     */
                                    public void run() {
                                        progressDisplayer.progress(WindowsRegistry.createCancel(""));
                                    }
                                });
                            }
                            catch (InterruptedException | InvocationTargetException e1) {
                                LOG.error(e1);
                            }
                        }
                        hideProgress();

                        // Execute cancel event
                        action.fireCancelEvent(e.getMessage());
                    }
                    catch (PopupExecutionFailedException e) {
                        // Catch clauses are tried in order, so this one takes the exceptions it
                        // matches before the general ExecutionFailedException clause below.
                        LOG.debug("controlled failure with popup", e);

                        // Notify status collector
                        statusMessage = new StatusMessage(StatusMessageType.ERROR, e.getMessage());

                        // Detach current action from list of todoList-actions.
                        synchronized (actionsTodo) {
                            actionsTodo.remove(action);
                        }

                        // Quit progress dialog
                        final ActionProgressDisplayer progressDisplayer = this.progressDisplayer;
                        if (progressDisplayer != null) {
                            try {
                                EventQueue.invokeAndWait(new Runnable() {
                                    /**
                                     * {@inheritDoc}
                                     */
                                    public void run() {
                                        progressDisplayer.progress(WindowsRegistry.createCancel(""));
                                    }
                                });
                            }
                            catch (InterruptedException | InvocationTargetException e1) {
                                LOG.error(e1);
                            }
                        }
                        hideProgress();

                        // Show error message popup
                        action.fireErrorEvent(e.getFullMessage(), e);
                        // The popup is queued as an ordinary action at the head of the list, so it
                        // runs after every action already waiting, and never before this action's
                        // handling ends, because this same thread runs it.
                        executeAction(new ShowErrorPopup(e));
                    }
                    catch (ExecutionFailedException e) {
                        // Fehler, die gut kontrolliert werden konnten.
                        LOG.debug("controlled failure", e);

                        // Notify status collector
                        final Throwable cause = e.getCause();
                        // With a cause, the status message carries it; without one, only the
                        // message is reported as an error.
                        if (cause == null) {
                            statusMessage = new StatusMessage(StatusMessageType.ERROR, e.getMessage());
                        }
                        else {
                            statusMessage = new StatusMessage(e.getMessage(), cause);
                        }

                        // Detach current action from list of todoList-actions.
                        synchronized (actionsTodo) {
                            actionsTodo.remove(action);
                        }

                        // Quit progress dialog
                        final ActionProgressDisplayer progressDisplayer = this.progressDisplayer;
                        if (progressDisplayer != null) {
                            try {
                                EventQueue.invokeAndWait(new Runnable() {
                                    /**
                                     * {@inheritDoc}
                                     */
                                    public void run() {
                                        progressDisplayer.progress(WindowsRegistry.createCancel(""));
                                    }
                                });
                            }
                            catch (InterruptedException | InvocationTargetException e1) {
                                LOG.error(e1);
                            }
                        }
                        hideProgress();

                        // Execute error event
                        action.fireErrorEvent(e.getMessage(), e);
                    }
                    catch (Throwable e) {
                        // Programming errors that cannot be repaired otherwise.
                        String disclaimer = Intl.intl("actionrunner.wt.internal.error");
                        // Anything else, including runtime errors, is handled here so the runner
                        // thread survives a failing action.
                        boolean sqlError = false;
                        // if it's an sql connection error, then we don't blame the programmer.
                        final Throwable cause;
                        // Only the direct cause is checked: SQLSTATE class 08 marks a connection
                        // exception in the SQL standard and switches to the SQL disclaimer. An
                        // SQLException thrown directly, or nested deeper, takes the internal-error
                        // path.
                        if ((cause = e.getCause()) instanceof SQLException) {
                            final SQLException e1 = (SQLException) cause;
                            if (e1.getSQLState() != null && e1.getSQLState().startsWith("08")) {
                                sqlError = true;
                                disclaimer = Intl.intl("actionrunner.wt.sql.error");
                            }
                        }
                        if (sqlError) {
                            LOG.fatal("SQL exception in " + action.getName(), e);
                        }
                        else {
                            LOG.fatal("programming error in " + action.getName(), e);
                        }

                        // Notify status collector
                        statusMessage = new StatusMessage(StatusMessageType.ERROR, Intl.intl("action.in.failed",
                                action.getName()));

                        // Detach current action from list of todoList-actions.
                        synchronized (actionsTodo) {
                            actionsTodo.remove(action);
                        }

                        // Quit progress dialog
                        final ActionProgressDisplayer progressDisplayer = this.progressDisplayer;
                        if (progressDisplayer != null) {
                            try {
                                EventQueue.invokeAndWait(new Runnable() {
                                    /**
                                     * {@inheritDoc}
                                     */
                                    public void run() {
                                        progressDisplayer.progress(WindowsRegistry.createCancel(""));
                                    }
                                });
                            }
                            catch (InterruptedException | InvocationTargetException e1) {
                                LOG.error(e1);
                            }
                        }
                        hideProgress();

                        // Collect error.
                        try {
                            // Wrapped in its own catch so a failure while reporting cannot end the
                            // runner loop.
                            ExceptionCollector.errorOccured(disclaimer, e, sqlError, action,
                                    ActionRunner.class);
                        }
                        catch (Exception exc) {
                            LOG.error("While displaying error", exc);
                        }

                        // Execute error event
                        action.fireErrorEvent();
                    }
                }
                // statusMessage is set on each outcome path, so every handled action produces one
                // status report.
                if (statusMessage != null) {
                    StatusCollector.receiveStatus(statusMessage);
                }

                // Notify waiting threads of the end of execution
                if (action != null) {
                    // Wakes executeActionSync callers waiting on this action; they confirm
                    // completion by checking the list.
                    synchronized (action) {
                        LOG.debug("Calling action.notifyAll()");
                        action.notifyAll();
                    }
                }
            }
        }

        /**
         * Hides and drops the current displayer, then restores the application's glass pane. It is
         * called before each action's setup and on each outcome path; a second call finds the
         * displayer null and only notifies and restores again.
         */
        private void hideProgress() {
            if (HEADLESS) {
                return;
            }
            // Reset gui environment (must be done in swing thread but we'll wait for it!)
            LOG.trace("Entering VISIBILIZER_LOCK 3.5");
            synchronized (VISIBILIZER_LOCK) {
                LOG.trace("Entered VISIBILIZER_LOCK 3.5");
                // Copied because the event-thread Runnable needs a final reference that stays
                // valid after the field is nulled below.
                final ActionProgressDisplayer progressDisplayer = this.progressDisplayer;
                if (progressDisplayer != null) {
                    try {
                        EventQueue.invokeAndWait(new Runnable() {
                            /**
                             * {@inheritDoc}
                             */
                            public void run() {
                                LOG.trace("Hiding progressDisplayer");
                                progressDisplayer.setVisible(false);
                            }
                        });
                    }
                    catch (InterruptedException | InvocationTargetException e1) {
                        LOG.error(e1);
                    }
                    // Dropped under the lock only after the event thread has hidden it, so the
                    // visibilizers stop targeting it.
                    this.progressDisplayer = null;
                }
                // Wakes the visibilizer threads so they re-check their wait conditions against the
                // null displayer.
                VISIBILIZER_LOCK.notifyAll();
            }
            LOG.trace("Left VISIBILIZER_LOCK 3.5");

            // Runs outside VISIBILIZER_LOCK, and restores the glass pane even when no displayer
            // was set, such as on the second of two back-to-back calls.
            if (ActionRunner.glassPaneApplication != null) {
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                        /**
                         * {@inheritDoc}
                         */
                        public void run() {
                            glassPaneApplication.restoreAppGlassPane();
                        }
                    });
                }
                catch (InterruptedException | InvocationTargetException e1) {
                    LOG.error(e1);
                }
            }
        }
    }

}
