package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

/**
 * DAO for member info.
 *
 */
public interface MemberInfoDAO extends GenericDAO<MemberInfo> {
}
