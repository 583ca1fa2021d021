/*
 * Empty abstract base implementing Service, adding no members of its own.
 */
package com.cyveno.forom.webservice;

public abstract class BaseService implements Service{
}
