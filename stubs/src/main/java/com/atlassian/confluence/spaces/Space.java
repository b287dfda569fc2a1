/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.spaces;

import com.atlassian.core.bean.EntityObject;

public class Space extends EntityObject {
    private final String key;
    private final String name;

    public Space(long id, String key, String name) {
        setId(id);
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
