/*
 * Keeps a shared TSConfig in step with the configuration published by one destination agent, named
 * by a system property that defaults to "ts2". The one-argument constructor must set the static
 * TSConfig before any update runs, and initCatcher must run before the presence callbacks, since
 * it creates the messaging helper they use. initCatcher subscribes to presence and status messages
 * and applies the configuration it is given. When the destination connects, its configuration is
 * fetched by command and applied; when it disconnects, the status listener is removed.
 */
package org.galvirio.ccs.subsystem.teststand;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.bus.messages.StatusConfigurationInfo;
import org.galvirio.ccs.bus.messages.StatusMessage;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.AgentMessagingLayer;
import org.galvirio.ccs.messaging.AgentPresenceListener;
import org.galvirio.ccs.messaging.BusMessageFilterFactory;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Message listener; updates TSConfig when the configuration of the
 * destination agent changes.
 */
public class TSConfigCatcher implements Serializable, AgentPresenceListener, StatusMessageListener {

    /**
     * Static, so every instance writes to the TSConfig given to the most recently constructed
     * instance; the no-argument constructor leaves it unchanged.
     */
    private static TSConfig tsc = null;
    private AgentMessagingLayer agentMessagingLayer = null;
    private static final Logger LOGGER = Logger.getLogger("org.galvirio.ccs.subsystem.teststand.main");
    /**
     * Static and reassigned from the system property in each callback, so this initial value only
     * holds until the first one runs.
     */
    private static String DEST = "ts";
    private ConcurrentMessagingUtils cmu;

    public TSConfigCatcher() {
    }

    public TSConfigCatcher(TSConfig tsc){ 
        TSConfigCatcher.tsc = tsc;
    }

    public void initCatcher(ConfigurationInfo configInfo) {
        agentMessagingLayer = Agent.getEnvironmentMessagingAccess();
        cmu = new ConcurrentMessagingUtils(agentMessagingLayer);
        DEST = System.getProperty("lsst.ccs.teststand.tsguidest", "ts2");
        agentMessagingLayer.getAgentPresenceManager().addAgentPresenceListener(this);
        // Accepts only StatusSubsystemData messages from DEST; onStatusMessage then ignores any
        // whose payload is not a ConfigurationInfo.
        Predicate<BusMessage<? extends Serializable, ?>> filter
                = BusMessageFilterFactory.messageOrigin(DEST)
                        .and(BusMessageFilterFactory.messageClass(StatusSubsystemData.class));
        agentMessagingLayer.addStatusMessageListener(this, filter);
        updateConfig(configInfo);
        
    }

    public void onStatusMessage(StatusMessage msg) {
        if (msg == null) return;
        if(msg.getObject() instanceof ConfigurationInfo) {
            updateConfig((ConfigurationInfo) msg.getObject());
        }  
    } 

    public void updateConfig(ConfigurationInfo configInfo) {
        configInfo.getLatestChanges();
        // Components with no current values are skipped; for the rest every key read below must be
        // present and numeric, because Double.valueOf throws NullPointerException on a missing key
        // and NumberFormatException on bad text, and nothing here catches either.
        for(String componentName : TSConfig.COMPONENT_NAMES){
            Map<String, String> configForComponent = configInfo.getCurrentValuesFor(componentName);
            if (!configForComponent.isEmpty()) {
                // The state slot written is the ordinal of the enum constant with the component's
                // name; an unknown name throws IllegalArgumentException.
                int istate = TSConfig.operating_states.valueOf(componentName).ordinal();       
                double biasVAcq = Double.valueOf(configForComponent.get("bias"));
                double cryoTAcq = Double.valueOf(configForComponent.get("cryo"));
                double cryoTAcqTol = Double.valueOf(configForComponent.get("cryotol"));
                double minLmpPwr = Double.valueOf(configForComponent.get("minlmppwr"));
                double vacPAcq = Double.valueOf(configForComponent.get("vac"));
                double lambdaAcq = Double.valueOf(configForComponent.get("lambda"));
                // update takes vacuum and wavelength before the minimum lamp power, an order
                // different from the reads above.
                tsc.update(istate, biasVAcq, cryoTAcq, cryoTAcqTol, vacPAcq, lambdaAcq, minLmpPwr);
             }
        }
        String componentName = "TSCFG";
        Map<String, String> configForComponent = configInfo.getCurrentValuesFor(componentName);
        if (!configForComponent.isEmpty()) {           
            // Six filters are read with one-based keys, so i = 0 reads "filteredge1" and "filter1"
            // into slot 0; a missing name is stored as null while a missing edge throws.
            double[] filter_edges = new double[6];
            String[] filter_names = new String[6];
            for (int i = 0; i < 6; i++) {
                filter_edges[i] = Double.valueOf(configForComponent.get( "filteredge"+ (i + 1)));
                filter_names[i] = configForComponent.get("filter" + (i + 1));
            }
            tsc.setFilter_edges(filter_edges);
            tsc.setFilter_names(filter_names);
            tsc.setBiastype( configForComponent.get("biastype"));
            tsc.setPdtype(configForComponent.get("pdtype"));
            tsc.setSrctype(configForComponent.get("srctype"));
            tsc.setMonotype(configForComponent.get("monotype"));
        }
    }

    public void connecting(AgentInfo agent) {
        System.out.println("Agent name = "+agent.getName());
        DEST = System.getProperty("lsst.ccs.teststand.tsguidest", "ts2");
        if (!agent.getName().equals(DEST)) {
            return;
        }
        LOGGER.info("connecting");
        // future.get() blocks this callback with no timeout until the destination replies; a reply
        // that is not a ConfigurationInfo fails the cast and lands in the catch, so no
        // subscription is added.
        Future<Object> future = cmu.sendAsynchronousCommand(new CommandRequest(DEST, "getConfigurationInfo"));
        try {
            ConfigurationInfo configInfo = (ConfigurationInfo) future.get();
            updateConfig(configInfo);
            //Subscribe to status messages 
            DEST = System.getProperty("lsst.ccs.teststand.tsguidest", "ts2");
            Predicate<BusMessage<? extends Serializable, ?>> filter
                    = BusMessageFilterFactory.messageOrigin(DEST)
                            .and(BusMessageFilterFactory.messageClass(StatusConfigurationInfo.class));
            agentMessagingLayer.addStatusMessageListener(this, filter) ;

        } catch (Exception ex) {
            LOGGER.warn("unable to retrieve configuration information", ex);
        }
    }

    public void disconnecting(AgentInfo agent) {
        System.out.println("Agent name = "+agent.getName());
        // As in connecting, only the destination agent's departure is acted on; any other agent
        // returns after its name is printed.
        DEST = System.getProperty("lsst.ccs.teststand.tsguidest", "ts2");
        if (!agent.getName().equals(DEST)) {
            return;
        }
        LOGGER.info("disconnecting");
        cmu.sendAsynchronousCommand(new CommandRequest(DEST, "getConfigurationInfo"));
        try {
            DEST = System.getProperty("lsst.ccs.teststand.tsguidest", "ts2");
            agentMessagingLayer.removeStatusMessageListener(this);
        } catch (Exception ex) {
            LOGGER.warn("failed to stop listening", ex);
        }
    }
     
}
