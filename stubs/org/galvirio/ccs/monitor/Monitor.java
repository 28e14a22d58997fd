// Stand-in for the framework's monitor: only the alarm handler interface it calls.
package org.galvirio.ccs.monitor;

public class Monitor {

    public interface AlarmHandler {

        boolean processAlarm(int event, int parm, String cause, String alarmName);
    }
}
