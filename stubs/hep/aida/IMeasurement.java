// Stand-in for the AIDA IMeasurement interface: a value with plus and minus errors.
package hep.aida;

public interface IMeasurement {

    void setValue(double value);

    void setErrorPlus(double errorPlus);

    void setErrorMinus(double errorMinus);

    double value();

    double errorPlus();

    double errorMinus();
}
