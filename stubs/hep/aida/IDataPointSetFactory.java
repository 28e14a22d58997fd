// Stand-in for the AIDA IDataPointSetFactory interface: creates data point sets.
package hep.aida;

public interface IDataPointSetFactory {

    IDataPointSet create(String name, String title, int dimension);
}
