// Stand-in for the MDX engine (not rebuilt here): a parsed MDX expression.
package kd.epm.eb.algo.olap.mdx;

public interface Exp {
}
