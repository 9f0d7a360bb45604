/*
 * Gathers file links for cleanup: each scheduleCleanup call adds a link to a shared pending set
 * and schedules a task on the controller's thread pool one minute later. That task checks every
 * pending link against its expiration date and deletes expired ones through the file link DAO. A
 * task still waiting is cancelled first, so a burst of calls leads to one run a minute after the
 * last.
 */
package de.prinonor.powerfolder.server.web.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cache.FileLinkDAO;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ExpiredLinkCleaner extends PFComponent {
    private ScheduledFuture<?> expiryTask;
    /**
     * Synchronized because callers and the scheduled task use it from different threads.
     */
    private Set<FileLink> pendingLinks = Collections.synchronizedSet(new HashSet<>());
    private FileLinkDAO linkDao;

    private static final Logger LOG = Logger.getLogger(ExpiredLinkCleaner.class.getName());

    public ExpiredLinkCleaner(Controller controller) {
        super(controller);
        this.linkDao = ServerServices.getInstance(controller).getFileLinkDAO();
    }

    public synchronized void scheduleCleanup(FileLink link) {
        // A delay above zero means the task has not started yet; cancel(false) never interrupts a
        // running task.
        if (expiryTask != null && expiryTask.getDelay(TimeUnit.MILLISECONDS) > 0) {
            expiryTask.cancel(false);
        }
        pendingLinks.add(link);
        expiryTask = getController().getThreadPool().schedule(createExpiryTask(),
                1, TimeUnit.MINUTES);
    }

    private Runnable createExpiryTask() {
        return () -> {
            pendingLinks.forEach(this::cleanupLink);
        };
    }

    private void cleanupLink(FileLink link) {
        if (new Date().after(link.getExpirationDate())) {
            linkDao.delete(link);
            LOG.fine("Expred file link " + link.getId() + "/" + link.getRelativeName() + " cleaned");
        } else {
            pendingLinks.remove(link);
        }
    }
}
