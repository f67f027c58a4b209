// Stand-in for the Alvitra platform's PseudoSLResponse: the answer of an operation that goes on in the background.
package com.alvitra.sdo.operation;

public class PseudoSLResponse extends SLResponse {
}
