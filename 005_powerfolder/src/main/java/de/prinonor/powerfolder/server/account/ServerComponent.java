package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.server.folderstats.ControllerServices;
import de.prinonor.powerfolder.server.accounts.AccountService2;
import de.prinonor.powerfolder.server.mount.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for server-based service implementations.
 * 
 */
public abstract class ServerComponent extends PFComponent {
	
	/**
	 * Creates a new server component.
	 */
	public ServerComponent(Controller controller) {
		super(controller);
	}
	
	protected Member getCallSource() {
		return ServiceLocator.getCallSource();
	}
	
	protected SecurityManager getSecurityManager() {
		return getController().getSecurityManager();
	}
	
	protected ControllerServices getDAOProvider() {
		return ControllerServices.getInstance(getController());
	}
	
	/**
	 * Returns the registered service for the class, or what ServiceLocator gives when none exists.
	 */
	protected <T> T getService(Class<T> clazz) {
		return ServiceLocator.getService(getController(), clazz);
	}
	
	/**
	 * Which account is currently logged in.
	 * 
	 * @return the account or <code>null</code> if currently not logged in.
	 */
	@Nullable
	public Account getAccount() {
		return AccountService2.getLoggedInAccount(
			getController());
	}
	
	@NotNull
	public Account requiresLogin() throws SecurityException {
		Account a = getAccount();
		if (a == null) {
			throw new NotLoggedInException();
		}
		return a;
	}
	
	@NotNull
	public Account requiresPermission(Permission permission) throws SecurityException {
		Account a = requiresLogin();
		if (!getSecurityManager().hasPermission(a, permission)) {
			throw new SecurityException(
				"Permission denied to " + a.getUsername() + ". " + permission); 
		}
		return a;
	}

	@NotNull
	public Account requiredAdminPermission() throws SecurityException {
		Account a = requiresLogin();
		if (!a.hasPermission(AdminPermission.INSTANCE)) {
			throw new SecurityException(
				"Permission denied for " + a.getUsername()); 
		}
		return a;
	}
}
