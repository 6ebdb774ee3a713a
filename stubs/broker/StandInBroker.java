/*
 * Stand-in for the VistA RPC broker, which can't be had here: not a VistA server. It speaks the
 * broker's wire format on this machine for the tests and the README's example, and computes its
 * answers from the FileMan-like records of data.txt beside it.
 */
package broker;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInBroker implements Runnable {
    private final ServerSocket server;
    /** File number to IEN to the record's fields. */
    private final Map<String, Map<String, String[]>> files = new HashMap<>();
    private final List<String> pad;

    public StandInBroker(int port) throws IOException {
        for (String line : read("data.txt")) {
            if (!line.startsWith("#")) {
                String[] p = line.split("\\^");
                files.computeIfAbsent(p[0], k -> new LinkedHashMap<>()).put(p[1], Arrays.copyOfRange(p, 2, p.length));
            }
        }
        pad = read("xwb-cipher-pad.txt");
        server = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        StandInBroker broker = new StandInBroker(Integer.parseInt(args[0]));
        System.out.println("Stand-in broker listening on port " + args[0]);
        broker.run();
    }

    /** Accepts connections until closed, one thread each. */
    public void run() {
        try {
            while (true) {
                serve(server.accept());
            }
        } catch (IOException closed) {
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private List<String> read(String name) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream(name), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            for (String line; (line = in.readLine()) != null; ) {
                lines.add(line);
            }
            return lines;
        }
    }

    private void serve(Socket socket) {
        Thread thread = new Thread(new Connection(socket));
        thread.setDaemon(true);
        thread.start();
    }

    private static String read(InputStream in, int n) throws IOException {
        byte[] bytes = in.readNBytes(n);
        if (bytes.length < n) {
            throw new EOFException();
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** Translates the middle of s from the pad row named by its last character to that of its first. */
    private String decrypt(String s) {
        String from = pad.get(s.charAt(s.length() - 1) - 32);
        String to = pad.get(s.charAt(0) - 32);
        StringBuilder result = new StringBuilder();
        for (char c : s.substring(1, s.length() - 1).toCharArray()) {
            int i = from.indexOf(c);
            result.append(i < 0 ? c : to.charAt(i));
        }
        return result.toString();
    }

    private static String ok(String data) {
        return "\0\0" + data + "\4";
    }

    private static String securityError(String message) {
        return (char) message.length() + message + "\4";
    }

    /** One client socket, with the user signed on and the context created on it. */
    private class Connection implements Runnable {
        private final Socket socket;
        private String duz;
        private String context;

        Connection(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try (Socket s = socket) {
                InputStream in = s.getInputStream();
                for (int c; (c = in.read()) != -1; ) {
                    if (c == '{') { // {XWB} + TCPconnect^address^port^host packed in 5 digits
                        String[] request = read(in, Integer.parseInt(read(in, 9).substring(4))).split("\\^");
                        send(ok("accept"));
                        String address = request[1];
                        serve(new Socket(address.substring(address.indexOf('/') + 1, address.lastIndexOf(':')),
                            Integer.parseInt(request[2])));
                    } else if (c == '[') {
                        StringBuilder message = new StringBuilder();
                        for (int b; (b = in.read()) != 4; ) {
                            if (b == -1) {
                                throw new EOFException();
                            }
                            message.append((char) b);
                        }
                        send(answer(new Request(message.toString())));
                    } else { // the bye message, packed twice in 5 digits
                        read(in, Integer.parseInt((char) c + read(in, 4)));
                        send(ok("#BYE#"));
                        return;
                    }
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Stand-in broker: connection ended: " + e);
            }
        }

        private void send(String reply) throws IOException {
            socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
        }

        private String answer(Request request) {
            switch (request.rpc) {
                case "XUS SIGNON SETUP":
                    if (context != null) {
                        return securityError("The remote procedure XUS SIGNON SETUP is not registered to the option XUS SIGNON.");
                    }
                    // This stub answers with only the local address and port, unlike the VistA
                    // broker, whose reply lists server name, volume, UCI, device and further
                    // sign-on settings.
                    return ok(socket.getLocalAddress().getHostAddress() + "\r\n" + socket.getLocalPort());
                case "XUS AV CODE":
                    return ok(signOn(decrypt((String) request.params.get(0))));
                case "XWB CREATE CONTEXT":
                    return ok(createContext(decrypt((String) request.params.get(0))));
                case "ORWPT SELECT":
                case "DDR LISTER":
                    if (context == null) {
                        return securityError("Application context has not been created!");
                    }
                    if (request.rpc.equals("DDR LISTER")) {
                        return ok(list((Map<?, ?>) request.params.get(0)));
                    }
                    String[] patient = files.get("2").get(request.params.get(0));
                    return ok(patient == null ? "-1" : String.join("^", patient));
                default:
                    return "\0\1Remote Procedure '" + request.rpc + "' doesn't exist on the server.\4";
            }
        }

        private String signOn(String accessVerify) {
            for (Map.Entry<String, String[]> user : files.get("200").entrySet()) {
                String[] fields = user.getValue();
                if (accessVerify.equals(fields[1] + ";" + fields[2])) {
                    duz = user.getKey();
                    return String.join("\r\n", duz, "0", "0", "", "0", "0", "1", "Good day " + fields[0]);
                }
            }
            return "0\r\n0\r\n0\r\nNot a valid ACCESS CODE/VERIFY CODE pair.\r\n0\r\n0";
        }

        private String createContext(String option) {
            if (duz == null) {
                return "Not signed on.";
            }
            // Here any option recorded in file 19 is accepted, unlike the VistA broker, which also
            // requires the option to be reachable from the signed-on user's menus.
            for (String[] fields : files.get("19").values()) {
                if (fields[0].equals(option)) {
                    context = option;
                    return "1";
                }
            }
            return "The context '" + option + "' does not exist on server.";
        }

        /** IEN^.01 of each record of the FILE named in the list. */
        private String list(Map<?, ?> list) {
            StringBuilder data = new StringBuilder("[BEGIN_diDATA]\r\n");
            // Only FILE is read from the list, and each record's first stored field is returned.
            // FIELDS and FLAGS are ignored, unlike FileMan's DDR LISTER, which returns the
            // requested fields and applies the flags.
            for (Map.Entry<String, String[]> record : files.getOrDefault(list.get("\"FILE\""), Map.of()).entrySet()) {
                data.append(record.getKey()).append('^').append(record.getValue()[0]).append("\r\n");
            }
            return data.append("[END_diDATA]").toString();
        }
    }

    /** An RPC message: [XWB]1130 2 (char 1) 1, the S-packed name, 5, then the parameters. */
    private static class Request {
        private final String text;
        private int pos;
        final String rpc;
        final List<Object> params = new ArrayList<>();

        Request(String text) {
            this.text = text;
            pos = text.indexOf('\1') + 2;
            rpc = take(text.charAt(pos++));
            pos++;
            while (pos < text.length()) {
                char type = text.charAt(pos++);
                if (type == '0') { // a literal: L-packed value, f
                    params.add(lpack());
                    pos++;
                } else if (type == '2') { // a list: L-packed key and value, t between entries, f at the end
                    Map<String, String> list = new LinkedHashMap<>();
                    do {
                        list.put(lpack(), lpack());
                    } while (text.charAt(pos++) == 't');
                    params.add(list);
                } else { // 4f: no parameters
                    pos++;
                }
            }
        }

        private String take(int n) {
            pos += n;
            return text.substring(pos - n, pos);
        }

        private String lpack() {
            return take(Integer.parseInt(take(3)));
        }
    }
}
