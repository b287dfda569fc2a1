/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Map;

public class ConversionContext {
    private final ContentEntityObject entity;
    private final String outputType;
    private final Map<String, Object> properties;

    public ConversionContext(ContentEntityObject entity, String outputType, Map<String, Object> properties) {
        this.entity = entity;
        this.outputType = outputType;
        this.properties = properties;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    public String getOutputType() {
        return outputType;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
