/*
 * Carries only an email string, with no accessors.
 */
package com.sollaren.customappbuilder.models;

public class ResetPasswordResult extends BaseModel
{
	@SuppressWarnings("unused")
	private String email;
}
