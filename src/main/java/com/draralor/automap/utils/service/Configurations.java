/*
 * Fetches the server configuration with the current token, builds the websocket address from it
 * and saves the monitor timing values to Prefs. getConfig has to run and succeed before getWsUri
 * returns anything but null, because the address lives in a static field that only getConfig
 * fills. A single instance is handed out through a lazily loaded holder class.
 */
package com.draralor.automap.utils.service;

import com.draralor.automap.exceptions.AccessDeniedException;
import com.draralor.automap.exceptions.NoConnectionException;
import com.draralor.automap.exceptions.NoHttpResponseException;
import com.draralor.automap.exceptions.ResourcesNotFoundedException;
import com.draralor.automap.models.Config;
import com.draralor.automap.models.Token;
import com.draralor.automap.network.Api;
import com.draralor.automap.network.TokenManager;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Prefs;

public class Configurations {

	private static final String	LOG_TAG	= Configurations.class.getSimpleName();
	/**
	 * Static, so every caller sees the address from the latest successful getConfig call.
	 */
	private static String	wsUri;

	public static Configurations getInstance() {
		return ConfigurationsHolder.getInstance();
	}

	private Configurations() {
	}

	public void getConfig() throws NoHttpResponseException, NoConnectionException, AccessDeniedException, ResourcesNotFoundedException {
		Token token = TokenManager.getToken();
		Config config = Api.getService().getConfig(token.getValue());
		wsUri = buildUri(config, token);
		wsUri = wsUri.replace("http", "ws");
		Config.Monitor monitor = config.getMonitor();
		// The server value is in minutes and is stored in milliseconds, e.g. 5 becomes 60 * 5 *
		// 1000 = 300000.
		long stayActive = 60L * monitor.getStayActive() * 1000;
		long carsUpdateTime = monitor.getCarsUpdateTime();
		Prefs.setStayActive(stayActive);
		Prefs.setCarsUpdateTime(carsUpdateTime);
	}


	private String buildUri(Config config, Token token) {
		return ProfilePrefs.CURRENT_SERVER + ":" + config.getPort() + buildPathEnd(token);
	}

	public String getWsUri() {
		return wsUri;
	}

	private String buildPathEnd(Token token) {
		return "/ws?token=" + token.getValue();
	}

	private static class ConfigurationsHolder {
		/**
		 * Created when the holder class is first loaded, on the first getInstance call, and the
		 * JVM makes that class initialisation thread-safe.
		 */
		private final static Configurations INSTANCE = new Configurations();

		public static Configurations getInstance() {
			return ConfigurationsHolder.INSTANCE;
		}
	}
}
