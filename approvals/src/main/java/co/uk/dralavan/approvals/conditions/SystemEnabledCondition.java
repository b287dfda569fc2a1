/*
 * Web condition that decides visibility from the system settings when they are globally
 * controlled, and otherwise from the current space's enabled flag.
 */
package co.uk.dralavan.approvals.conditions;

import co.uk.dralavan.approvals.cache.ConditionCache;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import jakarta.inject.Inject;

import java.util.Map;

public class SystemEnabledCondition implements Condition {

    private final ConditionCache conditionCache;

    @Inject
    public SystemEnabledCondition(ConditionCache conditionCache) {
        this.conditionCache = conditionCache;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // Under global control the space is never looked at, so the item can show even where the
        // context holds no space.
        if(conditionCache.isGloballyControlled()){
            return conditionCache.isEnabled();
        }

        final Object obj = context.get("space");
        if(obj == null){
            return false;
        }

        final Space space = (Space)obj;

        return conditionCache.isEnabled(space.getKey());
    }
}
