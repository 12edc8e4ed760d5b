package org.elderen.client;

/**
 * The push client's log tags: the same as the app's (com.calritro.tools.LogUtil).
 */
public class LogUtil extends com.calritro.tools.LogUtil {
}
