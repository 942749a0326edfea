/*
 * An ApiException subtype with no members of its own, told apart only by its type.
 */
package com.sydeto.tools.osgi;

import com.sydeto.service.core.exception.ApiException;

public class ObrLockException extends ApiException {

}
