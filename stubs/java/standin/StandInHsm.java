/*
 * STAND-IN for the SJJ1310 hardware security module, which these machines lack. It is not the
 * device: it answers every command HardLib sends with values computed from the request by the
 * plain rules in Values, so that the project's own code runs end to end. JDK classes only.
 *
 * java -cp target/test-classes standin.StandInHsm --port 8018 [--head N] [--tail M] [--serial S]
 *      [--tls KEYSTORE.jks --password PW]
 */
package standin;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInHsm {

	/** One command's handler: reads the request, answers the reply fields or a status. */
	public interface Handler {
		Rep handle(Req req) throws Exception;
	}

	public static final int DONE = 0, MISMATCH = 1, INVALID = 15, UNSERVED = 67;

	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	/** State that later commands read back (stored keys, files, contexts), kept for the run. */
	public final Map<String, Object> state = new ConcurrentHashMap<String, Object>();
	private final ServerSocket server;
	private final int head, tail;
	private final String serial;
	private final java.util.Set<Socket> open = ConcurrentHashMap.newKeySet();

	public StandInHsm(int port, int head, int tail, String serial, String keystore, String password)
			throws Exception {
		this.head = head;
		this.tail = tail;
		if (keystore == null) {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} else {
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, password.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLSv1.2");
			ctx.init(kmf.getKeyManagers(), null, null);
			server = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}
		this.serial = serial != null ? serial : String.format("SI%010d", server.getLocalPort());
		registerCore();
		KeyCommands.register(this);
		CipherCommands.register(this);
		DigestRsaCommands.register(this);
		EccCommands.register(this);
		PinCommands.register(this);
		CardCommands.register(this);
	}

	/** Registers handler for code; returns the handler it replaces, if any. */
	public Handler on(String code, Handler handler) {
		return handler == null ? handlers.remove(code) : handlers.put(code, handler);
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Accepts connections on a daemon thread, one thread per connection. */
	public StandInHsm start() {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					// Registered here, not in its thread, so a stop() that follows drops it too.
					open.add(s);
					if (server.isClosed())
						s.close();
					Thread c = new Thread(() -> serve(s), "standin-conn");
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "standin-accept");
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** Stops listening and drops every open connection, as a device that goes down. */
	public void stop() throws IOException {
		server.close();
		for (Socket s : open)
			s.close();
	}

	private void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true) {
				int len = in.readUnsignedShort();
				byte[] frame = new byte[len];
				in.readFully(frame);
				byte[] body = new byte[len - head - tail];
				System.arraycopy(frame, head, body, 0, body.length);
				for (byte[] reply : answer(body)) {
					byte[] msg = new byte[2 + head + reply.length + tail];
					int total = head + reply.length + tail;
					msg[0] = (byte) (total >> 8);
					msg[1] = (byte) total;
					System.arraycopy(frame, 0, msg, 2, head);
					System.arraycopy(reply, 0, msg, 2 + head, reply.length);
					System.arraycopy(frame, len - tail, msg, 2 + head + reply.length, tail);
					out.write(msg);
				}
				out.flush();
			}
		} catch (IOException e) {
			// peer closed
		} finally {
			open.remove(s);
		}
	}

	/** The reply bodies for one request body: usually one, two for the printing commands. */
	byte[][] answer(byte[] body) {
		String code = new String(body, 0, Math.min(2, body.length), Values.LATIN1);
		String rcode = body.length < 2 ? "??" : code.charAt(0) + String.valueOf((char) (code.charAt(1) + 1));
		Handler h = handlers.get(code);
		Rep rep;
		if (h == null) {
			rep = Rep.status(UNSERVED);
		} else {
			try {
				rep = h.handle(new Req(this, body));
			} catch (Exception | Error e) {
				rep = Rep.status(INVALID);
			}
		}
		byte[][] out = new byte[1 + (rep.then == null ? 0 : 1)][];
		out[0] = rep.frame(rcode);
		if (rep.then != null)
			out[1] = rep.then.frame(rep.thenCode);
		return out;
	}

	private void registerCore() {
		on("NC", r -> Rep.ok().s("0000SJJ1310-STANDIN" + serial));
		on("CR", r -> Rep.ok().b(Values.random(r.num(4))));
		// B1: root key from the seed: private key, public key, address, then the chain code.
		on("B1", r -> {
			r.str(r.num(2) * 2);
			byte[] seed = r.lv();
			return Rep.ok().lv(Values.hex(64, "B1prv", seed)).lv(Values.hex(130, "B1pub", seed))
					.lv(Values.hex(40, "B1adr", seed)).s(Values.hex(64, "B1chain", seed));
		});
		on("B2", r -> childKey(r, false));
		on("B6", r -> childKey(r, true));
		on("B3", r -> {
			r.str(r.num(4));
			byte[] data = r.lv();
			return Rep.ok().lvBytes(Values.sign("B", data, r.str(1)));
		});
		on("B4", r -> {
			r.str(r.num(4));
			byte[] data = r.lv();
			String code = r.str(1);
			return Values.verify(Values.sign("B", data, code), r.lv());
		});
		on("B5", r -> {
			r.str(r.num(4));
			byte[] h = r.lv();
			return Rep.ok().lvBytes(Values.sign("B5", h, r.rest()));
		});
	}

	/** B2 and B6: a child key of the parent cipher and seed. */
	private static Rep childKey(Req r, boolean b6) {
		int type = r.num(1);
		String parent = r.str(r.num(4));
		String seed = r.str(r.num(4));
		Rep rep = Rep.ok();
		if (type == 1)
			rep.lv(Values.hex(111, "xkey", parent, seed));
		if (b6)
			rep.lvBytes(Values.cut(32, "prv", parent, seed));
		else
			rep.lv(Values.hex(64, "prv", parent, seed));
		rep.lv(Values.hex(40, "adr", parent, seed));
		if (b6)
			rep.lv(Values.hex(130, "pub", parent, seed));
		return rep.s(Values.hex(64, "chain", parent, seed));
	}

	public static void main(String[] args) throws Exception {
		int port = 8018, head = 0, tail = 0;
		String serial = null, tls = null, password = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--head": head = Integer.parseInt(args[i + 1]); break;
			case "--tail": tail = Integer.parseInt(args[i + 1]); break;
			case "--serial": serial = args[i + 1]; break;
			case "--tls": tls = args[i + 1]; break;
			case "--password": password = args[i + 1]; break;
			default: throw new IllegalArgumentException(args[i]);
			}
		}
		StandInHsm hsm = new StandInHsm(port, head, tail, serial, tls, password);
		System.out.println("stand-in SJJ1310 listening on 127.0.0.1:" + hsm.port());
		hsm.start();
		Thread.currentThread().join();
	}
}
