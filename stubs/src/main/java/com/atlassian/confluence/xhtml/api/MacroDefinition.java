/*
 * Stand-in for the Confluence host, written from the plugin's calls: only the members that the
 * plugin and the stand-in runner use.
 */
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;

import java.util.Optional;

public class MacroDefinition {
    private final String name;
    private final MacroId macroId;

    public MacroDefinition(String name, MacroId macroId) {
        this.name = name;
        this.macroId = macroId;
    }

    public String getName() {
        return name;
    }

    public Optional<MacroId> getMacroIdentifier() {
        return Optional.ofNullable(macroId);
    }
}
