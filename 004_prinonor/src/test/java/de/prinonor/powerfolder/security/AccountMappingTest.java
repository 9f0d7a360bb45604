/*
 * Builds a Hibernate session factory over an in-memory H2 database from the annotated account,
 * group, organization, token and light info classes. In a first session it stores one folder, one
 * group and one account, together with the account's email, permissions, group membership, license
 * key file and a registration token. A second session then runs native SQL, HQL, criteria and a
 * bulk update against those rows. The second session starts without the objects the first one
 * held, so each query has to find what the mapping actually wrote.
 */
package de.prinonor.powerfolder.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * The account entities against the native SQL, HQL and criteria of the first commit's DAOs, on an
 * in-memory H2 database. Runs where Hibernate's byte-code library (javassist) is on the class
 * path.
 */
class AccountMappingTest {
    @Test
    void daoQueriesFindWhatTheEntitiesStore() {
        // assumeTrue ends the test as skipped rather than failed when the class cannot be loaded.
        Assumptions.assumeTrue(hasClass("javassist.util.proxy.MethodFilter"));
        Configuration c = new Configuration();
        for (Class<?> cl : new Class<?>[]{Account.class, Group.class, Organization.class, Token.class,
            FolderInfo.class, de.prinonor.powerfolder.light.MemberInfo.class,
            de.prinonor.powerfolder.light.ServerInfo.class})
        {
            c.addAnnotatedClass(cl);
        }
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after the first session
        // closes; without it the second session could find an empty database.
        c.setProperty("hibernate.connection.url", "jdbc:h2:mem:accounts;DB_CLOSE_DELAY=-1");
        c.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        // "create" builds the schema from the mappings when the factory is built, so the table and
        // join-table names in the SQL below are the ones the mappings produce.
        c.setProperty("hibernate.hbm2ddl.auto", "create");
        c.setProperty("hibernate.cache.use_second_level_cache", "true");
        c.setProperty("hibernate.cache.provider_class", "org.hibernate.cache.HashtableCacheProvider");
        SessionFactory factory = c.buildSessionFactory();

        FolderInfo folder = new FolderInfo("Docs", "F1");
        Group group = new Group("Team");
        // The group gets READ and the account gets OWNER on the same folder F1, so each of the
        // LIKE 'F1%' queries below matches exactly one owner row.
        group.grant(FolderPermission.read(folder));
        Account account = new Account();
        account.setUsername("user");
        account.addEmail("user@example.com");
        account.grant(FolderPermission.owner(folder));
        account.addGroup(group);
        account.addLicenseKeyFile("user.key");
        Session s = factory.openSession();
        s.beginTransaction();
        s.save(folder);
        s.save(group);
        s.save(account);
        // The token is built from account.createInfo(), so its accountInfo.oid equals the
        // account's OID, which is what the criteria query below restricts on.
        s.save(Token.newRegistrationToken(account.createInfo()));
        s.getTransaction().commit();
        s.close();

        s = factory.openSession();
        s.beginTransaction();
        assertTrue(((Account) s.get(Account.class, account.getOID())).hasOwnerPermission(folder));
        // The emails collection is stored in a join table whose value column is "element" and
        // whose key column refers back to the account.
        assertEquals(1, s.createSQLQuery("SELECT a.* FROM Account AS a JOIN Account_emails AS e "
            + "ON e.Account_oid = a.oid WHERE e.element = ?").addEntity("a", Account.class)
            .setString(0, "user@example.com").list().size());
        // DISTINCT folds several matching permission rows of one account into a single result, so
        // one account is counted once however many F1 permissions it holds.
        assertEquals(1, s.createSQLQuery("SELECT DISTINCT a.* FROM Account AS a JOIN Account_permissions AS p "
            + "ON p.Account_oid = a.oid WHERE p.element LIKE ?").addEntity("a", Account.class)
            .setString(0, "F1%").list().size());
        assertEquals(1, s.createSQLQuery("SELECT a.* FROM Account AS a JOIN Account_Groups AS g "
            + "ON g.Account_oid = a.oid WHERE g.AGroup_oid = ?").addEntity("a", Account.class)
            .setString(0, group.getOID()).list().size());
        assertEquals(1, s.createSQLQuery("SELECT DISTINCT g.* FROM AGroup AS g JOIN AGroup_permissions AS p "
            + "ON g.oid = p.AGroup_oid WHERE p.element LIKE ?").addEntity("g", Group.class)
            .setString(0, "F1%").list().size());
        // This HQL returns the collection's elements themselves, here the single stored file name,
        // rather than accounts.
        assertEquals(List.of("user.key"), s.createQuery(
            "SELECT DISTINCT lic from Account a inner join a.licenseKeyFileList lic").list());
        assertEquals(1, s.createCriteria(Token.class)
            .add(Restrictions.eq("accountInfo.oid", account.getOID())).list().size());
        // executeUpdate returns the number of changed rows, which is 1 for the one stored account.
        assertEquals(1, s.createQuery("UPDATE Account SET lastLoginDate = ?, lastLoginFrom_id = NULL WHERE oid = ?")
            .setTimestamp(0, new Date()).setString(1, account.getOID()).executeUpdate());
        s.getTransaction().commit();
        s.close();
        factory.close();
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
