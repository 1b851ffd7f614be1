package com.torrotix.air.plugin.command.version.common;

import java.util.Collections;

// provides spaces for indenting based off the hierarchical level in the XML file
public class XmlIndentHandler {
    private static final String ONE_INDENT = "    "; // 4 spaces
    private int indentCounter = 0; // indentation level

    // increase counter and return indentation
    public String getStartingTagIndent() {
        indentCounter++;
        return getIndent();
    }

    // return indentation and decrease counter
    public String getEndingTagIndent() {
        // Read before decrementing so a closing tag lines up with its matching opening tag.
        String indent = getIndent();
        indentCounter--;
        return indent;
    }

    // increase counter, return indentation, and return counter to original value
    public String getSelfClosingTagIndent() {
        indentCounter++;
        String indent = getIndent();
        indentCounter--;

        return indent;
    }

    // return the indentation
    private String getIndent() {
        // Level 2 gives 8 spaces; unbalanced end calls can push the level negative, making nCopies
        // throw IllegalArgumentException.
        return String.join("", Collections.nCopies(indentCounter, ONE_INDENT));
    }

}
