package com.facebook;

/** Stand-in for the Facebook SDK's FacebookCallback: how a login, share or invite ended. */
public interface FacebookCallback<T> {
	void onSuccess(T result);

	void onCancel();

	void onError(FacebookException error);
}
