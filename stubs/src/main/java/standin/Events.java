/*
 * Stand-in for the Confluence host, written from the plugin's calls: an event publisher that calls, in the publishing thread, every
 * registered @EventListener method whose parameter type fits the event.
 */
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Events implements EventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(Events.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        // As in the host, one failing listener does not stop the others.
                        logger.error("Listener {} failed on {}", method, event.getClass().getSimpleName(), e.getCause() == null ? e : e.getCause());
                    }
                }
            }
        }
    }

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
