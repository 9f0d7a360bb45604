/*
 * Runs a configured login hook for one account, either by calling an HTTP address or by starting a
 * local process. The static entry points check the LOGIN_SCRIPT setting first and do nothing when
 * it is blank. startLoginScriptAsync hands a new runner to the controller's IO provider, while
 * runLoginScript runs it in the caller's thread and logs any RuntimeException. run reads the
 * setting again and picks the URL path or the command path. Both paths pass the action login, the
 * username, the OID and the first-login flag, and they log run times above 30 and 60 seconds.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.security.SessionAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StreamUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.utils.URIBuilder;

public final class LoginScriptRunner extends PFComponent implements Runnable {
    private final Account account;
    /**
     * Passed on as the last value: as 'firstLogin=true' or 'firstLogin=false' in the URL, or as
     * the trailing argument of the command.
     */
    private final boolean firstLogin;

    private LoginScriptRunner(Controller controller, Account account, boolean firstLogin) {
        super(controller);
        this.account = account;
        this.firstLogin = firstLogin;
    }

    public static boolean isLoginScriptConfigured(Controller controller) {
        return StringUtils.isNotBlank(ConfigurationServerEntry.LOGIN_SCRIPT.getValue(controller));
    }

    /**
     * Returns false when SessionAuth reports no current request. Otherwise the result is a prefix
     * test on the URI, so a path such as /apidocs also counts.
     */
    public static boolean isApiRequest() {
        final HttpServletRequest httpServletRequest = SessionAuth.getRequest();
        if (httpServletRequest == null) {
            return false;
        }
        return httpServletRequest.getRequestURI().startsWith("/api") || httpServletRequest.getRequestURI().startsWith("/wapi");
    }

    /**
     * The configuration check comes before the null check, so with no login script configured a
     * null account returns quietly instead of being rejected.
     */
    public static void startLoginScriptAsync(Controller controller, Account account, boolean firstLogin) {
        if (!isLoginScriptConfigured(controller)) {
            return;
        }
        Reject.ifNull(account, "Account");
        final LoginScriptRunner lsr = new LoginScriptRunner(controller, account, firstLogin);
        // The runner is queued on the IO provider, so the caller returns before the hook finishes,
        // and IO failures are only logged by run itself.
        controller.getIOProvider().startIO(lsr);
    }

    public static void runLoginScript(Controller controller, Account account, boolean firstLogin) {
        if (!isLoginScriptConfigured(controller)) {
            return;
        }
        Reject.ifNull(account, "Account");
        LoginScriptRunner lsr = new LoginScriptRunner(controller, account, firstLogin);
        // Catching RuntimeException here keeps a failing hook from propagating to the caller; IO
        // errors are already caught and logged inside run.
        try {
            lsr.run();
        } catch (RuntimeException e) {
            lsr.logSevere("RuntimeException while calling login script for " + account +". " + e);
        }

    }

    @Override
    public void run() {
        // The setting is read again at run time and trimmed. Any value that starts with http in
        // any letter case, which includes https, is treated as a callback address.
        String loginScript = ConfigurationServerEntry.LOGIN_SCRIPT.getValue(getController()).trim();
        if (loginScript.toLowerCase().startsWith("http")) {
            runLoginUrlCallback(loginScript);
        } else {
            runLoginCommand(loginScript);
        }
    }
    private void runLoginUrlCallback(String loginScriptUrl) {
        try {
            long start = System.currentTimeMillis();
            // Each parameter is a name=value string that callLoginUrl splits back into its name
            // and value.
            String info = callLoginUrl(loginScriptUrl, "action=login", "OID=" + account.getOID(), "Username=" + account.getUsername(),
                    "firstLogin=" + firstLogin);
            long executionTime = System.currentTimeMillis() - start;
            // Example: 45000 ms passes only the 30000 ms limit and logs a warning, 70000 ms logs
            // severe, and 20000 ms is reported only at fine level.
            if (executionTime > 30000L) {
                if (executionTime > 60000L) {
                    logSevere("Login URL callback result (" + loginScriptUrl + ") for account " + account.getUsername() + " took "
                            + executionTime + "ms: " + info + ". That's too long, sync clients may timeout on login. Improve the speed of the callback.");
                } else {
                    logWarning("Login URL callback result (" + loginScriptUrl + ") for account " + account.getUsername() + " took "
                            + executionTime + "ms: " + info + ". It's recommended to improved the speed of the callback.");
                }
            }
            if (isFine()) {
                logFine("Executed login URL callback finished (" + loginScriptUrl + ") for account " + account.getUsername() + " took "
                        + executionTime + "ms: " + info);
            }
        } catch (IOException e) {
            logWarning("Problem while executing login URL callback to " + loginScriptUrl + ". Account: " + account.getUsername() + ". Problem: "
                    + e);
        }
    }
    private void  runLoginCommand(String loginScript) {
        String command = loginScript;
        try {
            long start = System.currentTimeMillis();
            final String loginScriptOriginal = loginScript;
            // This concatenated command string is used only in log messages; the process gets the
            // separate argument list built below.
            command += " login ";
            command += account.getUsername();
            command += " ";
            command += account.getOID();
            command += " ";
            command += firstLogin;

            if (isFine()) {
                logFine("Begin executing command: " + command);
            }

            // Account values are passed as single arguments so they cannot add further arguments
            final List<String> commandArgs = new ArrayList<>();
            // StringTokenizer splits the configured script on whitespace and does not interpret
            // quotes, so a program path containing spaces becomes several arguments.
            final StringTokenizer scriptTokens = new StringTokenizer(loginScript);
            while (scriptTokens.hasMoreTokens()) {
                commandArgs.add(scriptTokens.nextToken());
            }
            commandArgs.add("login");
            commandArgs.add(String.valueOf(account.getUsername()));
            commandArgs.add(String.valueOf(account.getOID()));
            commandArgs.add(String.valueOf(firstLogin));

            final Process loginScriptProcess = Runtime.getRuntime().exec(commandArgs.toArray(new String[0]));
            // After 20000 ms the controller destroys the process, which lets the blocking reads
            // and waitFor below finish for a hook that does not end by itself.
            getController().schedule(loginScriptProcess::destroy, 20000L);
            // Stdout is read to its end before stderr. Both are read again after waitFor to pick
            // up anything left once the process has exited.
            byte[] bytes1 = StreamUtils.readIntoByteArray(loginScriptProcess.getInputStream());
            String info = new String(bytes1);

            byte[] bytesError1 = StreamUtils.readIntoByteArray(loginScriptProcess.getErrorStream());
            String error = new String(bytesError1);
            // The exit value is only logged; a non-zero exit does not raise an error.
            final int loginScriptProcessValue = loginScriptProcess.waitFor();

            bytes1 = StreamUtils.readIntoByteArray(loginScriptProcess.getInputStream());
            info += new String(bytes1);

            bytesError1 = StreamUtils.readIntoByteArray(loginScriptProcess.getErrorStream());
            error += new String(bytesError1);

            long executionTime = System.currentTimeMillis() - start;
            if (executionTime > 30000L) {
                if (executionTime > 60000L) {
                    logSevere("Login script callback result (" + command + ") for account " + account.getUsername() + " took " + executionTime
                        + "ms. stdout: " + info + ", stderr: " + error + ". That's too long, sync clients may timeout on login. Improve the speed of the callback.");
                } else {
                    logWarning("Login script callback result (" + command + ") for account " + account.getUsername() + " took " + executionTime
                        + "ms. stdout: " + info + ", stderr: " + error + ". It's recommended to improved the speed of the callback.");
                }
            }

            if (isFine()) {
                logFine("Executed login script finished (exit value: " + loginScriptProcessValue + "): " + loginScriptOriginal
                    + " | stdout: " + info + ", stderr: " + error);
            }

        } catch (IOException | InterruptedException e) {
            logWarning("Unable to execute login script. '" + command + "' Account: " + account.getUsername() + ". " + e, e);
        }

    }

    /**
     * Builds a query string from the params with a URIBuilder that has no scheme or host, so
     * build() yields only the '?name=value&...' part, which is appended to the configured address.
     * The body is returned, decoded as UTF-8, only for status 200.
     */
    private String callLoginUrl(String url, String... params) throws IOException {
        try {
            final URIBuilder httpBuilder = new URIBuilder();
            for (String param : params) {
                String[] keyValue = param.split("=");
                httpBuilder.addParameter(keyValue[0], VelocityTools.URLEncode(keyValue[1]));
            }
            final String loginURLWithParams = url + httpBuilder.build().toString();
            final URL u = new URL(loginURLWithParams);
            final HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
            // getInputStream already throws for statuses of 400 and above, so the check below
            // covers the other codes that are not 200.
            final byte[] bytes = StreamUtils.readIntoByteArray(urlConnection.getInputStream());
            if (urlConnection.getResponseCode() != 200) {
                throw new IOException("Returned response code: " + urlConnection.getResponseCode() + ": " + urlConnection.getResponseMessage()
                    + ". Expected 200 / OK");
            }
            return new String(bytes, "UTF-8");
        } catch (URISyntaxException e) {
            // URISyntaxException from build() is wrapped so that callers handle a single
            // IOException type.
            throw new IOException(e);
        }
    }
}
