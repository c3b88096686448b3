package com.jalrafen.audiobible.messaging.adm;

import com.amazon.device.messaging.ADM;
import com.jalrafen.audiobible.messaging.FSMessageProvider;

import java.util.Map;

/**
 * The message provider on the ADM path, named by messaging_provider_class. ADMMessageHandler hands
 * it registrations, registration errors and messages through FSMessageProvider.getProvider().
 */
public class ADMMessageProvider extends FSMessageProvider
{
	private String _token;

	public ADMMessageProvider()
	{
	}

	@Override
	protected boolean _initialize()
	{
		// _instance is set before registering, and shutdown clears it only while it still points
		// at this provider.
		_instance = this;

		// ADM keeps the registration id of an earlier run; without one it registers, and the id
		// arrives through ADMMessageHandler.onRegistered.
		ADM adm = new ADM(getContext());
		_token = adm.getRegistrationId();
		if (_token == null)
		{
			adm.startRegister();
		}

		// Reported as initialized even while registration is pending; getToken stays null until
		// OnTokenUpdated runs.
		notifyProviderInitialized();
		return true;
	}

	@Override
	public void shutdown()
	{
		// A provider that was already replaced leaves the newer instance in place.
		if (_instance == this)
		{
			_instance = null;
		}
	}

	@Override
	public void onMessage(Map<String, String> message)
	{
		notifyProviderMessageReceived(message);
	}

	@Override
	public void OnTokenUpdated(String sToken)
	{
		// sToken must not be null, or equals throws. bNewToken is false when ADM repeats the id
		// already held.
		boolean bNewToken = !sToken.equals(_token);
		_token = sToken;
		notifyProviderDeviceTokenRefreshed(sToken, bNewToken);
	}

	@Override
	public void OnRegistrationError(String sErrorDetail)
	{
		notifyProviderError(sErrorDetail);
	}

	@Override
	public String getToken()
	{
		return _token;
	}

	/**
	 * ADM delivers messages whatever the app's state, so entering the foreground or the background
	 * changes nothing here.
	 */
	@Override
	public void applicationEnteredForeground()
	{
	}

	@Override
	public void applicationEnteredBackground()
	{
	}
}
