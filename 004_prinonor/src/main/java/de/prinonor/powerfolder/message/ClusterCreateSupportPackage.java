package de.prinonor.powerfolder.message;

/**
 * Asks the other servers of the cluster to create a support package under the given name.
 */
public class ClusterCreateSupportPackage extends Message {

    private static final long serialVersionUID = 100L;

    private final String name;

    public ClusterCreateSupportPackage(String name) {
        this.name = name;
    }

    /**
     * @return the name of the support package to create
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ClusterCreateSupportPackage '" + name + "'";
    }
}
