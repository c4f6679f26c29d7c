/*
 * Builds the query string for a webapp.cgi request; makeQuery only forwards to build, so both give
 * the same text for the same arguments.
 */
package common;

import cgi.CgiRequest.Mode;
import cgi.CgiRequest.User;

import com.google.protobuf.MessageLite;

import common.ProtoBufDVRInfo.DVRInfo;

import java.util.Base64;

/**
 * Makes the query of a request to webapp.cgi: the mode's number, then the user and the request
 * message, each as URL-safe Base64 of its bytes.
 */
public class CgiRequestBuilder {
	public static String build(DVRInfo dvrInfo, Mode mode, User user, MessageLite message) {
		Base64.Encoder encoder = Base64.getUrlEncoder();
		// The URL-safe alphabet uses '-' and '_' in place of '+' and '/', so the encoded values
		// can stand in the query; this encoder still adds '=' padding.
		return "mode=" + mode.getNumber()
				+ "&user=" + encoder.encodeToString(user.toByteArray())
				+ "&msg=" + encoder.encodeToString(message.toByteArray());
	}

	public static String makeQuery(DVRInfo dvrInfo, Mode mode, User user, MessageLite message) {
		return build(dvrInfo, mode, user, message);
	}
}
