/*
 * Empty interface with no methods or constants.
 */
package com.cyveno.forom.webservice;

public interface Service {
}
