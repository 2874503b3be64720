// Stand-in for an IP camera: serves a multipart/x-mixed-replace stream of JPEG frames over HTTP on
// 127.0.0.1:<port>, whatever the path, ten frames a second to each client. The picture's colour
// and a white square move on with a frame counter, so two frames differ.
//   java -cp target/classes:target/test-classes camera.MjpegCamera [port] [width] [height]
package camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class MjpegCamera {
	private final ServerSocket server;
	private final int width, height;
	private volatile boolean running = true;

	public MjpegCamera(int port, int width, int height) throws IOException {
		this.width = width;
		this.height = height;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept).start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		running = false;
		server.close();
	}

	private void accept() {
		try {
			while (running) {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			for (String line = request.readLine(); (line != null) && !line.isEmpty(); line = request.readLine()) {
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			for (int n = 0; running; n++) {
				byte[] jpeg = frame(width, height, n);
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
	}

	/**
	 * Frame n as a JPEG of width x height.
	 */
	static byte[] frame(int width, int height, int n) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int side = Math.max(1, height / 4);
		g.setColor(Color.getHSBColor((n % 36) / 36f, 0.6f, 0.8f));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillRect((n * 4) % Math.max(1, width - side), (height - side) / 2, side, side);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8888;
		int width = (args.length > 1) ? Integer.parseInt(args[1]) : 320;
		int height = (args.length > 2) ? Integer.parseInt(args[2]) : 240;
		new MjpegCamera(port, width, height);
		System.out.println("MJPEG camera on http://127.0.0.1:" + port + "/ (" + width + "x" + height + ")");
	}
}
