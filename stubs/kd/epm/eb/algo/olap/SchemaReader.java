// Stand-in for the MDX engine (not rebuilt here): reads the cube's members.
package kd.epm.eb.algo.olap;

public interface SchemaReader {
    /** The member of the dimension (by short number) with this name, or null. */
    Member getMemberByName(String dimension, String name);
}
