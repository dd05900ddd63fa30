/*
 * Replaces bracketed macros such as [NAME] in a string with values looked up in a MacroKeyValue.
 * It works in one left-to-right pass, and any macro that is unresolved or never closed stays as
 * literal text.
 */
package jp.lorlevik.fluctsdk.internal.vast;

import jp.lorlevik.fluctsdk.shared.vast.MacroKeyValue;

public class MacroExpander {
    /**
     * string must be non-null, and mkv is consulted only when a ']' closes a macro. Example: if ID
     * maps to 42, "a=[ID]&b=[X" gives "a=42&b=[X", because X is never closed.
     */
    public static String expandMacros(String string, MacroKeyValue mkv) {
        boolean insideMacro = false;

        StringBuilder insideMacroString = new StringBuilder();
        StringBuilder out = new StringBuilder();

        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);

            if (c == '[') {
                // A second '[' abandons the macro collected so far: its bracket and text are
                // written out literally and collection restarts, so "[[ID]" becomes "[" followed
                // by the expansion of ID.
                if (insideMacro) {
                    out.append('[');
                    out.append(insideMacroString);
                    insideMacroString = new StringBuilder();
                } else {
                    insideMacro = true;
                }
            } else if (c == ']') {

                if (!insideMacro) {

                    out.append(c);

                } else {
                    insideMacro = false;

                    String replacement = mkv.getUrlEncodedVal(insideMacroString.toString());

                    // A null lookup result writes the original bracketed text back unchanged.
                    if (replacement != null) {

                        out.append(replacement);
                        insideMacroString = new StringBuilder();

                    } else {

                        out.append('[');
                        out.append(insideMacroString);
                        out.append(']');
                        insideMacroString = new StringBuilder();
                    }
                }
            } else {

                if (insideMacro) {

                    insideMacroString.append(c);

                } else {

                    out.append(c);
                }
            }
        }

        // Text after a final unclosed '[' is emitted together with that bracket.
        if (insideMacro) {
            out.append('[');
            out.append(insideMacroString);
        }

        return out.toString();
    }
}
