// Stand-in for the framework's monitor alarm: a name, an event parameter and the last event raised.
package org.galvirio.ccs.monitor;

public class Alarm {

    public static final int NOMINAL = 3;

    private final String name;
    private final int parm;
    private volatile int state = NOMINAL;

    public Alarm(String name, int parm) {
        this.name = name;
        this.parm = parm;
    }

    public int getParm() {
        return parm;
    }

    public int getState() {
        return state;
    }

    public void clearState() {
        state = NOMINAL;
    }

    /** Records the event and hands it to each handler until one has processed it. */
    public void raise(int event, String cause, Iterable<Monitor.AlarmHandler> handlers) {
        state = event;
        for (Monitor.AlarmHandler h : handlers) {
            if (h.processAlarm(event, parm, cause, name)) {
                return;
            }
        }
    }
}
