// Stand-in for the Alvitra platform's OperationTag: tags grouping operations.
package com.alvitra.slex.lang;

public enum OperationTag {
    session, edl
}
