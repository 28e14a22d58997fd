// Stand-in for the framework's monitored channel: where it is read, its limits and their alarms.
package org.galvirio.ccs.monitor;

public class Channel {

    final String name;
    final String device;
    final int hwChan;
    final String type;
    final String subtype;
    final double low;
    final double high;
    final String lowAlarm;
    final String highAlarm;
    int id;
    int typeCode;
    int subCode;
    boolean dropped;
    /** -1 below the low limit, 1 above the high limit, 0 inside. */
    int side;

    public Channel(String name, String device, int hwChan, String type, String subtype,
                   double low, double high, String lowAlarm, String highAlarm) {
        this.name = name;
        this.device = device;
        this.hwChan = hwChan;
        this.type = type;
        this.subtype = subtype;
        this.low = low;
        this.high = high;
        this.lowAlarm = lowAlarm;
        this.highAlarm = highAlarm;
    }

    public String getDevice() {
        return device;
    }
}
