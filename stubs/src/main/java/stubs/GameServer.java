/*
 * Stand-in for the game server (not part of this code and not to be had): answers the game's
 * POSTs on a local port, reached as the HTTP proxy of MicroEmulator's JVM. It keeps the tracks
 * and races it is sent while it runs and answers from them, in the game's own framing: the
 * request body is 0x00 0x02 and a request, the reply a short length and that many bytes; a reply
 * whose first byte is 0 is an error with its text from byte 3 on.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler {

	private static final class Track {
		int id;
		int type;
		String title;
		byte[] checkpoints;
		int length;
		final List<Race> races = new ArrayList<Race>();
	}

	private static final class Race {
		int id;
		String player;
		int seconds;
		byte[] run;
	}

	private final List<Track> tracks = new ArrayList<Track>();
	private int nextId = 1;
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		new GameServer().start(Integer.parseInt(args[0]));
		System.out.println("Game server stand-in listening on port " + args[0]);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		try {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			in.readShort();
			reply = answer(in);
		} catch (IOException e) {
			reply = error("bad request: " + e);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeShort(reply.length);
		out.write(reply);
		exchange.sendResponseHeaders(200, body.size());
		OutputStream os = exchange.getResponseBody();
		os.write(body.toByteArray());
		os.close();
	}

	synchronized byte[] answer(DataInputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int request = in.readByte();
		switch (request) {
			case 1: {
				Track track = new Track();
				track.type = in.readShort();
				track.title = in.readUTF();
				Race race = new Race();
				race.player = in.readUTF();
				in.readUTF(); // platform
				in.readUTF(); // locale
				in.readShort(); // platform id
				track.checkpoints = readTrail(in, true, null);
				int[] lengthAndTime = new int[2];
				race.run = readTrail(in, false, lengthAndTime);
				track.length = lengthAndTime[0];
				race.seconds = lengthAndTime[1];
				track.id = nextId++;
				race.id = nextId++;
				track.races.add(race);
				tracks.add(track);
				out.writeByte(1);
				break;
			}
			case 2: {
				in.readInt(); // longitude
				in.readInt(); // latitude
				int type = in.readShort();
				List<Track> found = new ArrayList<Track>();
				for (Track t : tracks) {
					if (t.type == type) {
						found.add(t);
					}
				}
				if (found.isEmpty()) {
					out.writeByte(2);
					break;
				}
				out.writeByte(1);
				out.writeShort(found.size());
				for (Track t : found) {
					out.writeInt(t.id);
					out.writeUTF(t.title);
					out.writeInt(t.length);
				}
				break;
			}
			case 3: {
				Track t = findTrack(in.readInt());
				if (t == null || t.races.isEmpty()) {
					out.writeByte(2);
					break;
				}
				out.writeByte(1);
				out.writeShort(t.races.size());
				for (Race r : t.races) {
					out.writeInt(r.id);
					out.writeUTF(r.player);
					out.writeInt(r.seconds);
				}
				break;
			}
			case 4: {
				int id = in.readInt();
				for (Track t : tracks) {
					for (Race r : t.races) {
						if (r.id == id) {
							out.writeByte(1);
							out.write(t.checkpoints);
							out.write(r.run);
							return bytes.toByteArray();
						}
					}
				}
				out.writeByte(2);
				break;
			}
			case 5: {
				Track t = findTrack(in.readInt());
				Race race = new Race();
				race.player = in.readUTF();
				in.readUTF(); // platform
				in.readUTF(); // locale
				in.readShort(); // platform id
				int[] lengthAndTime = new int[2];
				race.run = readTrail(in, false, lengthAndTime);
				race.seconds = lengthAndTime[1];
				if (t == null) {
					return error("unknown track");
				}
				race.id = nextId++;
				int rank = 1;
				for (Race r : t.races) {
					if (r.seconds < race.seconds) {
						rank++;
					}
				}
				t.races.add(race);
				out.writeByte(1);
				out.writeShort(rank);
				break;
			}
			default:
				return error("unknown request " + request);
		}
		return bytes.toByteArray();
	}

	private Track findTrack(int id) {
		for (Track t : tracks) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	private static byte[] error(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(new byte[] { 0, 0, 0 });
		bytes.write(text.getBytes("ISO-8859-1"));
		return bytes.toByteArray();
	}

	/**
	 * Reads one trail as the game writes it (Trail.write) and returns its bytes. Binary form: short
	 * count, then if any point three short bit widths, the first point (int longitude, int
	 * latitude) and per further point a sign bit and the longitude delta, a sign bit and the
	 * latitude delta. The other form adds an int length after the count, an int time before the
	 * first point and a time delta in seconds before each point's deltas; its length in metres and
	 * its time in seconds go to lengthAndTime.
	 */
	private static byte[] readTrail(DataInputStream in, boolean binary, int[] lengthAndTime) throws IOException {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(copy);
		int count = in.readShort();
		out.writeShort(count);
		if (!binary) {
			int length = in.readInt();
			out.writeInt(length);
			lengthAndTime[0] = length;
		}
		if (count > 0) {
			int dtBits = in.readShort();
			int dxBits = in.readShort();
			int dyBits = in.readShort();
			out.writeShort(dtBits);
			out.writeShort(dxBits);
			out.writeShort(dyBits);
			byte[] first = new byte[binary ? 8 : 12];
			in.readFully(first);
			out.write(first);
			int bitsPerPoint = (binary ? 0 : dtBits) + 1 + dxBits + 1 + dyBits;
			byte[] packed = new byte[((count - 1) * bitsPerPoint + 7) / 8];
			in.readFully(packed);
			out.write(packed);
			if (!binary) {
				int seconds = 0;
				for (int i = 0; i < count - 1; i++) {
					seconds += bits(packed, i * bitsPerPoint, dtBits);
				}
				lengthAndTime[1] = seconds;
			}
		}
		return copy.toByteArray();
	}

	/** Bits fill each byte from its lowest bit; a value's bits come highest first. */
	private static int bits(byte[] packed, int offset, int count) {
		int value = 0;
		for (int i = offset; i < offset + count; i++) {
			value = (value << 1) | ((packed[i / 8] >> (i % 8)) & 1);
		}
		return value;
	}
}
