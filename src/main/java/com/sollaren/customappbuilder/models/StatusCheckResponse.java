/*
 * Holds a status string and the error information that comes with it: a message, a code, details,
 * and lists of error items and validation errors. getErrorDetails flattens whichever of these are
 * present into one multi-line text.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

public class StatusCheckResponse extends BaseModel
{
	private String Status;
	private String Error;
	private int ErrorCode;
	private String ErrorDetails;
	private List<ErrorItem> Errors;
	private List<ValidationError> ValidationErrors;

	public String getErrorDetails()
	{
		// Each part is added only when present, as one label:value pair per line, so with nothing
		// set the result is an empty string.
		StringBuilder sb = new StringBuilder();

		if (Error != null)
		{
			sb.append("Error:");
			sb.append(Error);
			sb.append("\n");
		}

		if (ErrorDetails != null)
		{
			sb.append("Error Details:");
			sb.append(ErrorDetails);
			sb.append("\n");
		}

		// A zero or negative code is treated as no code and left out.
		if (ErrorCode > 0)
		{
			sb.append("Error Code:");
			sb.append(ErrorCode);
			sb.append("\n");
		}

		// An empty list still writes the "Validation Errors:" header, with no entries under it.
		if (ValidationErrors != null)
		{
			sb.append("Validation Errors:");
			sb.append("\n");

			// Each entry writes four lines indented by one space, and a null value from a getter
			// appears as the text null.
			for (ValidationError e : ValidationErrors)
			{
				sb.append(" ");
				sb.append("Message:");
				sb.append(e.getMessage());
				sb.append("\n");

				sb.append(" ");
				sb.append("Rule ID:");
				sb.append(e.getRuleId());
				sb.append("\n");

				sb.append(" ");
				sb.append("Property Name:");
				sb.append(e.getPropertyName());
				sb.append("\n");

				sb.append(" ");
				sb.append("Path:");
				sb.append(e.getPath());
				sb.append("\n");
			}
		}

		if (Errors != null)
		{
			sb.append("Errors:");
			sb.append("\n");

			for (ErrorItem e : Errors)
			{
				sb.append(" ");
				sb.append("Error Code:");
				sb.append(e.getErrorCode());
				sb.append("\n");

				sb.append(" ");
				sb.append("Error Message:");
				sb.append(e.getErrorMessage());
				sb.append("\n");
			}
		}

		return sb.toString();
	}

	public List<ErrorItem> getErrors()
	{
		return Errors;
	}

	public String getStatus()
	{
		return Status;
	}

	public List<ValidationError> getValidationErrors()
	{
		return ValidationErrors;
	}

	public void setError(String error)
	{
		Error = error;
	}

	public void setErrorCode(int errorCode)
	{
		ErrorCode = errorCode;
	}

	public void setErrorDetails(String errorDetails)
	{
		ErrorDetails = errorDetails;
	}

	public void setErrors(List<ErrorItem> errors)
	{
		Errors = errors;
	}

	public void setStatus(String status)
	{
		Status = status;
	}

	public void setValidationErrors(List<ValidationError> validationErrors)
	{
		ValidationErrors = validationErrors;
	}
}
