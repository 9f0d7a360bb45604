/*
 * Decides which skin a request, account or organization sees, and fills Velocity contexts with
 * that skin's name, title and colours plus shared variables. Skin settings come from
 * Default.config files under the skins directory of the maintenance folder, and a value missing
 * there falls back to the server's configuration. Skin choice runs cookie first, then organization
 * branding, then the server's default skin. Several public methods are aliases that delegate to
 * getSkinName, applySkin or getSkin.
 */
package de.prinonor.powerfolder.server.web.skin;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.cache.ServerMaintenance;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * The web interface's skins: which skin a request or an account sees, the skin's title and colours
 * from its Default.config in the maintenance folder (resources/web-resources/skins/&lt;skin&gt;/), the
 * skin cookie, and the variables that pages and e-mail templates share.
 */
public class AccountContextBuilder extends PFComponent {
    /**
     * Name of the cookie holding a chosen skin; getSkinName reads it and applySkin(response, ...)
     * writes it.
     */
    public static final String SKIN_COOKIE = "skin";

    public AccountContextBuilder(Controller controller) {
        super(controller);
    }

    /** The server's skin, set in plugin.webinterface.skin. */
    public String getDefaultSkinName() {
        return ConfigurationServerEntry.WEBINTERFACE_SKIN.getValue(getController());
    }

    public String getCurrentSkin() {
        // Returns the server's default skin regardless of any request or account.
        return getDefaultSkinName();
    }

    /** The skins of the maintenance folder, the server's own skin first. */
    public List<String> getAvailableSkins() {
        List<String> skins = new ArrayList<>();
        // The default skin is added first even if no directory exists for it, so the list is never
        // empty.
        skins.add(getDefaultSkinName());
        Path dir = getSkinsDir();
        if (dir == null || !Files.isDirectory(dir)) {
            return skins;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream) {
                String name = p.getFileName().toString();
                // Only subdirectories count as skins, and the default's name is not added twice.
                if (Files.isDirectory(p) && !skins.contains(name)) {
                    skins.add(name);
                }
            }
        } catch (IOException e) {
            // A listing error keeps the skins found so far and is only logged.
            logWarning("Unable to list skins in " + dir + ": " + e);
        }
        return skins;
    }

    /** The settings of the skin's Default.config, empty where the skin has none. */
    public Properties getSkinProperties(String skin) {
        Properties props = new Properties();
        Path dir = getSkinsDir();
        // A name containing a slash or ".." gets empty properties, so only a direct subdirectory
        // of the skins directory is read.
        if (dir == null || StringUtils.isBlank(skin) || skin.contains("/") || skin.contains("..")) {
            return props;
        }
        Path file = dir.resolve(skin).resolve(ServerMaintenance.DEFAULT_CONFIG_FILE);
        if (!Files.exists(file)) {
            return props;
        }
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // A read error is logged and returns whatever properties were loaded, possibly none.
            logWarning("Unable to read skin config " + file + ": " + e);
        }
        return props;
    }

    /** The skin of the request's cookie, else the account's, else the server's. */
    public String getSkinName(HttpServletRequest request, Account account) {
        if (request != null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // A cookie counts only if it names a skin from getAvailableSkins, and each cookie
                // named skin triggers a fresh directory listing. An unknown name falls through to
                // the account or server skin.
                if (SKIN_COOKIE.equals(cookie.getName()) && getAvailableSkins().contains(cookie.getValue())) {
                    return cookie.getValue();
                }
            }
        }
        // Without an account the server skin is used; with one, its organization's skin, or the
        // server skin where getSkinName(account) gives null.
        return account != null ? skinOrDefault(getSkinName(account)) : getDefaultSkinName();
    }

    public String getSkin(HttpServletRequest request, Account account) {
        return getSkinName(request, account);
    }

    public String resolveSkin(HttpServletRequest request, Account account) {
        return getSkinName(request, account);
    }

    /** The skin of the account's organization, null where it has none. */
    public String getSkinName(Account account) {
        // Gives null for no account, no organization ID, or organization branding switched off;
        // callers map null to the default skin.
        if (account == null || StringUtils.isBlank(account.getOrganizationOID())
            || !ConfigurationServerEntry.WEB_ORGANIZATION_BRANDING_ENABLED.getValueBoolean(getController())) {
            return null;
        }
        // The organization comes from the session cache by OID, and an unknown OID or a blank skin
        // also gives null.
        Organization organization = ServerServices.getInstance(getController()).getSessionCache()
            .findByOID(account.getOrganizationOID());
        return organization != null && StringUtils.isNotBlank(organization.getSkin()) ? organization.getSkin() : null;
    }

    public String getSkinName(AccountInfo accountInfo) {
        if (accountInfo == null) {
            return getDefaultSkinName();
        }
        // The account is looked up in the account cache by the info's OID. If it is not found,
        // getSkinName(null) gives null and the default skin results.
        Account account = ServerServices.getInstance(getController()).getAccountCache().findByOID(accountInfo.getOID());
        return skinOrDefault(getSkinName(account));
    }

    public String getSkin(Account account) {
        return skinOrDefault(getSkinName(account));
    }

    public String getSkinForAccount(Account account) {
        return getSkin(account);
    }

    /** The skin's web.title, else the server's. */
    public String getSkinTitle(String skin) {
        // A blank or null skin reads the default skin's Default.config before falling back to the
        // server-wide title.
        String title = getSkinProperties(skinOrDefault(skin)).getProperty(ConfigurationServerEntry.WEB_TITLE.getConfigKey());
        return StringUtils.isNotBlank(title) ? title : ConfigurationServerEntry.WEB_TITLE.getValue(getController());
    }

    public String getTitle(String skin) {
        return getSkinTitle(skin);
    }

    /** Puts the skin's name, title and colours into the context. */
    public void applySkin(VelocityContext context, String skin) {
        String name = skinOrDefault(skin);
        Properties props = getSkinProperties(name);
        context.put("currentSkin", name);
        context.put("skinTitle", getSkinTitle(name));
        putColor(context, props, "colorPrimary", ConfigurationServerEntry.WEB_COLOR_PRIMARY);
        putColor(context, props, "colorSecondary", ConfigurationServerEntry.WEB_COLOR_SECONDARY);
        putColor(context, props, "colorBackground", ConfigurationServerEntry.WEB_COLOR_BACKGROUND);
        putColor(context, props, "colorBorder", ConfigurationServerEntry.WEB_COLOR_BORDER);
        putColor(context, props, "colorText", ConfigurationServerEntry.WEB_COLOR_TEXT);
    }

    public void addToContext(VelocityContext context, String skin) {
        applySkin(context, skin);
    }

    public void addSkinToContext(VelocityContext context, String skin) {
        applySkin(context, skin);
    }

    public void populateSkinContext(VelocityContext context, String skin) {
        applySkin(context, skin);
    }

    public void putTemplateVariables(VelocityContext context, String skin) {
        addCommonVariables(context);
        applySkin(context, skin);
    }

    /** Remembers the skin in a cookie for a year. */
    public void applySkin(HttpServletResponse response, String skin) {
        // A blank skin is stored as the default skin's name. The cookie covers the whole site,
        // lasts 365 days (31,536,000 seconds) and is marked HttpOnly.
        Cookie cookie = new Cookie(SKIN_COOKIE, skinOrDefault(skin));
        cookie.setPath("/");
        cookie.setMaxAge(365 * 24 * 3600);
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
    }

    public void setSkinCookie(HttpServletResponse response, String skin) {
        applySkin(response, skin);
    }

    /** The variables an e-mail to the account needs: server title and address, the account's skin. */
    public void addBaseVariables(VelocityContext context, Account account) {
        // getSkin(null) yields the default skin, so a null account still gets every template
        // variable, just without the account entry.
        putTemplateVariables(context, getSkin(account));
        if (account != null) {
            context.put("account", account);
        }
    }

    /** The account whose skin an e-mail about it shows. */
    public Account resolveSkinAccount(Account account) {
        return account;
    }

    protected void addCommonVariables(VelocityContext context) {
        context.put("vt", VelocityTools.getInstance());
        context.put("title", ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        // Both URLs are built from the controller alone with no request, so the same variables
        // serve pages and e-mails.
        context.put("serverURL", WebUrls.resolveUrl(getController(), "/"));
        context.put("loginURL", WebUrls.loginUrl(getController()));
    }

    private String skinOrDefault(String skin) {
        // Null and blank both map to the server's skin; for example, an organization without a
        // skin gets the default.
        return StringUtils.isNotBlank(skin) ? skin : getDefaultSkinName();
    }

    private void putColor(VelocityContext context, Properties props, String name, ConfigurationServerEntry entry) {
        // The colour is read from the skin's properties under the configuration entry's own key,
        // else the server's value for that entry.
        String value = props.getProperty(entry.getConfigKey());
        context.put(name, StringUtils.isNotBlank(value) ? value : entry.getValue(getController()));
    }

    private Path getSkinsDir() {
        // Null when the server has no maintenance folder; callers then return their fallback: only
        // the default skin, or empty properties.
        Folder folder = ServerServices.getInstance(getController()).getServerFolder().getMaintenanceFolder();
        return folder != null ? folder.getLocalBase().resolve(ServerMaintenance.SKINS_DIR) : null;
    }
}
