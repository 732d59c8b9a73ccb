/*
 * Empty Serializable base that several beans here extend to become serializable.
 */
package com.melderio.eventship.javabean;

import java.io.Serializable;

public class TableEntity implements Serializable {

}
