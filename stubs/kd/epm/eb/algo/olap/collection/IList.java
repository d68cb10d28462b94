// Stand-in for the MDX engine (not rebuilt here): the engine's list of members or tuples.
package kd.epm.eb.algo.olap.collection;

import java.util.List;

public interface IList extends List<Object> {
}
