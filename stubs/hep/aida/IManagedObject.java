// Stand-in for the AIDA IManagedObject interface: an object known by name.
package hep.aida;

public interface IManagedObject {

    String name();
}
