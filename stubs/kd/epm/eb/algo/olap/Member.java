// Stand-in for the MDX engine (not rebuilt here): a member of a cube dimension as the engine hands it out.
package kd.epm.eb.algo.olap;

public interface Member {
    String getName();

    Hierarchy getHierarchy();

    /** A member property, such as a metric's "datatype". */
    Object getPropertyValue(String name);
}
