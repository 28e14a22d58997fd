/*
 * Holds one set of acquisition setpoints (bias voltage, cryostat temperature and its tolerance,
 * vacuum pressure, wavelength and minimum lamp power) as configuration parameters in the TSConfig
 * category. The constructor sets them all at once, and each changer method, tied to one parameter
 * name, replaces that value when the parameter changes. Range limits are enforced only by assert
 * statements, which run only when the JVM has assertions enabled.
 */
package org.galvirio.ccs.subsystem.teststand;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;

public class TSConfigurable {
    private final Map<String,Integer> currentParms = new HashMap<>();
    private int min;
    private int max;
    private double cryotol;

    @ConfigurationParameter (name = "bias", category = "TSConfig")
    private double biasVAcq;
    
    @ConfigurationParameter (name = "cryo", category = "TSConfig")
    private double cryoTAcq;
    
    @ConfigurationParameter (name = "vac", category = "TSConfig")
    private double vacPAcq;   
    
    @ConfigurationParameter (name = "lambda", category = "TSConfig")
    private double lambdaAcq;
    
    @ConfigurationParameter (name = "minlmppwr", category = "TSConfig")
    private double minLmpPwr;
    
    @ConfigurationParameter (name = "cryotol", category = "TSConfig")
    private double cryoTAcqTol;
    
    /**
     * Bias must lie strictly between -70 and 0 and cryo below 30, so a bias of -70 fails while
     * -69.9 passes.
     */
    final double MIN_BIAS = -70.;
    final double MAX_BIAS = 0.;
    final double MAX_CRYO = 30.;
        
    
    
    /**
     * Arguments come in a different order from the fields: lambda, minlmppwr, cryotol, bias, vac,
     * cryo.
     */
    public TSConfigurable (String name, double lambda, double minlmppwr, double cryotol, double bias, double vac, double cryo) {  
        assert bias > MIN_BIAS;
        assert bias < MAX_BIAS;
        assert cryo < MAX_CRYO;
               
        
        this.biasVAcq = bias;
        this.cryoTAcq = cryo;
        this.vacPAcq = vac;
        this.lambdaAcq = lambda;
        this.minLmpPwr = minlmppwr;
        this.cryoTAcqTol = cryotol;
        
    }
    
    @ConfigurationParameterChanger (propertyName = "bias")
    public void setBiasVAcq(Object Vacq) {
        // Casting an Object to double unboxes a Double; any other boxed type, such as an Integer,
        // throws ClassCastException, as in every changer here.
        double bias = (double) Vacq;
        assert (bias > MIN_BIAS);
        assert bias < MAX_BIAS;
        System.out.println("configuring bias setpoint to "+bias);
        this.biasVAcq = bias;
    }
    @ConfigurationParameterChanger (propertyName = "cryo")
    public void setCryoTAcq(Object temp) {
        double cryo = (double) temp;
        assert (cryo < MAX_CRYO);
        System.out.println("configuring cryo temperature setpoint to "+cryo);
        this.cryoTAcq= cryo;
    }
    @ConfigurationParameterChanger (propertyName = "cryotol")
    public void setCryoTAcqTol(Object tempTol){
        this.cryoTAcqTol = (double) tempTol;
    }
    @ConfigurationParameterChanger (propertyName = "vac")
    public void setVacPAcq(Object torr) {
        this.vacPAcq=(double) torr;
    }
    @ConfigurationParameterChanger (propertyName = "minlmppwr")
    public void setLmpPwr(Object LmpPwr) {
        this.minLmpPwr= (double) LmpPwr;
    }
    @ConfigurationParameterChanger
    public void setCurrentParms(Object currentParms){
        Map<String, Integer> map = (Map<String, Integer>) currentParms;
        // Entries are merged into the existing map, so repeated keys are overwritten and earlier
        // keys stay; the cast is unchecked, so wrong value types surface only when read.
        this.currentParms.putAll(map);
    }
}
