package de.prinonor.powerfolder;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The command line of the program.
 */
public final class PowerFolder {

    /** Option -c &lt;name&gt;: the configuration to start with (file &lt;name&gt;.config). */
    public static final String CONFIG_OPTION = "c";

    private PowerFolder() {
    }

    public static Options getOptions() {
        Options options = new Options();
        options.addOption(CONFIG_OPTION, "config", true, "the configuration to start with");
        return options;
    }

    /**
     * @return the parsed command line; an unparsable one is reported and taken as empty.
     */
    public static CommandLine parseCommandLine(String[] args) {
        try {
            return new DefaultParser().parse(getOptions(), args == null ? new String[0] : args);
        } catch (ParseException e) {
            System.err.println("Unable to parse the command line: " + e.getMessage());
            try {
                return new DefaultParser().parse(getOptions(), new String[0]);
            } catch (ParseException e1) {
                throw new IllegalStateException(e1);
            }
        }
    }
}
