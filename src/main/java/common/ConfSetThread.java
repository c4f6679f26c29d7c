/*
 * Sends a DvrConf as the POST body of a webapp.cgi request by filling the inherited body with the
 * serialized message, reusing CgiRequestThread's send path.
 */
package common;

import common.ProtoBufDVRInfo.DVRInfo;

import config.DvrConfOuterClass.DvrConf;

/**
 * POSTs a configuration to the device.
 */
public class ConfSetThread extends CgiRequestThread {
	public ConfSetThread(DVRInfo dvrInfo, String query, DvrConf conf) {
		super(dvrInfo, query);
		body = conf.toByteArray();
	}
}
