/*
 * Emails someone about a file conflict whenever a folder reports a conflict problem, using the
 * last entry of the conflicted file's archived versions. The configured notifier type picks the
 * recipient. "pf" uses the first stored email of the account that last modified that version.
 * "fs_user" builds an address from the operating-system owner of the archived copy plus a
 * configured extension. Both paths end in sendConflictEmail, which renders a template with a
 * download link and removes the problem from the folder only after the mail was sent; a blank type
 * turns the whole listener into a no-op.
 */
package de.prinonor.powerfolder.pro.fileconflict;

import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.problem.FileConflictProblem;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.disk.problem.ProblemListener;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.server.core.EmailTemplate;
import de.prinonor.powerfolder.server.core.MailSender;
import de.prinonor.powerfolder.server.folder.ServerFolderService;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.web.template.CommonTemplateVariables;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.List;

import org.apache.velocity.VelocityContext;

public class FileConflictNotifier extends PFComponent implements
    ProblemListener
{
    public FileConflictNotifier(Controller controller) {
        super(controller);
    }

    @Override
    public boolean fireInEventDispatchThread() {
        return false;
    }

    /**
     * Every early return here leaves the problem in the folder: non-conflict problems, a blank
     * notifier type and a file with no archived versions all produce no mail.
     */
    @Override
    public void problemAdded(Problem problem) {
        if (!(problem instanceof FileConflictProblem)) {
            return;
        }
        FileConflictProblem conflictProblem = (FileConflictProblem) problem;
        String value = ConfigurationProEntry.CONFLICT_NOTIFIER_TYPE
            .getValue(getController());
        if (StringUtils.isBlank(value)) {
            return;
        }
        final FileInfo fileInfo = conflictProblem.getFileInfo();
        Folder folder = fileInfo.getFolder(getController()
            .getFolderRepository());
        List<FileInfo> archivedFilesInfos = folder.getFileArchiver()
            .getArchivedFilesInfos(fileInfo);
        if (archivedFilesInfos.isEmpty()) {
            logInfo("There are no archived versions of the file " + fileInfo);
            return;
        }
        // Takes the last element of the archive list, index size-1; with three archived versions
        // that is index 2, and that version, not the live file, drives both recipient lookup and
        // the link.
        FileInfo infoToNotifyFor = archivedFilesInfos
            .get(archivedFilesInfos.size() - 1);

        // The type is trimmed and compared case-insensitively, so " PF " selects the account path;
        // any value other than "pf" or "fs_user" sends nothing and keeps the problem.
        if ("pf".equalsIgnoreCase(value.trim())) {
            notifyPfAccount(infoToNotifyFor, folder, problem);
        } else if ("fs_user".equalsIgnoreCase(value.trim())) {
            notifyOsOwner(infoToNotifyFor, folder, problem);
        }
    }

    /**
     * Sends the conflict notification to the account that last modified the
     * file.
     */
    private void notifyPfAccount(FileInfo fileInfo, Folder folder,
        Problem problem)
    {
        // The modifier comes from the archived version, and only the first email of that account
        // is used, so the account must have at least one stored email.
        AccountInfo modifiedBy = fileInfo.getModifiedBy()
            .getNode(getController(), true).getAccountInfo();
        String email = ServerServices
            .getInstance(getController())
            .getAccountDAO()
            .findByUsername(modifiedBy.getUsername()).getEmails().get(0);
        // Send mail to email
        sendConflictEmail(email, modifiedBy.getDisplayName(), folder,
            fileInfo, problem);
    }

    private void notifyOsOwner(FileInfo fileInfo, Folder folder, Problem problem)
    {
        // The owner is read from the archived copy on disk; if that lookup throws IOException, a
        // warning is logged and no mail is sent.
        UserPrincipal owner = null;
        try {
            Path file = folder.getFileArchiver().getArchivedFile(fileInfo);
            owner = Files.getOwner(file);
        } catch (IOException e) {
            logWarning("Couuld not identify owner of file " + fileInfo, e);
            return;
        }
        String name = owner.getName();
        // Drops everything up to the first backslash, so "DOMAIN\alice" becomes "alice"; the check
        // is delim > 0, so a name that starts with a backslash is kept whole.
        int delim = name.indexOf('\\');
        if (delim > 0) {
            name = name.substring(delim + 1);
        }
        String emailName = name
            + '@'
            + ConfigurationProEntry.CONFLICT_NOTIFIER_EXTENSION
                .getValue(getController());
        emailName = emailName.replace("@@", "@");
        if (!MailSender.isValidEmail(emailName)) {
            logWarning("Email address is not valid: " + emailName + " on "
                + fileInfo);
            return;
        }
        // The greeting and subject get the full owner name, including any part before the
        // backslash, not the shortened address part.
        sendConflictEmail(emailName, owner.getName(), folder, fileInfo, problem);
    }

    private void sendConflictEmail(String recipient, String username,
        Folder folder, FileInfo marked, Problem problem)
    {
        // The registered FolderService must be the server implementation for this cast to succeed.
        ServerFolderService fileLinkBuilder = (ServerFolderService) RemoteServiceRegistry
            .getService(getController(), FolderService.class);
        String downloadLink = fileLinkBuilder.getDownloadLink(marked) + "?v=0";
        VelocityContext ctx = new VelocityContext();
        new CommonTemplateVariables(getController()).populate(ctx);
        // Values taken from user, folder and file names are escaped before entering the template;
        // the download link is put in as built.
        ctx.put("username", VelocityTools.escapeXSite(username));
        ctx.put("folderName",
            VelocityTools.escapeXSite(folder.getLocalizedName()));
        ctx.put("fileName", VelocityTools.escapeXSite(marked.getRelativeName()));
        ctx.put("downloadLink", downloadLink);

        // The same translator fills the template's "t" variable and produces the subject, with
        // username and folder name as its arguments.
        Translator t = Translator.findOrCreate(null, ServerServices
            .getInstance(getController()).getServerFolder().createWebInterfaceClassLoader(), null);
        ctx.put("t", t);
        MailSender mailSender = MailSender.getInstance(getController());
        String content = EmailTemplate.NOTIFY_ON_FILE_CONFLICT.render(
            getController(), ctx);
        boolean sent = mailSender.sendEmail(recipient, t.get(
            "mail.subject.notify_on_file_conflict", username,
            folder.getLocalizedName()), content);

        // The problem is removed only on a successful send, so a failed mail leaves the conflict
        // visible in the folder.
        if (sent) {
            if (isInfo()) {
                logInfo("File conflict email sent to " + recipient
                    + " for file " + marked);
            }
            folder.removeProblem(problem);
        } else {
            logWarning("FileConflict EMail was not sent to " + recipient);
        }
    }

    @Override
    public void problemRemoved(Problem problem) {
    }
}
