// Stand-in for the MDX engine (not rebuilt here): the engine's checked error.
package kd.epm.eb.algo.olap;

public class OlapException extends Exception {
    private static final long serialVersionUID = 1L;

    public OlapException(String message) {
        super(message);
    }
}
