/*
 * Common success and error state for responses. success starts false, and errors collect in a list
 * that hasErrors and getErrors read.
 */
package com.paypal.merchant.sdk.internal.base;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.network.ResponseStatus;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseResponse implements ResponseStatus {
	protected boolean success = false;
	/**
	 * Starts empty, and addError appends to it in call order.
	 */
	private List<ErrorResponseException> errors = new ArrayList<ErrorResponseException>();

	@Override
	public boolean isSuccess() {
		return success;
	}

	@Override
	public void addError(ErrorResponseException e) {
		this.errors.add(e);
	}

	@Override
	public boolean hasErrors() {
		return this.errors.size() > 0;
	}

	@Override
	public List<ErrorResponseException> getErrors() {
		// Returns the internal list itself, so a caller that changes it also changes this
		// response's errors.
		return this.errors;
	}
}
