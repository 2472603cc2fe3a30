/*
 * Lists four named kinds of handshake failure, each a plain constant.
 */
package com.fenrato.testing.executionagent.service.common;

public enum HandshakeError {
	ProtocolMismatch,
	UnknownError,
	SharedKeyInvalid,
	MaxClientsReached,
}
