// Stand-in for a camera that pushes its picture over RTP: ten JPEG frames a second (as drawn by
// MjpegCamera) sent to 127.0.0.1:<port>, each frame a burst of 512-byte datagrams, a 12-byte RTP
// header and 500 bytes of the frame, the last one zero-padded. The sequence number goes up by one
// per datagram from 1 (65535 wraps to 1) and the timestamp by 500.
//   java -cp target/classes:target/test-classes camera.RtpCamera [port] [width] [height]
package camera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class RtpCamera {
	private final DatagramSocket socket = new DatagramSocket();
	private final InetAddress host = InetAddress.getLoopbackAddress();
	private final int port, width, height;
	private volatile boolean running = true;
	private int seq = 1, timeStamp = 0;

	public RtpCamera(int port, int width, int height) throws IOException {
		this.port = port;
		this.width = width;
		this.height = height;
		new Thread(this::run).start();
	}

	public void stop() {
		running = false;
	}

	private void run() {
		try (DatagramSocket s = socket) {
			for (int n = 0; running; n++) {
				byte[] jpeg = MjpegCamera.frame(width, height, n);
				for (int off = 0; off < jpeg.length; off += 500) {
					byte[] packet = new byte[512];
					ByteBuffer.wrap(packet).put((byte) 0x80).put((byte) 26).putShort((short) seq).putInt(timeStamp).putInt(0x4e56);
					System.arraycopy(jpeg, off, packet, 12, Math.min(500, jpeg.length - off));
					s.send(new DatagramPacket(packet, packet.length, host, port));
					seq = (seq == 65535) ? 1 : seq + 1;
					timeStamp += 500;
				}
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 5004;
		int width = (args.length > 1) ? Integer.parseInt(args[1]) : 320;
		int height = (args.length > 2) ? Integer.parseInt(args[2]) : 240;
		new RtpCamera(port, width, height);
		System.out.println("RTP camera sending to udp://127.0.0.1:" + port + " (" + width + "x" + height + ")");
	}
}
