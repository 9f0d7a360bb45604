/*
 * Gives server-side service implementations shared access to the calling node, the controller's
 * SecurityManager, the ServerServices data provider and registered services, plus guard methods
 * for login and permissions. The guards build on each other. requiresLogin reads the current
 * account and throws NotLoggedInException when there is none. The permission guards call it first,
 * throw SecurityException naming the user when their check fails, and otherwise return the
 * account.
 */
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
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;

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
	
	/**
	 * The node whose remote call is currently being served, as tracked by RemoteServiceRegistry.
	 */
	protected Member getCallSource() {
		return RemoteServiceRegistry.getCurrentCaller();
	}
	
	protected SecurityManager getSecurityManager() {
		return getController().getSecurityManager();
	}
	
	protected ServerServices getDAOProvider() {
		return ServerServices.getInstance(getController());
	}
	
	/**
	 * Returns the registered service for the class, or what RemoteServiceRegistry gives when none exists.
	 */
	protected <T> T getService(Class<T> clazz) {
		return RemoteServiceRegistry.getService(getController(), clazz);
	}
	
	/**
	 * Which account is currently logged in.
	 * 
	 * @return the account or <code>null</code> if currently not logged in.
	 */
	@Nullable
	public Account getAccount() {
		return ServerSecurityManager.getCurrentAccount(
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
		// The SecurityManager makes this decision, whereas requiredAdminPermission asks the
		// account itself.
		if (!getSecurityManager().hasPermission(a, permission)) {
			throw new SecurityException(
				"Permission denied to " + a.getUsername() + ". " + permission); 
		}
		return a;
	}

	@NotNull
	public Account requiredAdminPermission() throws SecurityException {
		Account a = requiresLogin();
		// Admin rights are read from the account's own permissions via AdminPermission.INSTANCE,
		// not from the SecurityManager.
		if (!a.hasPermission(AdminPermission.INSTANCE)) {
			throw new SecurityException(
				"Permission denied for " + a.getUsername()); 
		}
		return a;
	}
}
