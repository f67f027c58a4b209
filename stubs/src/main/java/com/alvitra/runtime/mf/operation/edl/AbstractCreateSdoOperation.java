// Stand-in for the Alvitra platform's AbstractCreateSdoOperation: the modifiers after a create sdo operation's body.
package com.alvitra.runtime.mf.operation.edl;

import com.alvitra.slex.lang.DSLSyntax;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public abstract class AbstractCreateSdoOperation {

    public static class CreateSdoAfterBodyParameters {

        public static void addAfterBodyModifiers(DSLSyntax syntax) {
            syntax.addModifier(new Modifier("namespace").addParameter(new IdentifierParameter("Namespace")));
            syntax.addModifier(new Modifier("replace archive").addParameter(new IdentifierParameter("Archive")));
            syntax.addModifier(new Modifier("replace package").addParameter(new IdentifierParameter("Package")));
        }

        public static String getAfterBodyModifiersDescription() {
            return "   namespace <name>              - Namespace of the SDO types.\n" +
                    "   replace archive <name>        - Archive the built classes replace.\n" +
                    "   replace package <name>        - Package the built classes replace.\n";
        }
    }
}
