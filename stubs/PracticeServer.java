// Stand-in for the practice's accounting server, which can't be had here: only its discovery side.
// It listens on UDP port 41234 of this machine and answers each "ZAIN_DISCOVER" datagram, to its
// sender, with the JSON that the app reads. It serves no HTTP.
// Run: java stubs/PracticeServer.java [name] [web port]
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PracticeServer {
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Cabinet";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 3000;
        String json = "{\"app\":\"zain-compta\",\"port\":" + port + ",\"name\":\"" + escape(name)
                + "\",\"host\":\"" + escape(InetAddress.getLocalHost().getHostName()) + "\"}";
        byte[] answer = json.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 41234))) {
            System.out.println("Answering discovery on " + s.getLocalSocketAddress() + " with " + json);
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                if ("ZAIN_DISCOVER".equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8))) {
                    s.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            }
        }
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
