/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

import java.util.List;
import java.util.concurrent.Future;

public interface LocalNotificationService {
    Future<Notification> createOrUpdate(String username, Notification notification);

    void delete(String username, long id);

    List<Notification> findAll(String username);
}
