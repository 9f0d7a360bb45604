package de.prinonor.ikarus;

/**
 * The answer of the scan server for one file: clean, or infected with the named malware.
 */
public class Result {

    private final boolean infected;
    private final String name;
    private final String iSigID;

    public Result(boolean infected, String name, String iSigID) {
        this.infected = infected;
        this.name = name;
        this.iSigID = iSigID;
    }

    public boolean isInfected() {
        return infected;
    }

    /**
     * @return the name of the malware found, null if the file is clean.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the scan server's id of the signature that matched, null if the file is clean.
     */
    public String getiSigID() {
        return iSigID;
    }

    @Override
    public String toString() {
        return infected ? "Infected: " + name + " (" + iSigID + ")" : "Clean";
    }
}
