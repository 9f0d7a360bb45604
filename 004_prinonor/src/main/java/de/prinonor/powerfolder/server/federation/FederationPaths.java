/*
 * Holds the string constants for federation parameters, actions, headers and URL paths, together
 * with two lookup tables from internal keys to the names actually sent to a peer. An instance is
 * bound to a peer's version string, and resolve reads the legacy table when that version equals
 * LEGACY_VERSION and the current table otherwise. A key missing from the chosen table resolves to
 * null. Several constants share the same string value, such as the three invitation-id keys or
 * EMAIL_PARAM and EMAIL, so they look up the same table entry. The tables are filled once in the
 * static initializer and only read afterwards.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.security.AccessMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Params and names for Federation.
 */
public final class FederationPaths {

    /**
     * Unlike the other constants, this field is not final, so code anywhere can reassign it for
     * every reader.
     */
    public static AccessMode DEFAULT_ACCESS_MODE = AccessMode.ADMIN;

    /**
     * The permission the sender of a federated folder holds on it here: its owner stays at the
     * hosting service.
     */
    public static final AccessMode FEDERATED_SENDER = AccessMode.ADMIN;

    /**
     * 60 * 1000 = 60000 ms, the same value BaseServiceManager.execute uses locally.
     */
    public static final int TIMEOUT_MILLIS = 60 * 1000;

    /**
     * resolve compares with equals, so only the exact string "11.6" selects the legacy table. Any
     * other version, such as "11.6.0", gets the current names.
     */
    public static final String LEGACY_VERSION = "11.6";

    /**
     * EMAIL_PARAM and EMAIL are the same string, so this key resolves to itself in both tables.
     */
    public static final String EMAIL_PARAM = "email";
    public static final String ACTION_PARAM = "action";
    public static final String VALIDATION_CODE_PARAM = "validationCode";

    /**
     * This maps to itself in both tables and is the same string as SERVICE_URL_HEADER.
     */
    public static final String SERVICE_URL_PARAM = "serviceURL";

    // Configuration
    public static final String INVITE = "invite";
    /**
     * Short names like this are the values sent to peers, while the *_ACTION constants are the
     * keys that resolve to them.
     */
    public static final String CREATE = "create";
    public static final String DELETE = "delete";
    public static final String GET_ALL = "getAll";

    // Control
    public static final String PROCESS = "process";
    public static final String CONFIRM = "confirm";
    /**
     * This is the same string as EXISTS_ACTION, so that key resolves to itself.
     */
    public static final String EXISTS = "exists";
    public static final String SHARE_WITH = "shareWith";
    public static final String REACHABLE = "reachable";

    // Handshake
    public static final String VALIDATE_SERVICE = "validateService";
    /**
     * This is only the legacy value; the current table maps INVALIDATE_SERVICE_ACTION to
     * "invalidate".
     */
    public static final String INVALIDATE_SERVICE = "invalidateService";

    // Handshake Tokens
    public static final String PROVIDER_REQUEST_TOKEN = "providerRequestToken";
    /**
     * This is the legacy value for PROVIDER_URL_KEY, which has no current entry, so resolving that
     * key for a current peer gives null.
     */
    public static final String PROVIDER_URL = "providerUrl";
    public static final String VALIDATE_REQUEST_TOKEN = "validateRequestToken";
    public static final String REQUEST_TOKEN = "requestToken";
    /**
     * This is the legacy value for the "invitationID" key. Current peers get "invitation" for the
     * same key.
     */
    public static final String ACCESS_TOKEN = "accessToken";

    // Invitations
    public static final String CHANGE_PERMISSION = "changePermission";
    public static final String CHANGE_DETAILS = "changeDetails";
    public static final String ACCOUNT_DELETION = "accountDeletion";
    public static final String ACCOUNT_TOKEN_VALIDATION = "accountTokenValidation";
    public static final String GET_DETAILS = "getDetails";
    /**
     * BaseServiceManager sends this as a header name directly. It is also the current value for
     * FEDERATION_VERSION.
     */
    public static final String SERVICE_VERSION = "serviceVersion";
    /**
     * The current table maps both VALIDATE_REQUEST_TOKEN_ACTION and VALIDATE_SERVICE_ACTION to
     * this one value.
     */
    public static final String VALIDATE = "validate";
    public static final String INVALIDATE = "invalidate";
    public static final String ACCEPT = "accept";
    public static final String DECLINE = "decline";
    public static final String FOLDER_RENAME = "folderRename";
    public static final String GET_VERSION = "getVersion";
    public static final String GET_CONFIG = "getConfig";
    public static final String INVITATION_DELETION = "invitationDeletion";
    public static final String KEY_PARAM = "key";
    public static final String INVITATION = "invitation";
    public static final String FOLDER = "folder";
    public static final String SHARE_ID = "shareID";
    /**
     * This is the same string as PERMISSION_PARAM. Neither appears in the tables.
     */
    public static final String PERMISSION = "permission";

    // User Model
    public static final String CREATE_PROXY_ACCOUNT = "createProxyAccount";

    // Param methods and names for invitations.
    public static final String HTTP_DELETE = "DELETE";
    public static final String NAME = "name";
    public static final String PERMISSION_PARAM = "permission";
    /**
     * INVITATION_ID, INVITATION_ID_PARAM and INVITATION_ID_KEY are all "invitationID", so a put
     * under any of them writes the same map key.
     */
    public static final String INVITATION_ID = "invitationID";
    public static final String SENDER = "sender";
    public static final String SENDER_ID = "senderID";
    public static final String SENDER_DETAILS = "senderDetails";
    public static final String ACCEPTED = "accepted";

    // User Model param methods
    public static final String ACCEPT_INVITATIONS = "acceptInvitations";
    public static final String GET_INVITATION_CONFIG = "getInvitationConfig";
    public static final String PROTOCOL = "protocol";
    public static final String ACCESS_TOKEN_PARAM = "access_token";

    // User Model names.
    public static final String PROXY_ACCOUNT_ID = "proxyAccountID";
    public static final String PROXY_ACCOUNT_MAIL = "proxyAccountMail";
    public static final String MERGE_ACCOUNT_ID = "mergeAccountID";
    public static final String MERGE_ACCOUNT_USERNAME = "mergeAccountUsername";
    public static final String MERGE_ACCOUNTS = "mergeAccounts";
    public static final String CONVERT_ACCOUNT = "convertAccount";

    // User details, common to legacy and current api
    public static final String ID = "id";
    public static final String USERNAME = "username";
    public static final String TITLE = "title";
    public static final String FIRSTNAME = "firstname";
    public static final String SURNAME = "surname";
    public static final String TELEPHONE = "telephone";
    public static final String MAIL = "mail";
    public static final String MAILS = "mails";
    public static final String AVATAR = "avatar";
    public static final String TOKEN_HASHED_SALTED = "tokenHashedSalted";
    public static final String LAST_LOGIN = "lastLogin";
    public static final String REGISTERED = "registered";

    /**
     * 100 * 1024 = 102400.
     */
    public static final long BUFFER_SIZE = 100 * 1024;

    /**
     * This is the header BaseServiceManager sets on every outgoing request, whatever the peer
     * version.
     */
    public static final String SERVICE_REQUEST_TOKEN = "serviceRequestToken";
    /**
     * Resolves to "requestToken" for legacy peers and "serviceRequestToken" for current ones.
     */
    public static final String HEADER_REQUEST_TOKEN = "headerRequestToken";
    public static final String SERVICE_URL_HEADER = "serviceURL";
    public static final String PROVIDER_URL_KEY = "providerURL";
    /**
     * Present only in the current table, where it resolves to "serviceVersion"; legacy peers get
     * null.
     */
    public static final String FEDERATION_VERSION = "federationVersion";

    public static final String VALIDATE_REQUEST_TOKEN_ACTION = "validateRequestTokenAction";
    public static final String VALIDATE_SERVICE_ACTION = "validateServiceAction";
    public static final String INVALIDATE_SERVICE_ACTION = "invalidateServiceAction";
    public static final String INVITE_ACTION = "inviteAction";
    public static final String INVITE_ACCEPT_ACTION = "inviteAcceptAction";
    public static final String INVITE_DECLINE_ACTION = "inviteDeclineAction";
    public static final String FOLDER_RENAME_ACTION = "folderRenameAction";
    public static final String CREATE_ACTION = "createAction";
    public static final String GET_ALL_ACTION = "getAllAction";
    public static final String DELETE_ACTION = "deleteAction";
    public static final String GET_VERSION_ACTION = "getVersionAction";
    public static final String GET_CONFIG_ACTION = "getConfigAction";
    public static final String PROCESS_ACTION = "processAction";
    public static final String CONFIRM_ACTION = "confirmAction";
    /**
     * Unlike the other *_ACTION keys, this value has no "Action" suffix and equals EXISTS.
     */
    public static final String EXISTS_ACTION = "exists";
    public static final String INVITATION_DELETION_ACTION = "invitationDeletionAction";
    public static final String CHANGE_PERMISSION_ACTION = "changePermissionAction";
    public static final String CHANGE_DETAILS_ACTION = "changeDetailsAction";
    public static final String ACCOUNT_DELETION_ACTION = "accountDeletionAction";
    public static final String ACCOUNT_TOKEN_VALIDATION_ACTION = "accountTokenValidationAction";
    public static final String GET_DETAILS_ACTION = "getDetailsAction";

    // User Model
    public static final String CONVERT_ACCOUNT_NAME = "convertAccount";
    public static final String CREATE_PROXY_ACCOUNT_NAME = "createProxyAccount";
    public static final String MERGE_ACCOUNTS_NAME = "mergeAccounts";
    public static final String GET_INVITATION_CONFIG_NAME = "getInvitationConfig";


    /**
     * Resolves to "reachable" in both tables.
     */
    public static final String IS_REACHABLE = "isReachable";
    public static final String INVITATION_ID_PARAM = "invitationID";
    public static final String INVITATION_ID_KEY = "invitationID";
    public static final String REQUEST_TOKEN_PARAM = "requestToken";
    public static final String KEY = "key";
    public static final String VALIDATION_CODE = "validationCode";
    /**
     * validateRemoteToken attaches this key with "true". It resolves to "validate" in both tables.
     */
    public static final String VALIDATE_PARAM = "validate";
    public static final String EMAIL = "email";
    public static final String ACTION = "action";
    public static final String PROVIDER_REQUEST_TOKEN_PARAM = "providerRequestToken";

    public static final String ACCOUNT_USERNAME = "accountUsername";
    public static final String ACCOUNT_ID = "accountID";

    /**
     * The root path of the federation API: "/ocm" for legacy peers and "/federation/v2" for
     * current ones.
     */
    public static final String FEDERATION = "federation";
    /**
     * The *_PATH keys resolve to URL paths rather than parameter names.
     */
    public static final String FEDERATION_SERVICE_PATH = "federationServicePath";
    public static final String FEDERATION_INVITATION_PATH = "federationInvitationPath";
    public static final String FEDERATION_INVITATION_ACCEPT_DECLINE_PATH = "federationInvitationAcceptDeclinePath";
    public static final String FEDERATION_FOLDER_RENAME_PATH = "federationFolderRenamePath";
    public static final String FEDERATION_ACCOUNTS_PATH = "federationAccountsPath";
    public static final String FEDERATION_TABLE_PATH = "federationTablePath";


    /**
     * The map values are wire names and paths sent to peers; the keys are the internal constants
     * above.
     */
    private static final Map<String, String> LEGACY_NAMES = new HashMap<>();
    private static final Map<String, String> CURRENT_NAMES = new HashMap<>();

    static {
        // The legacy table has no entries for the permission, details, account, config,
        // invitation-deletion and proxy-account names. resolve returns null for these when talking
        // to an "11.6" peer.
        LEGACY_NAMES.put(EMAIL_PARAM, EMAIL);
        LEGACY_NAMES.put(VALIDATION_CODE_PARAM, VALIDATION_CODE);
        LEGACY_NAMES.put(ACTION_PARAM, ACTION);

        LEGACY_NAMES.put(INVITE_ACTION, INVITE);
        LEGACY_NAMES.put(CREATE_ACTION, CREATE);
        LEGACY_NAMES.put(DELETE_ACTION, DELETE);
        LEGACY_NAMES.put(GET_ALL_ACTION, GET_ALL);
        LEGACY_NAMES.put(PROCESS_ACTION, PROCESS);
        LEGACY_NAMES.put(CONFIRM_ACTION, CONFIRM);
        LEGACY_NAMES.put(EXISTS_ACTION, EXISTS);
        LEGACY_NAMES.put(SERVICE_URL_PARAM, SERVICE_URL_PARAM);
        LEGACY_NAMES.put(PROVIDER_URL_KEY, PROVIDER_URL);
        LEGACY_NAMES.put(PROVIDER_REQUEST_TOKEN_PARAM, PROVIDER_REQUEST_TOKEN);
        LEGACY_NAMES.put(VALIDATE_REQUEST_TOKEN_ACTION, VALIDATE_REQUEST_TOKEN);
        LEGACY_NAMES.put(VALIDATE_SERVICE_ACTION, VALIDATE_SERVICE);
        LEGACY_NAMES.put(INVALIDATE_SERVICE_ACTION, INVALIDATE_SERVICE);
        LEGACY_NAMES.put(INVITE_ACCEPT_ACTION, ACCEPT);
        LEGACY_NAMES.put(INVITE_DECLINE_ACTION, DECLINE);
        LEGACY_NAMES.put(FOLDER_RENAME_ACTION, FOLDER_RENAME);
        LEGACY_NAMES.put(GET_VERSION_ACTION, GET_VERSION);
        LEGACY_NAMES.put(IS_REACHABLE, REACHABLE);
        LEGACY_NAMES.put(HEADER_REQUEST_TOKEN, REQUEST_TOKEN);
        LEGACY_NAMES.put(REQUEST_TOKEN_PARAM, REQUEST_TOKEN);
        LEGACY_NAMES.put(INVITATION_ID_KEY, ACCESS_TOKEN);

        LEGACY_NAMES.put(VALIDATE_PARAM, VALIDATE);

        LEGACY_NAMES.put(ACCOUNT_ID, ID);

        // Legacy service requests go to "/federation/validation", while current ones go to
        // "/federation/v2/service".
        LEGACY_NAMES.put(FEDERATION_SERVICE_PATH, "/federation/validation");
        LEGACY_NAMES.put(FEDERATION, "/ocm");
        LEGACY_NAMES.put(FEDERATION_INVITATION_PATH, "/ocm/shares");
        LEGACY_NAMES.put(FEDERATION_INVITATION_ACCEPT_DECLINE_PATH, "/ocm/invitation");
        // The accept/decline and folder-rename keys share one path in both tables.
        LEGACY_NAMES.put(FEDERATION_FOLDER_RENAME_PATH, "/ocm/invitation");
        // The accounts and table keys share one legacy path but have separate current paths.
        LEGACY_NAMES.put(FEDERATION_ACCOUNTS_PATH, "/api/federation");
        LEGACY_NAMES.put(FEDERATION_TABLE_PATH, "/api/federation");

        CURRENT_NAMES.put(SERVICE_URL_PARAM, SERVICE_URL_PARAM);
        CURRENT_NAMES.put(EMAIL_PARAM, EMAIL);
        CURRENT_NAMES.put(VALIDATION_CODE_PARAM, VALIDATION_CODE);
        CURRENT_NAMES.put(ACTION_PARAM, ACTION);
        CURRENT_NAMES.put(INVITE_ACTION, INVITE);
        CURRENT_NAMES.put(CREATE_ACTION, CREATE);
        CURRENT_NAMES.put(DELETE_ACTION, DELETE);
        CURRENT_NAMES.put(GET_ALL_ACTION, GET_ALL);
        CURRENT_NAMES.put(CHANGE_PERMISSION_ACTION, CHANGE_PERMISSION);
        CURRENT_NAMES.put(CHANGE_DETAILS_ACTION, CHANGE_DETAILS);
        CURRENT_NAMES.put(ACCOUNT_DELETION_ACTION, ACCOUNT_DELETION);
        CURRENT_NAMES.put(ACCOUNT_TOKEN_VALIDATION_ACTION, ACCOUNT_TOKEN_VALIDATION);
        CURRENT_NAMES.put(GET_DETAILS_ACTION, GET_DETAILS);
        CURRENT_NAMES.put(PROCESS_ACTION, PROCESS);
        CURRENT_NAMES.put(CONFIRM_ACTION, CONFIRM);
        CURRENT_NAMES.put(EXISTS_ACTION, EXISTS);
        // Current peers get "serviceRequestToken", the same string as SERVICE_REQUEST_TOKEN.
        CURRENT_NAMES.put(HEADER_REQUEST_TOKEN, SERVICE_REQUEST_TOKEN);
        CURRENT_NAMES.put(FEDERATION_VERSION, SERVICE_VERSION);

        // Current peers receive the same "validate" value for request-token and service
        // validation, whereas legacy peers receive distinct names.
        CURRENT_NAMES.put(VALIDATE_REQUEST_TOKEN_ACTION, VALIDATE);
        CURRENT_NAMES.put(VALIDATE_SERVICE_ACTION, VALIDATE);
        CURRENT_NAMES.put(INVALIDATE_SERVICE_ACTION, INVALIDATE);
        CURRENT_NAMES.put(INVITE_ACCEPT_ACTION, ACCEPT);
        CURRENT_NAMES.put(INVITE_DECLINE_ACTION, DECLINE);
        CURRENT_NAMES.put(FOLDER_RENAME_ACTION, FOLDER_RENAME);
        CURRENT_NAMES.put(GET_VERSION_ACTION, GET_VERSION);
        CURRENT_NAMES.put(GET_CONFIG_ACTION, GET_CONFIG);
        CURRENT_NAMES.put(INVITATION_DELETION_ACTION, INVITATION_DELETION);
        CURRENT_NAMES.put(MERGE_ACCOUNTS_NAME, MERGE_ACCOUNTS);
        CURRENT_NAMES.put(CONVERT_ACCOUNT_NAME, CONVERT_ACCOUNT);
        CURRENT_NAMES.put(GET_INVITATION_CONFIG_NAME, GET_INVITATION_CONFIG);

        CURRENT_NAMES.put(IS_REACHABLE, REACHABLE);
        CURRENT_NAMES.put(VALIDATE_PARAM, VALIDATE);
        CURRENT_NAMES.put(KEY_PARAM, KEY);
        CURRENT_NAMES.put(INVITATION_ID, INVITATION);

        CURRENT_NAMES.put(CREATE_PROXY_ACCOUNT_NAME, CREATE_PROXY_ACCOUNT);
        CURRENT_NAMES.put(ACCOUNT_ID, ID);
        CURRENT_NAMES.put(ACCOUNT_USERNAME, USERNAME);

        CURRENT_NAMES.put(FEDERATION, "/federation/v2");
        CURRENT_NAMES.put(FEDERATION_SERVICE_PATH, "/federation/v2/service");
        CURRENT_NAMES.put(FEDERATION_INVITATION_PATH, "/federation/v2/invitation");
        CURRENT_NAMES.put(FEDERATION_INVITATION_ACCEPT_DECLINE_PATH, "/federation/v2/invitation");
        CURRENT_NAMES.put(FEDERATION_FOLDER_RENAME_PATH, "/federation/v2/invitation");
        CURRENT_NAMES.put(FEDERATION_ACCOUNTS_PATH, "/federation/v2/accounts");
        CURRENT_NAMES.put(FEDERATION_TABLE_PATH, "/federation/v2/service/table");
    }

    /**
     * The version string is fixed at construction, and it alone selects which table resolve reads.
     */
    private String version;

    /**
     * version must not be null, because resolve calls version.equals on it.
     */
    public FederationPaths(String version) {
        this.version = version;
    }

    /**
     * Example: new FederationPaths("11.6").resolve(FEDERATION) returns "/ocm", while any other
     * version such as "12" returns "/federation/v2". A key absent from the chosen table returns
     * null.
     */
    public String resolve(String name) {
        if (version.equals(LEGACY_VERSION)) {
            return LEGACY_NAMES.get(name);
        } else {
            return CURRENT_NAMES.get(name);
        }
    }
}
