/*
 * Holds the test stand's set points for each operating state in parallel arrays indexed by the
 * state's ordinal, plus scalar settings for filters and device kinds. The static part derives
 * MAXSTATES and COMPONENT_NAMES from the operating_states enum, and other classes size their own
 * per-state arrays from them. An instance starts with every set point at 0.0 and every reference
 * null until update or a setter stores a value.
 */
package org.galvirio.ccs.subsystem.teststand.data;

/**
 * The test-stand configuration: the acquisition set points of each operating state, the filters
 * and the kinds of bias, photodiode, light source and monochromator in use.
 */
public class TSConfig {

    /**
     * The acquisition states; each has a TSConfigurable component of the same name.
     */
    public enum operating_states {
        /**
         * The ordinals 0, 1 and 2 are the istate and cfgstate indexes used here and elsewhere.
         * Adding or reordering a state changes MAXSTATES, every per-state array size and which
         * index each state's values sit at.
         */
        IDLE, DARK, FLAT
    }

    /**
     * This is 3 for the states above, so valid state indexes are 0 to 2.
     */
    public static int MAXSTATES = operating_states.values().length;

    public static String[] COMPONENT_NAMES = new String[MAXSTATES];

    static {
        // Static initializers run in textual order, so MAXSTATES is already set when
        // COMPONENT_NAMES is sized. This loop then fills it as {"IDLE", "DARK", "FLAT"}.
        for (operating_states st : operating_states.values()) {
            COMPONENT_NAMES[st.ordinal()] = st.name();
        }
    }

    /**
     * These six arrays are parallel: update writes the same index in all of them, and each getter
     * reads one.
     */
    private final double[] bias = new double[MAXSTATES];
    private final double[] cryo = new double[MAXSTATES];
    private final double[] cryotol = new double[MAXSTATES];
    private final double[] vac = new double[MAXSTATES];
    private final double[] lambda = new double[MAXSTATES];
    private final double[] minlmppwr = new double[MAXSTATES];
    /**
     * These stay null until set. The getters return the stored array itself, so a caller that
     * changes it changes this configuration.
     */
    private double[] filter_edges;
    private String[] filter_names;
    private String biastype;
    private String pdtype;
    private String srctype;
    private String monotype;
    /**
     * Both are 0 until their setters are called.
     */
    private int PDcnt;
    private double PDnplc;

    public TSConfig() {
    }

    /**
     * Sets the acquisition set points of one operating state.
     */
    public void update(int istate, double bias, double cryo, double cryotol, double vac, double lambda, double minlmppwr) {
        // An istate outside 0 to 2 throws ArrayIndexOutOfBoundsException here, before any array
        // has changed.
        this.bias[istate] = bias;
        this.cryo[istate] = cryo;
        this.cryotol[istate] = cryotol;
        this.vac[istate] = vac;
        this.lambda[istate] = lambda;
        this.minlmppwr[istate] = minlmppwr;
    }

    /**
     * A state never passed to update gives 0.0 from this getter and the other per-state getters.
     */
    public double getBias(int istate) {
        return bias[istate];
    }

    public double getCryo(int istate) {
        return cryo[istate];
    }

    public double getCryotol(int istate) {
        return cryotol[istate];
    }

    public double getVac(int istate) {
        return vac[istate];
    }

    public double getLambda(int istate) {
        return lambda[istate];
    }

    public double getMinlmppwr(int istate) {
        return minlmppwr[istate];
    }

    public double[] getFilter_edges() {
        return filter_edges;
    }

    public void setFilter_edges(double[] filter_edges) {
        this.filter_edges = filter_edges;
    }

    public String[] getFilter_names() {
        return filter_names;
    }

    public void setFilter_names(String[] filter_names) {
        this.filter_names = filter_names;
    }

    public String getBiastype() {
        return biastype;
    }

    public void setBiastype(String biastype) {
        this.biastype = biastype;
    }

    public String getPdtype() {
        return pdtype;
    }

    public void setPdtype(String pdtype) {
        this.pdtype = pdtype;
    }

    public String getSrctype() {
        return srctype;
    }

    public void setSrctype(String srctype) {
        this.srctype = srctype;
    }

    public String getMonotype() {
        return monotype;
    }

    public void setMonotype(String monotype) {
        this.monotype = monotype;
    }

    public int getPDcnt() {
        return PDcnt;
    }

    public void setPDcnt(int PDcnt) {
        this.PDcnt = PDcnt;
    }

    public double getPDnplc() {
        return PDnplc;
    }

    public void setPDnplc(double PDnplc) {
        this.PDnplc = PDnplc;
    }
}
