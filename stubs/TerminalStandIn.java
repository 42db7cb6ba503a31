/*
 * TerminalStandIn: a plain stand-in for the weighing terminal, a device that can't be had
 * here. It is not the terminal: it speaks only what the Pult's code speaks (SYN-framed requests
 * with a CRC-8, answered with the weight or the display text) and simulates nothing else. It is
 * written from the Pult's code and uses none of its classes.
 *
 *   java stubs/TerminalStandIn.java [port] [weight]
 *
 * It listens on 127.0.0.1 at port (default 4001, the app's server_port) and serves one connection
 * after another, printing each request by its command name. Lines typed on standard input change
 * what it answers: a number sets the weight (a decimal point gives the decimal places, a minus sign
 * the minus bit); netto, control and overload switch that flag; "text WORDS" turns text mode on
 * with WORDS, and "text" alone turns it off.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class TerminalStandIn {
    static final int SYN = 0xFF, SYN_TO_INFO = 0xFE;
    static final int GET_BRUTTO = 0xC3, GET_NETTO = 0xC2, GET_DISPLAY = 0xC6;
    static final Map<Integer, String> NAMES = Map.of(GET_BRUTTO, "GET_BRUTTO", GET_NETTO, "GET_NETTO",
            GET_DISPLAY, "GET_DISPLAY", 0x91, "SET_ZERO", 0x92, "SET_TARE", 0x93, "SET_BN", 0x96, "SET_MENU");

    static volatile int digits, decimals;
    static volatile boolean minus, netto, control, overload, textMode;
    static volatile String weight, text = "";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4001;
        setWeight(args.length > 1 ? args[1] : "0");
        Thread input = new Thread(TerminalStandIn::readInput);
        input.setDaemon(true);
        input.start();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("terminal stand-in listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("connected");
                    serve(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
                System.out.println("disconnected");
            }
        }
    }

    static void readInput() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.equals("netto")) netto = !netto;
                else if (line.equals("control")) control = !control;
                else if (line.equals("overload")) overload = !overload;
                else if (line.equals("text")) textMode = false;
                else if (line.startsWith("text ")) {
                    text = line.substring(5);
                    textMode = true;
                } else {
                    try {
                        setWeight(line);
                    } catch (NumberFormatException e) {
                        System.out.println("not a weight or command: " + line);
                    }
                }
                System.out.printf("weight %s netto=%b control=%b overload=%b text=%s%n",
                        weight, netto, control, overload, textMode ? text : "off");
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    /** Six BCD digits at most, and at most seven decimal places, fit the reply. */
    static void setWeight(String value) {
        boolean negative = value.startsWith("-");
        String number = negative ? value.substring(1) : value;
        int point = number.indexOf('.');
        int places = point < 0 ? 0 : number.length() - point - 1;
        String allDigits = number.replace(".", "");
        if (!allDigits.matches("[0-9]{1,6}") || places > 7) throw new NumberFormatException(value);
        digits = Integer.parseInt(allDigits);
        decimals = places;
        minus = negative;
        weight = value;
    }

    /** A SYN opens a frame, SYN SYN_TO_INFO is a data SYN, SYN SYN closes the frame. */
    static void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean syn = false;
        for (int b; (b = in.read()) >= 0; ) {
            if (b == SYN && syn) {
                byte[] data = frame.toByteArray();
                frame.reset();
                syn = false;
                if (data.length >= 2 && data[0] == 1 && crc(data, data.length) == 0) answer(data[1] & 0xFF, out);
            } else if (b == SYN) {
                syn = true;
            } else {
                if (syn && b == SYN_TO_INFO) b = SYN;
                else if (syn) frame.reset();
                syn = false;
                frame.write(b);
            }
        }
    }

    static void answer(int command, OutputStream out) throws IOException {
        System.out.println(NAMES.getOrDefault(command, String.format("unknown 0x%02X", command)));
        if (command == GET_BRUTTO || command == GET_NETTO) {
            int bcd = Integer.parseInt(String.valueOf(digits), 16);
            int status = decimals | (overload ? 0x08 : 0) | (control ? 0x10 : 0) | (netto ? 0x20 : 0)
                    | (textMode ? 0x40 : 0) | (minus ? 0x80 : 0);
            send(out, new int[] {1, command, bcd & 0xFF, bcd >> 8 & 0xFF, bcd >> 16 & 0xFF, status});
        } else if (command == GET_DISPLAY) {
            byte[] chars = text.getBytes(StandardCharsets.ISO_8859_1);
            int[] reply = new int[chars.length + 3];
            reply[0] = 1;
            reply[1] = command;
            for (int i = 0; i < chars.length; i++) reply[i + 2] = chars[i] & 0xFF;
            reply[reply.length - 1] = (textMode ? 0x80 : 0) | (netto ? 0x02 : 0) | (control ? 0x01 : 0);
            send(out, reply);
        }
    }

    /** Frames the reply: SYN, the escaped bytes, the CRC of the bytes and one zero byte, SYN SYN. */
    static void send(OutputStream out, int[] reply) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] data = new byte[reply.length + 1];
        frame.write(SYN);
        for (int i = 0; i < reply.length; i++) {
            data[i] = (byte) reply[i];
            putEscaped(frame, reply[i]);
        }
        putEscaped(frame, crc(data, data.length));
        frame.write(SYN);
        frame.write(SYN);
        out.write(frame.toByteArray());
        out.flush();
    }

    static void putEscaped(ByteArrayOutputStream frame, int b) {
        frame.write(b);
        if (b == SYN) frame.write(SYN_TO_INFO);
    }

    /** CRC-8 with polynomial 0x69: the bits go in most significant first. */
    static int crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean top = (crc & 0x80) != 0;
                crc = (crc << 1 | (data[i] >> bit & 1)) & 0xFF;
                if (top) crc ^= 0x69;
            }
        }
        return crc;
    }
}
