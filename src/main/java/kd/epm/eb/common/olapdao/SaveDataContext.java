package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * What the saves on the current thread are part of, recorded with the data audit of each save.
 */
public class SaveDataContext {

    /**
     * Fixed at construction, so every save recorded under this context carries the same audit
     * event.
     */
    private final OlapDataAuditEventEnum auditEvent;

    public SaveDataContext(OlapDataAuditEventEnum auditEvent) {
        this.auditEvent = auditEvent;
    }

    public OlapDataAuditEventEnum getAuditEvent() {
        return auditEvent;
    }
}
