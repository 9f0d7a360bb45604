/*
 * Sends folder status emails built from one Velocity template, either as problem alerts or as full
 * sync reports, to the configured admin address and/or to each folder owner's account email. Both
 * entry points take every folder in the repository except the server's maintenance folder, choose
 * recipients from configuration flags, and hand sorted folder lists to sendReport, which builds
 * the subject line and renders the mail. Problem alerts keep per-folder state in problemTimes
 * across calls. A folder's problems are mailed when first seen, and then again only after a full
 * day has passed since the last mail.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountDAO;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.web.context.AccountContextBuilder;
import de.prinonor.powerfolder.util.FolderInfoRenderer;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.compare.FolderComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.velocity.VelocityContext;

public class FolderProblemReporter extends PFComponent {
    private static final long ONE_DAY_MILLIS = 24*60*60*1000;
    /**
     * Time each folder's current problem was last mailed; an entry is removed once the folder has
     * no problems, and the weak keys let an entry disappear when its Folder is no longer
     * referenced elsewhere.
     */
    private Map<Folder,Date> problemTimes = new WeakHashMap<>();

    public FolderProblemReporter(Controller controller) {
        super( controller );
    }

    /**
     * This sends out a notification email if a folder has a problem (immediately)
     * and after one day no fix has been reported.
     *
     * For admin and/or owner as configured.
     *
     */
    public void sendProblemAlerts() {
        // Nothing happens unless at least one recipient kind is enabled; while alerts are off,
        // problemTimes is neither read nor changed.
        if (!ConfigurationServerEntry.ALERT_FOLDER_ADMIN.getValueBoolean( getController() )
         && !ConfigurationServerEntry.ALERT_FOLDER_OWNER.getValueBoolean( getController() ))
            return;
        // Copied into a modifiable list because folders are removed from it while filtering below;
        // the maintenance folder is never reported.
        List<Folder> folders = new LinkedList<>(getController().getFolderRepository().getFolders());
        folders.remove( ServerServices.getInstance( getController() ).getServerFolder().getMaintenanceFolder());

        for (Iterator<Folder> iterator = folders.iterator(); iterator.hasNext(); ) {
            Folder folder = iterator.next();
            // A folder without problems is dropped and its timestamp cleared, so a later problem
            // counts as new and is mailed at once.
            if (folder.getProblems().isEmpty()) {
                iterator.remove();
                boolean maybeReport = problemTimes.remove(folder) != null;
                if (maybeReport)
                    logInfo( "All problems solved on " + folder );
                continue;
            }
            Date knownProblem = problemTimes.get( folder );
            if (knownProblem == null)
                knownProblem = new Date();
            // put returns the earlier timestamp; it is null only on first detection, which
            // triggers an immediate report.
            Date oldKnownProblem = problemTimes.put( folder, knownProblem );
            // Repeat only when the last mail is older than one day. Example: first mail on day 1
            // at 10:00; a run on day 1 at 15:00 skips because 10:00 is after day 0 15:00; a run on
            // day 2 at 10:30 reports because 10:00 is before day 1 10:30.
            boolean reportProblem = oldKnownProblem == null
                    || oldKnownProblem.before( new Date(System.currentTimeMillis() - ONE_DAY_MILLIS) );
            if (!reportProblem) {
                iterator.remove();
                continue;
            }
            logInfo( "Problem discovered on " + folder + ": " + folder.getProblems() );
            // Restarts the one-day window from this mail.
            problemTimes.put( folder, new Date() );
        }
        // At this point the list holds only folders that are due for a mail.
        if (folders.isEmpty())
            return; // No problems at all

        if (ConfigurationServerEntry.ALERT_FOLDER_ADMIN.getValueBoolean( getController() )) {
            String email = ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue( getController() );
            // Sorts the shared list in place, so the owner grouping below reads the folders in
            // this order.
            folders.sort( FolderComparator.INSTANCE );
            sendReport(folders, email, "");
        }
        if (ConfigurationServerEntry.ALERT_FOLDER_OWNER.getValueBoolean( getController() )) {
            // Folders without an owner or an owner email get no owner mail; each owner gets one
            // mail covering all their due folders.
            Map<String,List<Folder>> foldersByOwner = groupFoldersByOwner( folders );
            for (Map.Entry<String,List<Folder>> entry : foldersByOwner.entrySet()) {
                String email = entry.getKey();
                List<Folder> ownedFolders = entry.getValue();
                if (ownedFolders.isEmpty())
                    continue;
                ownedFolders.sort(FolderComparator.INSTANCE);
                sendReport( ownedFolders, email, "" );
            }
        }
    }

    /**
     * Sends the folder sync report to the admin and/or (account) owner as configured.
     *
     */
    public void sendFolderReports() {
        // Unlike the alerts, every non-maintenance folder is reported whether or not it has
        // problems, and no state is kept between calls.
        if (!ConfigurationServerEntry.REPORT_FOLDER_ADMIN.getValueBoolean( getController() )
        && !ConfigurationServerEntry.REPORT_FOLDER_OWNER.getValueBoolean( getController() ))
            return;
        List<Folder> folders = new LinkedList<>(getController().getFolderRepository().getFolders());
        folders.remove( ServerServices.getInstance( getController() ).getServerFolder().getMaintenanceFolder());

        // Reached when the repository holds only the maintenance folder or no folders at all.
        if (folders.isEmpty())
            return;

        if (ConfigurationServerEntry.REPORT_FOLDER_ADMIN.getValueBoolean( getController() )) {
            String email = ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue( getController() );
            folders.sort( FolderComparator.INSTANCE );
            sendReport(folders, email, "");
        }
        if (ConfigurationServerEntry.REPORT_FOLDER_OWNER.getValueBoolean( getController() )) {
            Map<String,List<Folder>> foldersByOwner = groupFoldersByOwner( folders );
            for (Map.Entry<String,List<Folder>> entry : foldersByOwner.entrySet()) {
                String email = entry.getKey();
                List<Folder> ownedFolders = entry.getValue();
                if (ownedFolders.isEmpty())
                    continue;
                ownedFolders.sort(FolderComparator.INSTANCE);
                sendReport( ownedFolders, email, "" );
            }
        }
    }

    /**
     * Builds the template context, tallies the problems, composes the subject and sends one mail
     * to recipient; forWhom is placed in front of the subject text, and folders are rendered in
     * the order given.
     */
    public void sendReport(Collection<Folder> folders, String recipient, String forWhom) {
        VelocityContext ctx = new VelocityContext();
        new AccountContextBuilder(getController()).populateContext(ctx);
        ctx.put( "folders", folders );
        ctx.put( "renderer", new FolderInfoRenderer(getController()) );
        // Template key t is a translator loaded through the web interface class loader.
        ctx.put( "t", Translator.findOrCreate( null, ServerServices.getInstance( getController() ).getServerFolder().createWebInterfaceClassLoader(), null ) );

        StringBuilder allProblems = new StringBuilder();
        int problemCount = 0;
        for (Folder folder : folders) {
            if (folder.getProblems().isEmpty())
                continue;
            for (Problem problem : folder.getProblems()) {
                // Descriptions are joined with ", ", so two problems A and B give "A, B" once the
                // trailing separator is cut below; problemCount counts every problem of every
                // folder.
                allProblems.append(problem.getDescription()).append(", ");
                problemCount++;
            }
        }
        if (allProblems.length() > 0)
            allProblems.setLength( allProblems.length()-2 ); // cut last ", "

        String subject;
        subject = forWhom;
        // Subject examples: one folder gives "Folder <name>: A, B"; three folders with two
        // problems give "3 folders, 2 problems occurred"; with no problems, either form ends in
        // "no problems occurred".
        if (folders.size() == 1) {
            subject +=
                    "Folder " +
                            new FolderInfoRenderer( getController() ).name(folders.iterator().next().getInfo(), true)
                            + ": ";
        } else {
            subject = forWhom + folders.size() + " folders, ";
        }
        // The template's problems value is the count as a number, replaced by the word no when
        // there are none.
        ctx.put( "problems", problemCount );

        if (allProblems.length() == 0) {
            subject += "no problems occurred";
            ctx.put("problems", "no");
        } else {
            if (folders.size() == 1) {
                subject += allProblems;
            } else {
                subject += problemCount + " problems occurred";
            }
        }
        
        String text = EmailTemplate.REPORT_FOLDER.render(getController(), ctx);
        MailSender.getInstance( getController() ).sendEmail( recipient, subject, text );
        logInfo( "Send folder sync report to " + recipient + ". subject: " + subject );
    }

    /**
     * Groups folders by owner email, keeping input order within each list; accounts that share an
     * email end up in one list. Empty input returns an immutable empty map, which both callers
     * only iterate.
     */
    private Map<String,List<Folder>> groupFoldersByOwner(Collection<Folder> folders) {
        if (folders.isEmpty())
            return Collections.emptyMap();
        Map<String,List<Folder>> result = new HashMap<>();
        final AccountDAO accountCache = ServerServices.getInstance( getController() ).getAccountCache();
        for (Folder folder : folders) {
            Account owner = accountCache.findOwnerOfFolder( folder.getInfo() );
            if (owner == null)
                continue;
            String ownerEmail = MailSender.getInstance( getController() ).getAccountEmail(owner);
            if (ownerEmail == null)
                continue;
            List<Folder> ownerFolders = result.get( ownerEmail );
            if (ownerFolders == null) {
                ownerFolders = new LinkedList<>();
                result.put( ownerEmail, ownerFolders );
            }
            ownerFolders.add( folder );
        }
        return result;
    }
}
