/*
 * Builds a PTZ preset query and checks that build and makeQuery agree. It then checks that the
 * query splits into exactly the mode, user and msg fields, each decoding back to its input.
 */
package common;

import static org.junit.Assert.assertEquals;

import cgi.CgiRequest.Mode;
import cgi.CgiRequest.Ptzf;
import cgi.CgiRequest.User;

import common.ProtoBufDVRInfo.DVRInfo;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CgiRequestBuilderTest {
	@Test
	public void queryDecodesBackToModeUserAndMessage() throws Exception {
		// The password holds &, = and other query characters. The three-field count below only
		// holds if the encoding keeps them out of the query text.
		User user = User.newBuilder().setName("admin").setPassword("p?&=/+").build();
		// this preset gives bytes that plain Base64 writes as "/"
		Ptzf ptzf = Ptzf.newBuilder().setChannel(3).setCmd(Ptzf.Cmd.CMD_PRESET_SET).setPreset(0xfbff).build();
		String query = CgiRequestBuilder.build(DVRInfo.getDefaultInstance(), Mode.MODE_PTZF, user, ptzf);
		assertEquals(query, CgiRequestBuilder.makeQuery(DVRInfo.getDefaultInstance(), Mode.MODE_PTZF, user, ptzf));

		Map<String, String> fields = new HashMap<String, String>();
		for (String field : query.split("&")) {
			// A limit of 2 keeps any = padding inside the value, for the URL-safe decoder.
			String[] kv = field.split("=", 2);
			fields.put(kv[0], kv[1]);
		}
		assertEquals(3, fields.size());
		assertEquals(Mode.MODE_PTZF, Mode.forNumber(Integer.parseInt(fields.get("mode"))));
		assertEquals(user, User.parseFrom(Base64.getUrlDecoder().decode(fields.get("user"))));
		assertEquals(ptzf, Ptzf.parseFrom(Base64.getUrlDecoder().decode(fields.get("msg"))));
	}
}
