/*
 * Data access for Referral records: existence by contact address, per-status counts and recent
 * counts for an email.
 */
package de.prinonor.powerfolder.server.cache;

import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Map;

/**
 * DAO for referrals.
 *
 */
public interface ServerAudit extends GenericDAO<Referral> {
    boolean exists(String contactAddress);

    Map<Referral.Status, Long> countByStatus(String email);

    int countRecent(String email, int daysAgo);
}
