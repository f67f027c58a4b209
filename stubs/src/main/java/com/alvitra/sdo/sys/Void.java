// Stand-in for the Alvitra platform's Void: the SDO value of no result.
package com.alvitra.sdo.sys;

public final class Void {
}
