/*
 * Stand-in for the Confluence host, written from the plugin's calls: in-app notifications kept in memory per user, each with its id.
 */
package standin;

import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.LocalNotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public class Notifications implements LocalNotificationService {

    private final AtomicLong ids = new AtomicLong();
    private final Map<String, Map<Long, Notification>> byUser = new ConcurrentHashMap<>();

    public Future<Notification> createOrUpdate(String username, Notification notification) {
        if (notification.getId() == 0) {
            notification.setId(ids.incrementAndGet());
        }
        byUser.computeIfAbsent(username, ignored -> new ConcurrentHashMap<>()).put(notification.getId(), notification);
        return CompletableFuture.completedFuture(notification);
    }

    public void delete(String username, long id) {
        byUser.getOrDefault(username, Map.of()).remove(id);
    }

    public List<Notification> findAll(String username) {
        return new ArrayList<>(byUser.getOrDefault(username, Map.of()).values());
    }
}
