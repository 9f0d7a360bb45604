/*
 * Streams each account that the account cache lists as a semicolon-separated CSV download, for
 * admins. It writes a header row, then one row per username that still resolves to an account. An
 * account's e-mails are joined by commas inside one field. Dates are written as UTC ISO-8601
 * instants, and an absent date is written as an empty field.
 */
package de.prinonor.powerfolder.server.web.admin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.web.base.BaseServlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import au.com.bytecode.opencsv.CSVWriter;

/**
 * The server's accounts as a CSV file (/admin/account.csv), for admins: user name, display name,
 * e-mail addresses, organization, registration and last login.
 */
public class AccountCsvPage extends BaseServlet {

    public AccountCsvPage(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        requiresPermission(AdminPermission.INSTANCE);
        response.setContentType("text/csv");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"accounts.csv\"");
        // The separator is a semicolon so that the comma-joined e-mail list stays in one column.
        // try-with-resources closes the CSV writer, which flushes it and closes the response
        // writer beneath it.
        try (CSVWriter csv = new CSVWriter(response.getWriter(), ';')) {
            csv.writeNext(new String[]{"username", "displayName", "emails", "organizationOID",
                "registerDate", "lastLoginDate"});
            for (String username : getDAOProvider().getAccountCache().findAllUsernames()) {
                Account account = getDAOProvider().getAccountCache().findByUsername(username);
                // A listed username whose lookup returns no account is skipped, so every written
                // row comes from a real account.
                if (account == null) {
                    continue;
                }
                csv.writeNext(new String[]{account.getUsername(), account.getDisplayName(),
                    String.join(",", account.getEmails()), account.getOrganizationOID(),
                    format(account.getRegisterDate()), format(account.getLastLoginDate())});
            }
        }
    }

    private static String format(Date date) {
        // Instant.toString gives ISO-8601 text in UTC ending in Z. A null date becomes an empty
        // string, so the row keeps all six columns.
        return date != null ? date.toInstant().toString() : "";
    }
}
