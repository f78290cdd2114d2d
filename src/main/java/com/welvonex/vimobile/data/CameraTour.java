/*
 * Declares an empty camera tour type with no state or behavior.
 */
package com.welvonex.vimobile.data;

public class CameraTour {

}
