/*
 * Web condition that shows its item only when approvals are enabled for the space found under
 * "space" in the render context, leaving the decision to ConditionCache.
 */
package co.uk.dralavan.approvals.conditions;

import co.uk.dralavan.approvals.cache.ConditionCache;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import jakarta.inject.Inject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceEnabledCondition implements Condition {
    private final ConditionCache conditionCache;
    private static final Logger logger = LoggerFactory.getLogger(SpaceEnabledCondition.class);

    @Inject
    public SpaceEnabledCondition(ConditionCache conditionCache) {
        this.conditionCache = conditionCache;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {

    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // A null context map throws at context.get and is caught below, which hides the item; a
        // context without a space hides it as well.
        try{
            final Object obj = context.get("space");
            if (obj == null) {
                return false;
            }

            final Space space = (Space) obj;

            return conditionCache.isEnabled(space.getKey());
        }
        catch (NullPointerException e) {
            logger.error("The Context object that was provided is null");
            return false;
        }
    }
}
