/*
 * Declares a class whose body is empty.
 */
package com.brimelix.wanameet;

public class WmSettings {

}
