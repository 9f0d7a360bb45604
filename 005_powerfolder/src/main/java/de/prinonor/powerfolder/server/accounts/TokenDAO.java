/*
 * Data-access contract for security tokens, queried by account, node, service and security node
 * type. Tokens can be deleted by account, token key or service. purgeExpired and findExpired
 * handle tokens that have expired.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.List;

public interface TokenDAO extends GenericDAO<Token> {
    void purgeExpired();

    Collection<Token> findByAccount(String accountOid);

    void deleteByAccount(String accountOid);

    Collection<Token> findAll();

    Collection<Token> findByAccountAndType(String accountOid, String securityNodeType);

    void deleteByToken(String tokenKey);

    Collection<Token> findByTokenAndType(String tokenId, String securityNodeType);

    Collection<Token> findExpired();

    void deleteByService(String serviceOID);

    List<Token> findByAccountAndNode(String accountOID, String nodeOID);

    Collection<Token> findByAccountAndService(String accountOID, String serviceOID);
}
