/*
 * Speaks the ADB wire protocol to the device's own daemon over a local socket, to run shell
 * commands. connect opens the socket and drives handshake, which sends CNXN and then answers AUTH
 * challenges: first with a signature from the stored key, then by offering the public key. The
 * object is returned only after the daemon replies with CNXN. shell then opens one stream per call
 * and reads until that stream closes. Every read fills the shared kind, arg0, arg1 and data
 * fields, so callers must inspect them before the next read.
 */
package io.sellanor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * A client of the TV's own ADB daemon (127.0.0.1:5555), speaking the ADB wire protocol. The
 * app's RSA key lives in its files; the TV asks the user once to accept it.
 */
final class Adb implements Closeable {
    /**
     * Command words of the message header. send puts one first in every header, and read stores it
     * in kind for comparison against these.
     */
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257, STLS = 0x534c5453;
    /**
     * Protocol version, sent as arg0 of CNXN.
     */
    private static final int VERSION = 0x01000000;
    /**
     * Largest payload this side accepts. It is announced as arg1 of CNXN, and read rejects any
     * longer message before allocating its buffer.
     */
    private static final int MAX_DATA = 256 * 1024;
    /**
     * AUTH subtypes carried in arg0: the daemon sends TOKEN, and this client answers with
     * SIGNATURE or PUBLIC_KEY.
     */
    private static final int TOKEN = 1, SIGNATURE = 2, PUBLIC_KEY = 3;
    /** The DER prefix of a SHA-1 DigestInfo: adbd signs its 20-byte token as if it were a SHA-1 hash. */
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Local stream ids handed out by shell, one per command, so replies to older streams can be
     * told apart by their arg1.
     */
    private int nextId = 1;
    // The fields of the last message read.
    private int kind, arg0, arg1;
    /**
     * Payload of the last message read. Each read replaces it, and it is never longer than
     * MAX_DATA.
     */
    private byte[] data;

    private Adb(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /**
     * Connects and authenticates. whileAwaitingAuth runs once the TV shows its prompt for the
     * app's key; the whole connection takes at most timeoutMs.
     */
    static Adb connect(Context context, int timeoutMs, Runnable whileAwaitingAuth) throws IOException {
        // The deadline is taken before connecting, so the handshake only gets what is left,
        // including the time the user spends on the prompt.
        long deadline = System.currentTimeMillis() + timeoutMs;
        Socket socket = new Socket();
        try {
            // A refused connection and a connect timeout get different messages, and the socket is
            // closed before each rethrow.
            socket.connect(new InetSocketAddress("127.0.0.1", 5555), timeoutMs);
        } catch (ConnectException e) {
            socket.close();
            throw new IOException("debugging is off on the TV (port 5555 closed)");
        } catch (SocketTimeoutException e) {
            socket.close();
            throw new IOException("the TV's ADB didn't respond");
        }
        Adb adb = new Adb(socket);
        try {
            adb.handshake(context, deadline, whileAwaitingAuth);
            // After the handshake, each later read waits up to the full timeoutMs again instead of
            // the remaining handshake budget.
            socket.setSoTimeout(timeoutMs);
            return adb;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private void handshake(Context context, long deadline, Runnable whileAwaitingAuth) throws IOException {
        // CNXN carries the version, MAX_DATA and a NUL-terminated system identity. The key is
        // loaded, or generated on first use, only after this is sent.
        send(CNXN, VERSION, MAX_DATA, "host::\0".getBytes(StandardCharsets.UTF_8));
        RSAPrivateCrtKey key = key(context);
        // These two flags form a small state machine: the first token gets a signature, the second
        // gets the public key, and a third means the key was refused.
        boolean signed = false, offered = false;
        while (true) {
            try {
                // The timeout is recomputed from the remaining time before every read. It is
                // floored at 1 ms because a socket timeout of 0 would wait forever.
                socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
                read();
            } catch (SocketTimeoutException e) {
                throw new IOException(offered ? "debugging permission wasn't accepted on the TV"
                        : "the TV's ADB didn't respond");
            } catch (EOFException e) {
                // A TV that drops the line after seeing the key has refused it.
                throw new IOException(offered ? "the TV rejected the app's key"
                        : "the TV's ADB didn't respond");
            }
            // A CNXN from the daemon means authentication is done; its payload is not used.
            if (kind == CNXN) {
                return;
            } else if (kind == STLS) {
                throw new IOException("the TV asked for TLS (wireless debugging); use USB debugging");
            } else if (kind != AUTH || arg0 != TOKEN) {
                throw new IOException("unexpected reply from ADB");
            } else if (!signed) {
                // First try the key the TV may already know.
                signed = true;
                send(AUTH, SIGNATURE, 0, sign(key, data));
            } else if (!offered) {
                // The TV doesn't know the key: hand it over and let the TV ask the user.
                offered = true;
                send(AUTH, PUBLIC_KEY, 0, publicKey(key));
                if (whileAwaitingAuth != null) {
                    // This runs on the handshake thread, so the time it takes counts against the
                    // deadline before the next read starts.
                    whileAwaitingAuth.run();
                }
            } else {
                throw new IOException("the TV rejected the app's key");
            }
        }
    }

    /** Runs a command in the TV's shell and returns everything it printed. */
    String shell(String command) throws IOException {
        // Each call takes a fresh local id, which the daemon echoes in arg1 of every reply on this
        // stream.
        int local = nextId++;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // OPEN names the service as "shell:" plus the command, NUL-terminated. arg1 is 0
            // because no remote id is known yet.
            send(OPEN, local, 0, ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8));
            // This stays 0 until an OKAY carries the daemon's id in arg0.
            int remote = 0;
            while (true) {
                read();
                // Messages for older streams may still arrive; they are skipped.
                if (arg1 != local) {
                    continue;
                }
                if (kind == OKAY) {
                    remote = arg0;
                } else if (kind == WRTE) {
                    output.write(data);
                    // Each WRTE is acknowledged with OKAY, and the daemon waits for it before
                    // sending the next chunk.
                    send(OKAY, local, arg0, new byte[0]);
                } else if (kind == CLSE) {
                    // A stream closed before it was ever accepted is a refusal.
                    if (remote == 0) {
                        throw new IOException("ADB refused the command");
                    }
                    // Our side is closed too. The collected bytes are decoded only once, so a
                    // UTF-8 character split across two WRTE chunks stays whole.
                    send(CLSE, local, remote, new byte[0]);
                    return new String(output.toByteArray(), StandardCharsets.UTF_8);
                } else {
                    throw new IOException("unexpected reply from ADB");
                }
            }
        } catch (SocketTimeoutException | EOFException e) {
            // A timeout or a dropped connection in the middle of a stream becomes one plain
            // message.
            throw new IOException("the TV's ADB didn't respond");
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void send(int cmd, int a0, int a1, byte[] payload) throws IOException {
        // The header is six little-endian ints: command, both args, payload length, the payload's
        // byte sum, and the bitwise complement of the command, which read checks. An empty payload
        // gives length 0 and sum 0.
        ByteBuffer b = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(payload.length).putInt(checksum(payload))
                .putInt(~cmd).put(payload);
        // Header and payload go out in a single write.
        out.write(b.array());
        out.flush();
    }

    private void read() throws IOException {
        byte[] header = new byte[24];
        // readFully throws EOFException if the peer closes partway through; handshake and shell
        // turn that into their own messages.
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        kind = b.getInt();
        arg0 = b.getInt();
        arg1 = b.getInt();
        int length = b.getInt();
        int sum = b.getInt();
        // A complement that doesn't match means the bytes are misframed. A negative length is
        // refused before it can size an array.
        if (b.getInt() != ~kind || length < 0) {
            throw new IOException("invalid ADB message");
        }
        if (length > MAX_DATA) {
            throw new IOException("ADB message too large");
        }
        // data is replaced even for an empty payload, so it never holds an earlier message's
        // bytes.
        data = new byte[length];
        in.readFully(data);
        // A daemon of version 0x01000001 or later may leave the checksum at 0.
        if (sum != 0 && sum != checksum(data)) {
            throw new IOException("invalid ADB message");
        }
    }

    private static int checksum(byte[] data) {
        int sum = 0;
        for (byte x : data) {
            // The mask sums bytes as unsigned, so 0xFF and 0x01 give 256 rather than 0. Large
            // payloads wrap around int.
            sum += x & 0xff;
        }
        return sum;
    }

    /** The app's key, made on first use and kept in its files. */
    private static RSAPrivateCrtKey key(Context context) throws IOException {
        // The key is stored as PKCS#8 bytes in the app's private files. Reusing it lets a key the
        // daemon accepted earlier pass the signature step on later connections.
        File file = new File(context.getFilesDir(), "adbkey");
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            if (file.exists()) {
                return (RSAPrivateCrtKey) factory.generatePrivate(
                        new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath())));
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048 bits matches the fixed word count that publicKey writes.
            generator.initialize(2048);
            byte[] encoded = generator.generateKeyPair().getPrivate().getEncoded();
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(encoded);
            }
            // The new key is turned back into a key object the same way a stored one is, so both
            // paths return the same type.
            return (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new IOException("the TV rejected the app's key");
        }
    }

    private static byte[] sign(RSAPrivateCrtKey key, byte[] token) throws IOException {
        try {
            // NONEwithRSA pads the given bytes without hashing them, so the prefix plus the
            // 20-byte token form the DigestInfo directly.
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(key);
            signature.update(SHA1_INFO);
            signature.update(token);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException("the TV rejected the app's key");
        }
    }

    /**
     * The key in adbd's own format: word count, n0inv, modulus and R^2 mod n as little-endian
     * 32-bit words, and the exponent, in Base64, then a name.
     */
    private static byte[] publicKey(RSAPrivateCrtKey key) {
        BigInteger n = key.getModulus();
        // The word count is fixed at 64, which fits a 2048-bit modulus.
        int words = 2048 / 32;
        BigInteger word = BigInteger.ONE.shiftLeft(32);
        // The buffer holds three single ints (count, n0inv, exponent) and two 64-word arrays: 4 ×
        // (3 + 128) = 524 bytes.
        ByteBuffer b = ByteBuffer.allocate(4 * (3 + 2 * words)).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(words);
        // n0inv is −1/n mod 2^32, taken from n's low 32 bits. n is odd, so the inverse exists.
        b.putInt(n.mod(word).modInverse(word).negate().mod(word).intValue());
        putWords(b, n, words);
        // R is 2^2048, so R² is 2^4096 reduced mod n.
        putWords(b, BigInteger.ONE.shiftLeft(2 * 2048).mod(n), words);
        // The exponent takes a single word, so only its low 32 bits are written.
        b.putInt(key.getPublicExponent().intValue());
        // The Base64 text, a space and a name, NUL-terminated, make up the payload of AUTH
        // PUBLIC_KEY.
        return (Base64.getEncoder().encodeToString(b.array()) + " io.sellanor\0")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void putWords(ByteBuffer b, BigInteger value, int words) {
        for (int i = 0; i < words; i++) {
            // Words are written least significant first, and intValue keeps the low 32 bits of
            // each shift; i = 1 writes bits 32 to 63.
            b.putInt(value.shiftRight(32 * i).intValue());
        }
    }
}
