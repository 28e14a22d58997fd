// Stand-in for the AIDA reference DataPointSetFactory: makes in-memory data point sets.
package hep.aida.ref;

import java.util.ArrayList;
import java.util.List;

import hep.aida.IDataPoint;
import hep.aida.IDataPointSet;
import hep.aida.IDataPointSetFactory;
import hep.aida.IManagedObject;
import hep.aida.IMeasurement;

public class DataPointSetFactory implements IDataPointSetFactory {

    public DataPointSetFactory() {
    }

    @Override
    public IDataPointSet create(String name, String title, int dimension) {
        if (dimension < 1) throw new IllegalArgumentException("Invalid dimension " + dimension);
        return new DataPointSet(name, title, dimension);
    }

    /** A data point set that is also a managed object. */
    private static class DataPointSet implements IDataPointSet, IManagedObject {

        private final String name;
        private final String title;
        private final int dimension;
        private final List<IDataPoint> points = new ArrayList<>();

        DataPointSet(String name, String title, int dimension) {
            this.name = name;
            this.title = title;
            this.dimension = dimension;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String title() {
            return title;
        }

        @Override
        public int dimension() {
            return dimension;
        }

        @Override
        public int size() {
            return points.size();
        }

        @Override
        public void addPoint() {
            points.add(new DataPoint(dimension));
        }

        @Override
        public IDataPoint point(int index) {
            return points.get(index);
        }
    }

    private static class DataPoint implements IDataPoint {

        private final IMeasurement[] coords;

        DataPoint(int dimension) {
            coords = new IMeasurement[dimension];
            for (int i = 0; i < dimension; i++) {
                coords[i] = new Measurement();
            }
        }

        @Override
        public IMeasurement coordinate(int coord) {
            return coords[coord];
        }
    }

    private static class Measurement implements IMeasurement {

        private double value;
        private double errorPlus;
        private double errorMinus;

        @Override
        public void setValue(double value) {
            this.value = value;
        }

        @Override
        public void setErrorPlus(double errorPlus) {
            this.errorPlus = errorPlus;
        }

        @Override
        public void setErrorMinus(double errorMinus) {
            this.errorMinus = errorMinus;
        }

        @Override
        public double value() {
            return value;
        }

        @Override
        public double errorPlus() {
            return errorPlus;
        }

        @Override
        public double errorMinus() {
            return errorMinus;
        }
    }
}
