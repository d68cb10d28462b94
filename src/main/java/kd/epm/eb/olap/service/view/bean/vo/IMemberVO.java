package kd.epm.eb.olap.service.view.bean.vo;

/**
 * A member as the validators see it, whether a row being imported or a member already stored.
 */
public interface IMemberVO {

    String getNumber();

    String getShowNumber();

    /**
     * Null for a root; a stored member in the view gives its view parent.
     */
    String getParentNumber();

    /** The name in the current language. */
    String getLocaleName();
}
