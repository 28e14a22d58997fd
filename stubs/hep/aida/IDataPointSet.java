// Stand-in for the AIDA IDataPointSet interface: a list of points with a fixed number of coordinates.
package hep.aida;

public interface IDataPointSet {

    /** Appends a point with every coordinate at 0. */
    void addPoint();

    IDataPoint point(int index);

    int size();

    String title();

    int dimension();
}
