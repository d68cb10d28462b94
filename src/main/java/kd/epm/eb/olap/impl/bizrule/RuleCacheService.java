package kd.epm.eb.olap.impl.bizrule;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * The enabled rules of each business model, loaded through RuleService on first use and kept until
 * cleared (RuleService.deleteRuleFromCacheByModel clears a model's business models after rules change).
 */
public class RuleCacheService {

    private static final RuleCacheService INSTANCE = new RuleCacheService();

    private final Map<Long, BizModelRules> cache = new ConcurrentHashMap<>(16);

    private RuleCacheService() {
    }

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }

    /** The enabled rules of the business model, read once and then kept. */
    public BizModelRules listRuleFromLocalCache(Long bizModelId) {
        // A null id gets an empty holder that is not cached, so null is never stored as a key.
        if (bizModelId == null) {
            return new BizModelRules(Collections.emptyList());
        }
        BizModelRules rules = cache.get(bizModelId);
        if (rules == null) {
            // Two threads may both load on a miss. putIfAbsent keeps the first one stored and the
            // other thread returns that one, so all callers share one instance.
            rules = new BizModelRules(RuleService.getInstance().listRule(bizModelId, true, null));
            BizModelRules other = cache.putIfAbsent(bizModelId, rules);
            if (other != null) {
                rules = other;
            }
        }
        return rules;
    }

    /**
     * The next listRuleFromLocalCache call for this id reads the rules again.
     */
    public void clearCache(Long bizModelId) {
        if (bizModelId != null) {
            cache.remove(bizModelId);
        }
    }

    /** The rules kept for one business model. */
    public static class BizModelRules {
        private final List<RuleDto> ruleDtoList;

        BizModelRules(List<RuleDto> ruleDtoList) {
            // An unmodifiable view, not a copy: callers cannot change the list through it, but
            // changes to the list passed in still show.
            this.ruleDtoList = Collections.unmodifiableList(ruleDtoList);
        }

        public List<RuleDto> getRuleDtoList() {
            return ruleDtoList;
        }
    }
}
