// Stand-in for the framework's monitored device: its lifecycle, its channels and the monitor's reads.
package org.galvirio.ccs.monitor;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.utilities.logging.Logger;

public class Device {

    protected String name;
    protected String fullName;
    protected Logger log = Logger.getLogger(getClass().getName());
    protected boolean inited;
    protected Subsystem s;

    private volatile boolean online;
    private volatile boolean enabled = true;
    private final List<Channel> channels = new ArrayList<>();

    protected void initDevice() {
    }

    protected void initialize() {
    }

    protected void close() {
    }

    protected int[] checkChannel(String name, int hwChan, String type, String subtype) throws Exception {
        return new int[] {0, 0};
    }

    protected void initChannel(String name, int id, int hwChan, int type, int subtype) {
        initChannel(hwChan, type, subtype);
    }

    protected void initChannel(int hwChan, int type, int subtype) {
    }

    /** No reading: NaN. */
    protected double readChannel(int hwChan, int type) {
        return Double.NaN;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    protected void initSensors() {
        for (Channel ch : channels) {
            if (!ch.dropped) {
                initChannel(ch.name, ch.id, ch.hwChan, ch.typeCode, ch.subCode);
            }
        }
    }

    protected void dropChannel(int id) {
        channels.get(id).dropped = true;
    }

    /**
     * Starts the device as the host does: initDevice, checkChannel for each channel (a channel whose
     * check throws is dropped), then initialize.
     *
     * @return false when initDevice fails, and the device stays out
     */
    public final boolean start(Subsystem subsystem, String devName, List<Channel> chans) {
        s = subsystem;
        name = devName;
        try {
            initDevice();
        } catch (RuntimeException e) {
            System.out.println(name + " not started: " + e.getMessage());
            return false;
        }
        for (Channel ch : chans) {
            try {
                int[] codes = checkChannel(ch.name, ch.hwChan, ch.type, ch.subtype);
                ch.typeCode = codes[0];
                ch.subCode = codes[1];
                ch.id = channels.size();
                channels.add(ch);
            } catch (Exception e) {
                System.out.println(name + ": channel " + ch.name + " dropped: " + e);
            }
        }
        initialize();
        return true;
    }

    /**
     * One monitor pass: an offline enabled device is initialized again first; each channel is read
     * and printed, and a crossed limit raises its alarm on the change only.
     */
    public final void readChannels() {
        if (!enabled) {
            return;
        }
        if (!online) {
            initialize();
        }
        for (Channel ch : channels) {
            if (!online || ch.dropped) {
                continue;
            }
            double value = readChannel(ch.hwChan, ch.typeCode);
            System.out.println(ch.name + " = " + value);
            int side = value < ch.low ? -1 : value > ch.high ? 1 : 0;
            if (side != ch.side) {
                if (ch.side != 0) {
                    s.raiseAlarm(ch.side < 0 ? ch.lowAlarm : ch.highAlarm, Alarm.NOMINAL, ch.name + " = " + value + " back within limits");
                }
                if (side != 0) {
                    s.raiseAlarm(side < 0 ? ch.lowAlarm : ch.highAlarm, 0, ch.name + " = " + value
                            + (side < 0 ? " below low limit " + ch.low : " above high limit " + ch.high));
                }
                ch.side = side;
            }
        }
    }
}
