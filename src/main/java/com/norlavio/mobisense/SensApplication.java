/*
 * Resolves the server addresses and ports at process start and then configures and creates the
 * SenseApiImpl instance with scanning enabled, the simulator off, release mode on and file logging
 * off. Each setting is read from resources inside a try whose finally block applies a fallback
 * whenever the result is null, empty or zero, whether the lookup failed or returned nothing. For
 * example, a port resource of 0 becomes 443. The application also stores itself in a static field
 * for getInstance.
 */
package com.norlavio.mobisense;

import android.app.Application;

import com.norlavio.senscore.SenseApi;
import com.norlavio.senscore.SenseApiImpl;

public class SensApplication extends Application {

	protected static SensApplication instance;

	public static int defaultTimeout = 30; 

	private String defaultApiAddress = "";

	private int defaultCentralPort = 843;

	public static SensApplication getInstance() { 
		return instance; 
	}
	String logInFileSetting;

	String nodeServerAddress = null;
	int nodeServerPort = 0;

	String apiServerAddress = null;
	String centralServerAddress = null;
	int centralServerPort = 0;

	public void onCreate() 
	{
		// instance is set right after the base onCreate, so getInstance returns null before the
		// application has been created.
		super.onCreate(); instance = this;

		Thread.currentThread().setName("SensApplication");

		try { nodeServerAddress = 
				getResources().getString(R.string.default_nodejs_server_address_name); }
		catch (final Exception ex) {
			if (null==nodeServerAddress || 0 == nodeServerAddress.length())
				nodeServerAddress = "http://nodeserver.vendor.example";
		}
		finally { if (null==nodeServerAddress || 0 == nodeServerAddress.length()) nodeServerAddress = "http://nodeserver.vendor.example"; }

		// The catch is empty because the finally block alone supplies the port fallback.
		try { nodeServerPort = 
				getResources().getInteger(R.integer.default_nodejs_server_address_port); }
		catch (final Exception ex) {
		}
		finally {  if (0 == nodeServerPort) nodeServerPort = 443; }

		
		try { apiServerAddress = 
				getResources().getString(R.string.default_api_server_address); }
		catch (final Exception ex) {
			if (null==apiServerAddress || 0 == apiServerAddress.length())
				apiServerAddress = defaultApiAddress;
		}
		finally { if (null==apiServerAddress || 0 == apiServerAddress.length()) apiServerAddress = defaultApiAddress; }
		
		try { centralServerAddress = 
				getResources().getString(R.string.default_central_server_address_name); }
		catch (final Exception ex) {
			if (null==centralServerAddress || 0 == centralServerAddress.length())
				centralServerAddress = "vendor.example";
		}
		finally { if (null==centralServerAddress || 0 == centralServerAddress.length()) centralServerAddress = "vendor.example"; }

		
		try { centralServerPort = 
				getResources().getInteger(R.integer.default_central_server_address_port); }
		catch (final Exception ex) {
		}
		finally {  if (0 == centralServerPort) centralServerPort = defaultCentralPort; }

		SenseApi.enableScan();

		SenseApi.set_simulator(false);

		// configure receives every resolved value before create builds the instance with the base
		// context.
		SenseApiImpl.configure(
				nodeServerAddress,
				nodeServerPort,
				apiServerAddress,
				centralServerAddress,
				centralServerPort
				);
		SenseApiImpl.create(getBaseContext());

		SenseApiImpl.getInstance().set_running_release_mode(true);

		logInFileSetting = SenseApiImpl.getInstance().set_log_in_file(false);


	}
}
