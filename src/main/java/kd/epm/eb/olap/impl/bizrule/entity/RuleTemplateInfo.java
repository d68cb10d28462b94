package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Map;
import java.util.Set;

/** The report template a rule chain runs for, and the part of it being worked on. */
public class RuleTemplateInfo {
    private Long modelId;
    private Long templateId;
    /** Check that the rules run are bound to the template (off for export). */
    private boolean checkBindRuleToTemplate = true;
    private Long currentEntityId;
    /** Dimension number to the members of the template's request. */
    private Map<String, Set<String>> templateScope;

    /**
     * The bind check starts on. The template scope and the current entity stay null until their
     * setters run.
     */
    public RuleTemplateInfo(Long modelId, Long templateId) {
        this.modelId = modelId;
        this.templateId = templateId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public boolean isCheckBindRuleToTemplate() {
        return checkBindRuleToTemplate;
    }

    public void setCheckBindRuleToTemplate(boolean checkBindRuleToTemplate) {
        this.checkBindRuleToTemplate = checkBindRuleToTemplate;
    }

    public void setCurrentEntityId(Long currentEntityId) {
        this.currentEntityId = currentEntityId;
    }

    /**
     * Keeps the map passed, not a copy. Later changes to it show here.
     */
    public void setTemplateScope(Map<String, Set<String>> templateScope) {
        this.templateScope = templateScope;
    }
}
