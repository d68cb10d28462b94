package kd.epm.eb.olap.service.view.context;

/**
 * Where a member operation comes from.
 */
public enum MemberOperationSourceEnum {
    /** An import of spreadsheet rows. */
    EXCEL
}
