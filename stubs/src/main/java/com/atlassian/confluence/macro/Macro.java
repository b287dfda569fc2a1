/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {
    enum BodyType {
        NONE
    }

    enum OutputType {
        BLOCK
    }

    String execute(Map<String, String> parameters, String body, ConversionContext conversionContext);

    BodyType getBodyType();

    OutputType getOutputType();
}
