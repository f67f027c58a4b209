// Stand-in for the Alvitra platform's SLStatement: a statement an operation runs.
package com.alvitra.sdo.operation;

public interface SLStatement {

    String getName();
}
