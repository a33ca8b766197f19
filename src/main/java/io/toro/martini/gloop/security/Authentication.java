/*
 * Wraps a non-null Principal as Apache HTTP Credentials that carry an identity but no password.
 */
package io.toro.martini.gloop.security;

import com.google.common.base.Preconditions;

import java.security.Principal;

import org.apache.http.auth.Credentials;

public final class Authentication implements Credentials {

	private final Principal actual;

	public Authentication(Principal actual) {
		this.actual = Preconditions.checkNotNull(actual, "null principal");
	}

	@Override
	public Principal getUserPrincipal() {
		return actual;
	}

	@Override
	public String getPassword() {
		// Always null, so these credentials hold the identity alone.
		return null;
	}
}
