// Stand-in for the MDX engine (not rebuilt here): the hierarchy (dimension) a member belongs to.
package kd.epm.eb.algo.olap;

public interface Hierarchy {
    /** The empty member that a function gives back when it finds no member, so no cell is read. */
    Member getNotCalcNullMember();
}
