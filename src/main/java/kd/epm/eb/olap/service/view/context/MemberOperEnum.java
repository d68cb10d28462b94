package kd.epm.eb.olap.service.view.context;

/**
 * The kind of member operation a context serves.
 */
public enum MemberOperEnum {
    /**
     * The only value: a context serves adding members.
     */
    ADD
}
