package com.brarotra.payments.checkout3v;

// The outcome of a billing operation: the service's response code (0 is OK) and a message
public class IabResult
{
	int mResponse;
	String mMessage;
	
	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}
	
	public boolean isSuccess()
	{
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
	
	public boolean isFailure()
	{
		return !isSuccess();
	}
	
	public String getMessage()
	{
		return mMessage;
	}
}
