/*
 * Declares the persistence operations for office editing sessions: creating or reusing a session
 * for a user and file, refreshing or deleting one by id, purging sessions idle longer than maxIdle
 * milliseconds through a visitor, and listing all sessions.
 */
package de.prinonor.powerfolder.server.onlyoffice;

import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.OnlyOfficeSession.Type;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Visitor;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

public interface OnlyOfficeSessionDAO extends GenericDAO<OnlyOfficeSession> {

	OnlyOfficeSession createSession(Type type, Account user, FileInfo fileInfo);

	void touchSession(String sessionId);

	void deleteSession(String sessionId);

	void visitExpiredSessions(long maxIdle, Visitor<OnlyOfficeSession> visitor);

	Collection<OnlyOfficeSession> findAllSessions();

}
