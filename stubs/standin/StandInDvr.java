// Stand-in for the DVR device (a device is not rebuilt): plays the DVR on a loopback port for the README command and
// for tests. Every reply is worked out from the request (wire format in NOTES.md); one line is printed per request.
package standin;

import cgi.CgiRequest.*;
import cgi.CgiResponse.*;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import config.DvrConfOuterClass.DvrConf;
import config.EventOuterClass.Event;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

public class StandInDvr {
	static {
		System.setProperty("java.awt.headless", "true");
	}
	private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC);
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final String user, password;
	private final int channels, cameras, relays;
	private final List<String> lines = new ArrayList<>();
	private final Map<Integer, Stream> streams = new HashMap<>(); // guarded by itself
	private int nextId = 1; // guarded by streams
	private volatile Event.Relay.KeepTime keepTime = Event.Relay.KeepTime.KEEP_TIME_10S;
	private volatile boolean stopped;

	/** One open live or playback stream, guarded by itself. Playback time is posMs at realMs, moving at the speed's factor. */
	private static class Stream {
		int vch, ach, speed;
		boolean playback, speedDirty, stop;
		double posMs;
		long realMs = System.currentTimeMillis();

		long timeSec() {
			long now = System.currentTimeMillis();
			if (!playback)
				return (now + TimeZone.getDefault().getOffset(now)) / 1000;
			return (long) Math.floor((posMs + (now - realMs) * factor(speed)) / 1000);
		}

		void setSpeed(int code, int stepMs) {
			long now = System.currentTimeMillis();
			posMs += (now - realMs) * factor(speed) + stepMs;
			realMs = now;
			speed = code;
			speedDirty = true;
		}
	}

	static double factor(int code) {
		if (code >= 0 && code <= 8)
			return 1 << code;
		if (code >= 16 && code <= 24)
			return -(1 << (code - 16));
		return code == 33 ? 0.25 : code == 34 ? 0.5 : 0;
	}

	private StandInDvr(int port, String user, String password, int channels, int cameras, int relays) throws IOException {
		this.user = user;
		this.password = password;
		this.channels = channels;
		this.cameras = cameras;
		this.relays = relays;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cgi-bin/webapp.cgi", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public static StandInDvr start(int port, String user, String password, int channels, int cameras, int relays) throws IOException {
		return new StandInDvr(port, user, password, channels, cameras, relays);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public List<String> lines() {
		synchronized (lines) {
			return new ArrayList<>(lines);
		}
	}

	public void stop() {
		stopped = true;
		List<Stream> all;
		synchronized (streams) {
			all = new ArrayList<>(streams.values());
		}
		for (Stream s : all)
			synchronized (s) {
				s.notifyAll();
			}
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		try {
			StandInDvr dvr = start(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]));
			System.out.println("StandInDvr listening on 127.0.0.1:" + dvr.port());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void print(String line) {
		synchronized (lines) {
			lines.add(line);
			System.out.println(line);
		}
	}

	private static byte[] b64(String s) {
		return s == null ? new byte[0] : Base64.getUrlDecoder().decode(s);
	}

	private static Message parse(Mode mode, byte[] b) throws IOException {
		if (mode == null)
			return NullMsg.parseFrom(b);
		return switch (mode) {
			case MODE_LIVE -> Live.parseFrom(b);
			case MODE_PLAYBACK -> Playback.parseFrom(b);
			case MODE_STREAM_STOP -> StreamStop.parseFrom(b);
			case MODE_CHANGE_STREAM_CHANNEL -> StreamChannel.parseFrom(b);
			case MODE_PB_CONTROL -> PbControl.parseFrom(b);
			case MODE_PTZF -> Ptzf.parseFrom(b);
			case MODE_RELAY_PORT -> RelayPort.parseFrom(b);
			case MODE_SET_SECURITY -> Security.parseFrom(b);
			case MODE_SET_ACTION -> Action.parseFrom(b);
			default -> NullMsg.parseFrom(b);
		};
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			Map<String, String> q = new HashMap<>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String kv : raw == null ? new String[0] : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
			int n = Integer.parseInt(q.getOrDefault("mode", "0"));
			Mode mode = Mode.forNumber(n);
			String name = mode == null ? "MODE_" + n : mode.name();
			User u = User.parseFrom(b64(q.get("user")));
			Message m = mode == Mode.MODE_SET_CONF ? DvrConf.parseFrom(ex.getRequestBody().readAllBytes()) : parse(mode, b64(q.get("msg")));
			String text = TextFormat.shortDebugString(m);
			print(text.isEmpty() ? name : name + " " + text);
			if (m instanceof Live l) {
				stream(ex, u, false, l.getVchmask(), l.getAchmask(), 0);
				return;
			} else if (m instanceof Playback p) {
				stream(ex, u, true, p.getVchmask(), p.getAchmask(), p.getStartTime());
				return;
			} else if (mode == Mode.MODE_GET_CONF2) {
				byte[] b = DvrConf.newBuilder().setEvent(Event.newBuilder().setRelay(Event.Relay.newBuilder().setKeepTime(keepTime)))
						.build().toByteArray();
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				return;
			} else if (m instanceof DvrConf c && c.getEvent().getRelay().hasKeepTime()) {
				keepTime = c.getEvent().getRelay().getKeepTime();
			} else if (mode == Mode.MODE_TALK) {
				talk(ex.getRequestBody());
			} else if (m instanceof StreamStop s) {
				withStream(s.getStreamId(), st -> st.stop = true);
			} else if (m instanceof StreamChannel c) {
				withStream(c.getStreamId(), st -> {
					st.vch = c.getVchmask();
					st.ach = c.getAchmask();
				});
			} else if (m instanceof PbControl c) {
				withStream(c.getStreamId(), st -> pbControl(st, c.getCmd()));
			}
			ex.sendResponseHeaders(200, -1);
		}
	}

	private void withStream(int id, Consumer<Stream> f) {
		Stream s;
		synchronized (streams) {
			s = streams.get(id);
		}
		if (s != null)
			synchronized (s) {
				f.accept(s);
				s.notifyAll();
			}
	}

	private static void pbControl(Stream s, PbControl.Cmd cmd) {
		int v = s.speed;
		switch (cmd) {
			case CMD_FORWARD -> s.setSpeed(0, 0);
			case CMD_REVERSE -> s.setSpeed(16, 0);
			case CMD_PAUSE -> s.setSpeed(48, 0);
			case CMD_FASTER -> s.setSpeed(v >= 0 && v <= 7 || v >= 16 && v <= 23 ? v + 1 : v == 33 ? 34 : v == 34 ? 0 : v, 0);
			case CMD_SLOWER -> s.setSpeed(v >= 1 && v <= 8 || v >= 17 && v <= 24 ? v - 1 : v == 0 ? 34 : v == 34 ? 33 : v, 0);
			case CMD_STEP_FORWARD -> s.setSpeed(51, 1000);
			case CMD_STEP_REVERSE -> s.setSpeed(52, -1000);
		}
	}

	private void talk(InputStream in) throws IOException {
		byte[] buf = new byte[4096];
		long total = 0, shown = 0, last = System.currentTimeMillis();
		for (int r; (r = in.read(buf)) != -1;) {
			total += r;
			if (System.currentTimeMillis() - last >= 1000) {
				print("MODE_TALK bytes: " + total);
				shown = total;
				last = System.currentTimeMillis();
			}
		}
		if (total != shown)
			print("MODE_TALK bytes: " + total);
	}

	private static void send(OutputStream os, StreamPacket.Builder p) throws IOException {
		p.build().writeDelimitedTo(os);
		os.flush();
	}

	private void stream(HttpExchange ex, User u, boolean playback, int vch, int ach, int start) throws IOException {
		ex.sendResponseHeaders(200, 0);
		OutputStream os = ex.getResponseBody();
		Stream s = new Stream();
		s.playback = playback;
		s.vch = vch;
		s.ach = ach;
		s.posMs = start * 1000.0;
		int error = 0, id = 0;
		synchronized (streams) {
			if (!u.getName().equals(user))
				error = 1;
			else if (!u.getPassword().equals(password))
				error = 2;
			else if (streams.size() >= 4)
				error = 3;
			else
				streams.put(id = nextId++, s);
		}
		if (error != 0) {
			send(os, StreamPacket.newBuilder().setError(error));
			return;
		}
		try {
			int model = channels == 4 ? 6 : channels == 8 ? 5 : channels == 16 ? 4 : 0;
			send(os, StreamPacket.newBuilder().setHeader(StreamHeader.newBuilder().setClientId(id).setModel(model).setChannelCount(channels)));
			send(os, StreamPacket.newBuilder().setDvrInfo(DvrInfo.newBuilder().setRelayCount(relays)));
			if (playback)
				send(os, StreamPacket.newBuilder().setSpeed(0));
			long next = 0, sample = 0;
			while (true) {
				boolean speedDirty;
				int code, v, a;
				long t;
				synchronized (s) {
					if (s.stop || stopped)
						break;
					speedDirty = s.speedDirty;
					s.speedDirty = false;
					code = s.speed;
					v = s.vch;
					a = s.ach;
					t = s.timeSec();
				}
				if (speedDirty)
					send(os, StreamPacket.newBuilder().setSpeed(code));
				if (System.currentTimeMillis() >= next) {
					next = System.currentTimeMillis() + 250;
					for (int ch = 0; ch < channels; ch++)
						if ((v >> ch & 1) != 0)
							send(os, StreamPacket.newBuilder().setFrame(frame(ch, t)));
					for (int ch = 0; ch < channels; ch++)
						if ((a >> ch & 1) != 0)
							send(os, StreamPacket.newBuilder().setAudio(tone(ch, sample)));
					sample += 2000;
				}
				synchronized (s) {
					if (!s.stop && !stopped && !s.speedDirty)
						s.wait(Math.max(1, next - System.currentTimeMillis()));
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client went away or the stand-in stops
		} finally {
			synchronized (streams) {
				streams.remove(id);
			}
		}
	}

	/** A 160x120 JPEG: a solid colour per channel (black on video loss) with the channel and device time on it. */
	private VideoFrame.Builder frame(int ch, long t) throws IOException {
		boolean loss = ch >= cameras;
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(loss ? Color.BLACK : Color.getHSBColor((float) ch / channels, 0.8f, 0.8f));
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.drawString("CH " + (ch + 1) + " " + HMS.format(Instant.ofEpochSecond(t)), 10, 64);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return VideoFrame.newBuilder().setChannel(ch).setJpeg(ByteString.copyFrom(b.toByteArray())).setVideoLoss(loss)
				.setOsd("CH " + (ch + 1)).setTime(t);
	}

	/** 250 ms of a sine tone (a pitch per channel) as 16-bit little-endian 8 kHz mono PCM. */
	private static ByteString tone(int ch, long first) {
		byte[] b = new byte[4000];
		for (int i = 0; i < 2000; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * (440 + 110 * ch) * (first + i) / 8000));
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) (v >> 8);
		}
		return ByteString.copyFrom(b);
	}
}
