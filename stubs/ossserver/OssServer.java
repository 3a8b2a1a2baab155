// Stand-in for the object storage service behind the OSS SDK, which can't be had here: a small
// HTTP server on this machine that stores the body of each "PUT /<bucket>/<object>" and gives a
// stored object back on GET. It answers with the headers ETag (the quoted MD5 of the body) and
// x-oss-request-id spelled in that exact case, as the SDK reads them.
// Start: java -cp target/classes ossserver.OssServer [port]   (default 9000)
package ossserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OssServer implements Runnable {
	private final ServerSocket serverSocket;
	private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	private int nextRequestId = 1;

	public OssServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		OssServer server = new OssServer(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
		System.out.println("OSS stand-in on http://127.0.0.1:" + server.getPort());
		server.run();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	// The stored object at "/<bucket>/<object>", or null
	public byte[] getObject(String path) {
		return objects.get(path);
	}

	public void start() {
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				handle(socket);
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void handle(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		String[] request = readLine(in).split(" ");
		String path = request[1].split("\\?")[0];
		int length = 0;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
		}
		byte[] body = new byte[length];
		in.readFully(body);
		byte[] answer = new byte[0];
		String status = "200 OK";
		if ("PUT".equals(request[0])) {
			objects.put(path, body);
		} else if (objects.containsKey(path)) {
			answer = objects.get(path);
		} else {
			status = "404 Not Found";
		}
		String head = "HTTP/1.1 " + status + "\r\n"
				+ "ETag: \"" + md5(objects.containsKey(path) ? objects.get(path) : answer) + "\"\r\n"
				+ "x-oss-request-id: " + (nextRequestId++) + "\r\n"
				+ "Content-Length: " + answer.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(answer);
		out.flush();
	}

	private static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				line.write(c);
		}
		return line.toString("ISO-8859-1");
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02X", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
