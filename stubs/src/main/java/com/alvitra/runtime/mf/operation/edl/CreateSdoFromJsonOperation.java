// Stand-in for the Alvitra platform's CreateSdoFromJsonOperation: the modifiers of the create sdo operations
// and their descriptions.
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.slex.lang.DSLSyntax;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

public class CreateSdoFromJsonOperation {

    public static void appendSaveBuildModifier(DSLSyntax syntax) {
        syntax.addModifier(new Modifier("save @").addParameter(new ExpressionParameter("EdlFile", '\'', '\'')));
        syntax.addModifier(new Modifier("build"));
    }

    public static void appendSimpleTypeAsStringModifier(DSLSyntax syntax) {
        syntax.addModifier(new Modifier("simple types as string"));
    }

    public static void appendWithDefaultsModifier(DSLSyntax syntax) {
        syntax.addModifier(new Modifier("with defaults"));
    }

    public static void appendTypesModifier(DSLSyntax syntax) {
        syntax.addModifier(new Modifier("types").addParameter(new ExpressionParameter("Types", '(', ')')));
    }

    public static void appendAliasesModifier(DSLSyntax syntax) {
        syntax.addModifier(new Modifier("aliases").addParameter(new ExpressionParameter("Aliases", '(', ')')));
    }

    public static String getSaveBuildModifierDescription() {
        return "   save @ '<file>'               - Saves the generated EDL to the file.\n" +
                "   build                         - Builds SDO classes from the EDL (the platform's: not available here).\n";
    }

    public static String getSimpleTypeAsStringModifierDescription() {
        return "   simple types as string        - Types simple values as string.\n";
    }

    public static String getWithDefaultsModifierDescription() {
        return "   with defaults                 - Keeps the values found as defaults.\n";
    }

    public static String getTypesModifierDescription() {
        return "   types('<path>' <type>, ...)   - Types the fields at the paths ('//' the root, '//a/b' deeper).\n";
    }

    public static String getAliasesModifierDescription() {
        return "   aliases('<path>' <alias>, ...) - Gives the fields at the paths other names.\n";
    }
}
