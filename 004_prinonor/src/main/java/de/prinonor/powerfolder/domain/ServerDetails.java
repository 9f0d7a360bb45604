package de.prinonor.powerfolder.domain;

import java.util.Date;

/**
 * The load of one server of the cluster: CPU, memory and storage use, and when it was last
 * measured. Stored as XML by the client deployment store, so every value is a bean property.
 * The "smooth" setters blend a new measurement with the previous one, so that one peak does
 * not move the load balancing.
 */
public class ServerDetails {
    private String id;
    private String name;
    private int cpuUsage;
    private int memoryUsage;
    private long memoryUsageBytes;
    private int spaceUsage;
    private long spaceUsageBytes;
    private long spaceFreeBytes;
    private Date lastUpdate;
    private boolean shutdown;

    public ServerDetails(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the CPU usage in percent
     */
    public int getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setCpuUsageSmooth(int cpuUsage) {
        this.cpuUsage = smooth(this.cpuUsage, cpuUsage);
    }

    /**
     * @return the memory usage in percent of the maximum heap
     */
    public int getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(int memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public void setMemoryUsageSmooth(int memoryUsage) {
        this.memoryUsage = smooth(this.memoryUsage, memoryUsage);
    }

    public long getMemoryUsageBytes() {
        return memoryUsageBytes;
    }

    public void setMemoryUsageBytes(long memoryUsageBytes) {
        this.memoryUsageBytes = memoryUsageBytes;
    }

    /**
     * @return the storage usage in percent
     */
    public int getSpaceUsage() {
        return spaceUsage;
    }

    public void setSpaceUsage(int spaceUsage) {
        this.spaceUsage = spaceUsage;
    }

    public void setSpaceUsageSmooth(int spaceUsage) {
        this.spaceUsage = smooth(this.spaceUsage, spaceUsage);
    }

    public long getSpaceUsageBytes() {
        return spaceUsageBytes;
    }

    public void setSpaceUsageBytes(long spaceUsageBytes) {
        this.spaceUsageBytes = spaceUsageBytes;
    }

    public long getSpaceFreeBytes() {
        return spaceFreeBytes;
    }

    public void setSpaceFreeBytes(long spaceFreeBytes) {
        this.spaceFreeBytes = spaceFreeBytes;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Marks the details as measured now.
     */
    public void touch() {
        lastUpdate = new Date();
    }

    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * Marks the server as shut down.
     */
    public void setShutdown() {
        this.shutdown = true;
    }

    private int smooth(int previous, int measured) {
        if (lastUpdate == null) {
            // First measurement: nothing to blend with
            return measured;
        }
        return (previous + measured) / 2;
    }

    @Override
    public String toString() {
        return "ServerDetails " + name + " (" + id + "): cpu " + cpuUsage + "%, memory "
            + memoryUsage + "%, space " + spaceUsage + "%, free " + spaceFreeBytes + " bytes";
    }
}
