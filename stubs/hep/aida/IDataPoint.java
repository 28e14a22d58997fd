// Stand-in for the AIDA IDataPoint interface: one point of a data point set.
package hep.aida;

public interface IDataPoint {

    IMeasurement coordinate(int coord);
}
