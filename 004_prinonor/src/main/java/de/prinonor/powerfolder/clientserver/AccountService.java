/*
 * Declares the account operations of the client-server layer: registering accounts, reading the
 * caller's details, handling computers, emails and invitations, merging, closing and deleting
 * accounts, and managing organizations. Several queries are overloads of getAll that differ only
 * in the filter model type they take. Methods without an account parameter act on the account of
 * the caller.
 */
package de.prinonor.powerfolder.clientserver;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Token;

/**
 * The account service: registration, account details, merging and closing accounts,
 * organizations and their members.
 */
public interface AccountService {
    /**
     * The shorter overload takes no ServerInfo and no checkVerified flag.
     */
    Account register(String username, String password, boolean resellerSubscription,
        String recaptchaResponse);

    Account register(String username, String password, boolean resellerSubscription,
        ServerInfo serverInfo, String recaptchaResponse, boolean checkVerified);

    /**
     * Has the same parameters as the full register overload but a separate name and contract for
     * invited users.
     */
    Account registerInvitee(String username, String password, boolean resellerSubscription,
        ServerInfo serverInfo, String recaptchaResponse, boolean checkVerified);

    AccountDetails getAccountDetails();

    void removeComputer(MemberInfo member);

    boolean tellFriend(Collection<String> emails, String customMessageString);

    void checkAccounts(Collection<Account> accounts);

    void enableAccount(AccountDetails details);

    List<String> mergeAccounts(Account target, Account... accountsToMerge);

    UpdateEmailResponse updateEmails(Account account, String[] emails);

    /**
     * The three getAll overloads are chosen at compile time by the type of the filter model, so a
     * null argument needs a cast.
     */
    List<Account> getAll(AccountFilterModel filterModel);

    List<Group> getAll(GroupFilterModel filterModel);

    List<Organization> getAll(OrganizationFilterModel filterModel);

    Collection<Invitation> getInvitationsFor(AccountInfo ai);

    Collection<Token> getTokensFor(AccountInfo ai);

    void setOrganizationValidTill(String organizationOID, Date validTill);

    void deleteOrganization(String organizationOID);

    /**
     * Closing and deleting are separate operations on the same Account type.
     */
    void closeAccount(Account account);

    void deleteAccount(Account account);

    List<String> getLicenseKeyContents();

    String getClientSkinName(AccountInfo accountInfo);

    /**
     * Has no parameters, so it acts on the calling account.
     */
    void requestToCloseOwnAccount();
}
