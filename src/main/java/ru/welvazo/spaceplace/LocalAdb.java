package ru.welvazo.spaceplace;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

final class LocalAdb implements AutoCloseable {
    private static final int CNXN = 0x4e584e43;
    private static final int AUTH = 0x48545541;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int CLSE = 0x45534c43;
    private static final int WRTE = 0x45545257;
    /**
     * Caps each incoming payload and the total output shell collects at 262144 bytes; the same
     * value is sent as the local limit in CNXN.
     */
    private static final int PACKET_LIMIT = 256 * 1024;
    private static final byte[] EMPTY = new byte[0];

    private final Socket socket;
    private final DataInputStream input;
    private final OutputStream output;
    /**
     * Local stream ids start at 1 and only grow, which lets open tell leftover CLSE packets from
     * older streams by a smaller id.
     */
    private int nextChannel = 1;

    private LocalAdb(Socket socket) throws IOException {
        this.socket = socket;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = socket.getOutputStream();
    }

    /**
     * On any failure, including a refused key, the socket is closed and the error is rethrown as
     * an IOException carrying the cause's message. Connecting waits 2500 ms, and each later read
     * may block up to 30000 ms.
     */
    static LocalAdb connect(Context context, int port) throws Exception {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2500);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(30000);
            LocalAdb adb = new LocalAdb(socket);
            adb.authenticate(identity(context));
            return adb;
        } catch (Exception error) {
            socket.close();
            throw new IOException("Локальный ADB недоступен или ключ не подтверждён: " + error.getMessage(), error);
        }
    }

    /**
     * Synchronized so that concurrent first connections create and store only one key pair. A new
     * 2048-bit key with exponent 65537 is saved as Base64 PKCS#8 and X.509 with commit, which
     * blocks and is checked, so the key is stored before it is ever offered.
     */
    private static synchronized KeyPair identity(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("adb-key", Context.MODE_PRIVATE);
        String privateKey = preferences.getString("private", null);
        if (privateKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
            KeyPair pair = generator.generateKeyPair();
            if (!preferences.edit()
                    .putString("private", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()))
                    .putString("public", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()))
                    .commit()) {
                throw new IOException("Не удалось сохранить ключ ADB");
            }
            return pair;
        }
        KeyFactory factory = KeyFactory.getInstance("RSA");
        PrivateKey restored = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        String publicKey = preferences.getString("public", null);
        if (publicKey != null) {
            return new KeyPair(
                    factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))),
                    restored);
        }
        // Rebuild the public key from the stored private key
        BigInteger modulus = factory.getKeySpec(restored, RSAPrivateKeySpec.class).getModulus();
        // CRT keys carry the public exponent; otherwise 65537 is assumed, as for generated keys.
        // The rebuilt key is saved with apply, so a lost write only means it is rebuilt next time.
        BigInteger exponent = restored instanceof RSAPrivateCrtKey
                ? ((RSAPrivateCrtKey) restored).getPublicExponent()
                : RSAKeyGenParameterSpec.F4;
        PublicKey recovered = factory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
        preferences.edit().putString("public", Base64.getEncoder().encodeToString(recovered.getEncoded())).apply();
        return new KeyPair(recovered, restored);
    }

    /**
     * Ends when the daemon replies CNXN with a second field of at least 4096. The first AUTH
     * challenge gets a signature, the second gets the public key, and a third means both were
     * refused. Anything other than CNXN or an AUTH of type 1 with a 20-byte token aborts.
     */
    private void authenticate(KeyPair identity) throws Exception {
        boolean signed = false;
        boolean publicKeySent = false;
        send(CNXN, 0x01000000, PACKET_LIMIT, ascii("host::" + '\0'));
        while (true) {
            Packet response = receive();
            if (response.command == CNXN && response.second >= 4096) return;
            if (response.command != AUTH || response.first != 1 || response.data.length != 20) {
                throw new IOException("Несовместимый протокол ADB");
            }
            if (!signed) {
                // DER DigestInfo prefix for SHA-1, followed by the 20-byte token
                byte[] header = new byte[]{0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
                // The token is treated as an already computed SHA-1 digest: prefixing DigestInfo
                // and signing with NONEwithRSA yields a PKCS#1 v1.5 signature without hashing the
                // token again.
                byte[] digest = new byte[header.length + response.data.length];
                System.arraycopy(header, 0, digest, 0, header.length);
                System.arraycopy(response.data, 0, digest, header.length, response.data.length);
                Signature signature = Signature.getInstance("NONEwithRSA");
                signature.initSign(identity.getPrivate());
                signature.update(digest);
                send(AUTH, 2, 0, signature.sign());
                signed = true;
            } else if (!publicKeySent) {
                send(AUTH, 3, 0, adbPublicKey((RSAPublicKey) identity.getPublic()));
                publicKeySent = true;
            } else {
                throw new IOException("ADB отклонил ключ SpacePlace");
            }
        }
    }

    // Encodes the key in adb's format: word count, n0inv, modulus, R^2 mod n, exponent
    private static byte[] adbPublicKey(RSAPublicKey key) {
        BigInteger modulus = key.getModulus();
        BigInteger radix = BigInteger.ONE.shiftLeft(32);
        // 524 bytes = 4 + 4 + 256 modulus bytes + 256 bytes of R^2 + 4, little-endian; 64 words of
        // 32 bits fit only a 2048-bit modulus. n0inv is −n⁻¹ mod 2^32, taken as the low 32 bits of
        // the negated inverse.
        ByteBuffer data = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(64)
                .putInt(modulus.modInverse(radix).negate().intValue());
        // With R = 2^2048, R^2 mod n equals 2^4096 mod n.
        BigInteger r = BigInteger.ONE.shiftLeft(4096).mod(modulus);
        for (BigInteger value : new BigInteger[]{modulus, r}) {
            for (int index = 0; index < 256; index++) {
                // Writes the value's bytes least significant first: for 0x0102 the first two bytes
                // are 0x02 and 0x01, then zeros up to 256.
                data.put(value.shiftRight(index * 8).byteValue());
            }
        }
        data.putInt(key.getPublicExponent().intValue());
        return ascii(Base64.getEncoder().encodeToString(data.array()) + " SpacePlace@head-unit" + '\0');
    }

    /**
     * For output "ok" the stream ends with "\n" + marker + "0\n"; lastIndexOf finds the marker,
     * result becomes "ok" and status "0". Any other status throws with the trimmed output as the
     * message. The \n before the marker keeps it on its own line when the output has no trailing
     * newline.
     */
    String shell(String command) throws IOException {
        // Unique marker after which the command's exit status is printed
        String marker = "SPACEPLACE_EXIT_" + UUID.randomUUID().toString().replace("-", "") + ":";
        Channel channel = open("shell:" + command + "; printf '\\n" + marker + "%s\\n' $?");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] chunk;
            while ((chunk = channel.read()) != null) {
                // Output beyond 256 KiB aborts; the finally still closes the stream.
                if (out.size() + chunk.length > PACKET_LIMIT) throw new IOException("Слишком длинный ответ ADB");
                out.write(chunk, 0, chunk.length);
            }
        } finally {
            channel.close();
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        int index = text.lastIndexOf(marker);
        if (index < 0) throw new IOException("ADB не вернул статус команды");
        String result = text.substring(0, index).trim();
        String status = text.substring(index + marker.length()).trim();
        if (!status.equals("0")) throw new IOException(result.isEmpty() ? "Android отклонил операцию" : result);
        return result;
    }

    /**
     * Each embedded single quote becomes '\'' so that it's turns into 'it'\''s'.
     */
    static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Expects OKAY whose second field echoes the new local id; its first field is the daemon's id
     * for the stream. CLSE packets for smaller local ids, left from earlier streams, are skipped
     * meanwhile.
     */
    private Channel open(String destination) throws IOException {
        int local = nextChannel++;
        send(OPEN, local, 0, ascii(destination + '\0'));
        Packet response = receive();
        while (response.command == CLSE && response.second > 0 && response.second < local) response = receive();
        if (response.command != OKAY || response.second != local) throw new IOException("ADB отклонил канал");
        return new Channel(local, response.first);
    }

    private void send(int command, int first, int second, byte[] data) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        // Six little-endian ints: command, two arguments, payload length, unsigned byte sum of the
        // payload and the bitwise complement of the command.
        header.putInt(command).putInt(first).putInt(second).putInt(data.length).putInt(checksum(data)).putInt(~command);
        output.write(header.array());
        output.write(data);
        output.flush();
    }

    private Packet receive() throws IOException {
        byte[] header = new byte[24];
        input.readFully(header);
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = buffer.getInt();
        int first = buffer.getInt();
        int second = buffer.getInt();
        int length = buffer.getInt();
        int sum = buffer.getInt();
        int magic = buffer.getInt();
        // Rejected before any payload buffer is allocated, so a bad length cannot force a huge
        // allocation.
        if (magic != ~command || length < 0 || length > PACKET_LIMIT) throw new IOException("Некорректный заголовок ADB");
        byte[] data = new byte[length];
        input.readFully(data);
        if (sum != checksum(data)) throw new IOException("Некорректная сумма пакета ADB");
        return new Packet(command, first, second, data);
    }

    private static int checksum(byte[] value) {
        int sum = 0;
        // Masking makes bytes unsigned, so {0xFF, 0x01} sums to 256 rather than 0.
        for (byte next : value) sum += next & 0xff;
        return sum;
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private static final class Packet {
        final int command;
        final int first;
        final int second;
        final byte[] data;
        Packet(int command, int first, int second, byte[] data) {
            this.command = command;
            this.first = first;
            this.second = second;
            this.data = data;
        }
    }

    /**
     * Incoming packets must carry the ids as (remote, local) and outgoing ones send them as
     * (local, remote).
     */
    private final class Channel {
        final int local;
        final int remote;
        boolean closed;

        Channel(int local, int remote) {
            this.local = local;
            this.remote = remote;
        }

        /**
         * Returns one WRTE payload, or null once the daemon sends CLSE, which is answered with a
         * CLSE of its own. Every payload is acknowledged with OKAY so the daemon may send the next
         * one.
         */
        byte[] read() throws IOException {
            Packet packet = receive();
            verify(packet);
            if (packet.command == CLSE) {
                close();
                return null;
            }
            if (packet.command != WRTE) throw new IOException("Некорректный ответ канала ADB");
            send(OKAY, local, remote, EMPTY);
            return packet.data;
        }

        void verify(Packet packet) throws IOException {
            if (packet.first != remote || packet.second != local) throw new IOException("Некорректный канал ADB");
        }

        /**
         * The flag makes a second call, such as the finally in shell after read already handled
         * CLSE, send nothing.
         */
        void close() throws IOException {
            if (!closed) {
                closed = true;
                send(CLSE, local, remote, EMPTY);
            }
        }
    }
}
