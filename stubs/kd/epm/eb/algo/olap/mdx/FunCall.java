// Stand-in for the MDX engine (not rebuilt here): a function call in a parsed MDX expression.
package kd.epm.eb.algo.olap.mdx;

public interface FunCall extends Exp {
    Exp getArg(int index);
}
