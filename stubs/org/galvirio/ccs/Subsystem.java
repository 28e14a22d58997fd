// Stand-in for the framework's subsystem (the host program): the component tree as a description
// builds it, its start, monitor passes, alarms, configuration changes and a command shell.
package org.galvirio.ccs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.messages.StatusConfigurationInfo;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.monitor.Alarm;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.Monitor;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.HasDataProviderInfos;
import org.galvirio.ccs.services.alert.AlertService;

public class Subsystem extends Agent {

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Map<String, Object> components = new LinkedHashMap<>();
    private final List<Channel> channels = new ArrayList<>();
    private final List<Device> devices = new ArrayList<>();
    private List<String> latestChanges = List.of();

    public Subsystem(String name) {
        super(name);
        add("alertService", new AlertService());
        add("agentStateService", new AgentStateService());
    }

    /** Puts a component in the tree; settings are field name and value pairs, set as a description does. */
    public void add(String name, Object component, Object... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            try {
                Field f = field(component.getClass(), (String) settings[i]);
                f.setAccessible(true);
                f.set(component, settings[i + 1]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(name + ": no setting " + settings[i], e);
            }
        }
        components.put(name, component);
    }

    public void alarm(String name, int parm) {
        add(name, new Alarm(name, parm));
    }

    public void channel(String name, String device, int hwChan, String type, String subtype) {
        channel(name, device, hwChan, type, subtype, Double.NaN, Double.NaN, null, null);
    }

    public void channel(String name, String device, int hwChan, String type, String subtype,
                        double low, double high, String lowAlarm, String highAlarm) {
        channels.add(new Channel(name, device, hwChan, type, subtype, low, high, lowAlarm, highAlarm));
    }

    public Object getComponent(String name) {
        Object c = components.get(name);
        if (c == null) {
            throw new IllegalArgumentException("No component " + name);
        }
        return c;
    }

    /** Injects the lookup fields, starts the devices, publishes data provider infos and joins the bus. */
    public void start() {
        try {
            for (Object c : components.values()) {
                inject(c);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        components.forEach((n, c) -> {
            if (c instanceof Device) {
                List<Channel> mine = new ArrayList<>();
                channels.stream().filter(ch -> ch.getDevice().equals(n)).forEach(mine::add);
                if (((Device) c).start(this, n, mine)) {
                    devices.add((Device) c);
                }
            }
        });
        for (Object c : components.values()) {
            if (c instanceof HasDataProviderInfos) {
                for (DataProviderInfo info : ((HasDataProviderInfos) c).getDataProviderInfos()) {
                    System.out.println("Data provider: " + info);
                }
                ((HasDataProviderInfos) c).publishDataProviderCurrentData();
            }
        }
        getEnvironmentMessagingAccess().connect(this);
    }

    public void stop() {
        getEnvironmentMessagingAccess().disconnect(this);
    }

    /** One monitor pass over every started device. */
    public void monitor() {
        for (Device d : devices) {
            d.readChannels();
        }
    }

    public void raiseAlarm(String alarmName, int event, String cause) {
        if (alarmName == null) {
            return;
        }
        Object a = getComponent(alarmName);
        List<Monitor.AlarmHandler> handlers = new ArrayList<>();
        components.values().stream().filter(c -> c instanceof Monitor.AlarmHandler)
                .forEach(c -> handlers.add((Monitor.AlarmHandler) c));
        ((Alarm) a).raise(event, cause, handlers);
    }

    public ConfigurationInfo getConfigurationInfo() {
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        components.forEach((n, c) -> {
            Map<String, String> values = new LinkedHashMap<>();
            for (Field f : fields(c.getClass())) {
                if (f.isAnnotationPresent(ConfigurationParameter.class)) {
                    try {
                        f.setAccessible(true);
                        values.put(parameterName(f), String.valueOf(f.get(c)));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            all.put(n, values);
        });
        return new ConfigurationInfo(all, latestChanges);
    }

    /** Runs one shell line and gives what it prints, or null when there is nothing to print. */
    public String execute(String line) {
        List<String> w = new ArrayList<>();
        Matcher m = WORD.matcher(line);
        while (m.find()) {
            w.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if (w.isEmpty()) {
            return null;
        }
        try {
            switch (w.get(0)) {
                case "monitor":
                    monitor();
                    return null;
                case "alarm":
                    raiseAlarm(w.get(1), Integer.parseInt(w.get(2)), "raised from the shell");
                    return null;
                case "clearAlert":
                    return clearAlert(w.get(1));
                case "change":
                    change(w.get(1), w.get(2), w.get(3));
                    return null;
                default:
                    return runCommand(getComponent(w.get(0)), w.get(1), w.subList(2, w.size()));
            }
        } catch (Exception e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            return "Error: " + (t.getMessage() != null ? t.getMessage() : t.toString());
        }
    }

    /** Reads commands until quit or the end of input, printing each result. */
    public void shell(InputStream in, PrintStream out) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null && !line.trim().equals("quit")) {
            String result = execute(line);
            if (result != null) {
                out.println(result);
            }
        }
    }

    public Helper helper() {
        return new Helper();
    }

    /** A command's preconditions and action. */
    public static class Helper {

        private String rejection;
        private Duration duration;

        public Helper precondition(boolean condition, String message) {
            if (!condition && rejection == null) {
                rejection = message;
            }
            return this;
        }

        /** The time the command may take; this stand-in has no client to tell it to. */
        public Helper duration(Duration duration) {
            this.duration = duration;
            return this;
        }

        public void action(Action action) {
            if (rejection != null) {
                throw new IllegalStateException(rejection);
            }
            try {
                action.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    @FunctionalInterface
    public interface Action {
        void run() throws Exception;
    }

    private String clearAlert(String alertId) {
        AlertService alerts = (AlertService) getComponent("alertService");
        Alert raised = alerts.getAlert(alertId);
        Alert alert = raised != null ? raised : new Alert(alertId, "");
        for (Object c : components.values()) {
            if (c instanceof ClearAlertHandler && ((ClearAlertHandler) c).canClearAlert(alert, alerts.getRaisedAlerts().get(alertId))
                    == ClearAlertHandler.ClearAlertCode.CLEAR_ALERT) {
                alerts.clearAlert(alertId);
                return "Alert " + alertId + " cleared";
            }
        }
        return "Alert " + alertId + " not cleared: unknown alert";
    }

    private void change(String compName, String param, String value) throws ReflectiveOperationException {
        Object c = getComponent(compName);
        Field field = null;
        for (Field f : fields(c.getClass())) {
            if (f.isAnnotationPresent(ConfigurationParameter.class) && parameterName(f).equals(param)) {
                field = f;
            }
        }
        if (field == null) {
            throw new IllegalArgumentException(compName + ": no configuration parameter " + param);
        }
        Object v = convert(field.getType(), value);
        Method changer = null;
        for (Class<?> k = c.getClass(); k != null && changer == null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                ConfigurationParameterChanger a = m.getAnnotation(ConfigurationParameterChanger.class);
                if (a != null && (a.propertyName().isEmpty() ? decapitalize(m.getName().substring(3)) : a.propertyName()).equals(param)) {
                    changer = m;
                }
            }
        }
        if (changer != null) {
            changer.setAccessible(true);
            changer.invoke(c, v);
        } else {
            field.setAccessible(true);
            field.set(c, v);
        }
        latestChanges = List.of(compName + "/" + param);
        getEnvironmentMessagingAccess().publish(new StatusConfigurationInfo(getName(), getConfigurationInfo()));
    }

    private static String runCommand(Object target, String cmd, List<String> args) throws Exception {
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                Command a = m.getAnnotation(Command.class);
                if (a == null || m.isBridge() || m.getParameterCount() != args.size()
                        || !(a.name().isEmpty() ? m.getName() : a.name()).equals(cmd)) {
                    continue;
                }
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(m.getParameterTypes()[i], args.get(i));
                }
                m.setAccessible(true);
                Object r = m.invoke(target, values);
                if (m.getReturnType() == void.class) {
                    return null;
                }
                return r instanceof Object[] ? Arrays.deepToString((Object[]) r) : String.valueOf(r);
            }
        }
        throw new IllegalArgumentException("No command " + cmd + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, String v) {
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(v);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(v);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(v);
        } else if (type == boolean.class || type == Boolean.class) {
            if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("Not a boolean: " + v);
            }
            return Boolean.valueOf(v);
        } else if (type == Duration.class) {
            return Duration.parse(v);
        }
        return v;
    }

    private void inject(Object c) throws IllegalAccessException {
        for (Field f : fields(c.getClass())) {
            LookupField lf = f.getAnnotation(LookupField.class);
            if (lf == null) {
                continue;
            }
            f.setAccessible(true);
            if (lf.strategy() == LookupField.Strategy.TOP) {
                f.set(c, f.getType().isInstance(this) ? this : null);
            } else if (f.getType() == Map.class || f.getType() == List.class) {
                Type[] args = ((ParameterizedType) f.getGenericType()).getActualTypeArguments();
                Class<?> of = (Class<?>) args[args.length - 1];
                Map<String, Object> found = new LinkedHashMap<>();
                components.forEach((n, o) -> {
                    if (of.isInstance(o)) {
                        found.put(n, o);
                    }
                });
                f.set(c, f.getType() == Map.class ? found : new ArrayList<>(found.values()));
            } else {
                for (Object o : components.values()) {
                    if (o != c && f.getType().isInstance(o)) {
                        f.set(c, o);
                        break;
                    }
                }
            }
        }
    }

    private static List<Field> fields(Class<?> k) {
        List<Field> all = new ArrayList<>();
        for (; k != null; k = k.getSuperclass()) {
            all.addAll(Arrays.asList(k.getDeclaredFields()));
        }
        return all;
    }

    private static Field field(Class<?> k, String name) throws NoSuchFieldException {
        for (Field f : fields(k)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String parameterName(Field f) {
        String n = f.getAnnotation(ConfigurationParameter.class).name();
        return n.isEmpty() ? f.getName() : n;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
