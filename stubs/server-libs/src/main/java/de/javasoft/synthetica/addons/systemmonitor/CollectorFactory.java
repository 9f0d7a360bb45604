/*
 * Stand-in for the system-monitor collector factory of the Synthetica add-ons, which no registry
 * serves. Only the CPU usage collector that the server creates; it reads the JVM's
 * operating-system bean.
 */
package de.javasoft.synthetica.addons.systemmonitor;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public class CollectorFactory {

    public enum CollectorID {
        /** CPU usage of this process, in busy processors (0 to the number of processors). */
        CPU_USAGE("cpuUsage");

        public final String id;

        CollectorID(String id) {
            this.id = id;
        }
    }

    private static final CollectorFactory FACTORY = new CollectorFactory();

    public static CollectorFactory getFactory() {
        return FACTORY;
    }

    public Collector createCollector(String id) {
        if (!CollectorID.CPU_USAGE.id.equals(id)) {
            throw new IllegalArgumentException("Unknown collector: " + id);
        }
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        int processors = Runtime.getRuntime().availableProcessors();
        return () -> {
            if (os instanceof com.sun.management.OperatingSystemMXBean) {
                double load = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad();
                return load < 0 ? 0 : load * processors;
            }
            double avg = os.getSystemLoadAverage();
            return avg < 0 ? 0 : Math.min(avg, processors);
        };
    }
}
