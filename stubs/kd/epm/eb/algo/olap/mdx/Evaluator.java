// Stand-in for the MDX engine (not rebuilt here): the evaluation context that calcs are given.
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.SchemaReader;

public interface Evaluator {
    SchemaReader getSchemaReader();
}
