package kd.epm.eb.olap.service.view.valid;

import java.util.Map;

import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;

/**
 * Checks of members to be saved into a dimension (or one of its views).
 */
public interface MemberValidator {

    /** Checks one member on its own, as it is read; throws KDBizException with the reason. */
    void validNumber(IMemberVO saveMember);

    /**
     * Checks the members together (keyed by number) against each other and what is stored, and binds
     * each to the stored member it updates and to its place in the tree; the findings are per row.
     */
    ValidResult<String> batchValid(Map<String, IMemberVO> members);

    /** The stored members of the dimension by number, as the checks read them (to compare updates with). */
    Map<String, IMemberVO> getDbDimMemberMap();
}
