/*
 * Runs an FTPS server rooted at the process's working directory, with one user manager and one
 * server instance held in static fields. The static block puts the password matcher into a
 * properties-based user manager before any user exists. createUser and removeUser change that
 * manager, and createServer builds the keystore, the listener and the server. start, isRunning and
 * closeAndDestroy then act on that server. createServer must run before start, because start uses
 * the field it sets; closeAndDestroy clears that field again, so isRunning then reports false.
 */
package de.selbero.minecraftserverremote.FTPServer;

import de.selbero.minecraftserverremote.MinecraftServerRemote;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class Server {

    /**
     * Locks both the PKCS12 file and its key entry, and createServer both writes and reads the
     * keystore with it, so changing it leaves an existing keystore.p12 unreadable.
     */
    private static final String PASSWORD = "MinecraftServerRemote";

    /**
     * Null until createServer runs and again after closeAndDestroy.
     */
    private static FtpServer server;

    /**
     * Kept across rebuilds: its user manager is set once in the static block, and each
     * createServer call adds a listener named default to this same factory.
     */
    private static final FtpServerFactory factory = new FtpServerFactory();

    // the stored passwords are salted SHA-512 crypts, or md5s of earlier versions: kept as they are, compared with what is typed
    public static final ClearTextPasswordEncryptor PASSWORDS = new ClearTextPasswordEncryptor() {
        @Override
        public boolean matches(String passwordToCheck, String storedPassword) {
            // For a stored value starting with $6$, Crypt.crypt is given the whole stored string
            // as salt, so it reuses that salt and must reproduce the stored string exactly. Any
            // other stored value is compared with the md5 hex of the typed password. The parent's
            // plain comparison makes the final decision.
            return super.matches(storedPassword.startsWith("$6$") ? Crypt.crypt(passwordToCheck, storedPassword)
                    : DigestUtils.md5Hex(passwordToCheck), storedPassword);
        }
    };

    static {
        PropertiesUserManagerFactory userManager = new PropertiesUserManagerFactory();
        // Set before createUserManager so that the manager it builds checks logins with the
        // matcher above.
        userManager.setPasswordEncryptor(PASSWORDS);
        factory.setUserManager(userManager.createUserManager());
    }

    public static void createUser(String name, String password) throws FtpException, IOException {
        BaseUser user = new BaseUser();
        user.setName(name);
        // With a null password, the hash already stored under Webserver.users.NAME in the plugin
        // config is reused as it is. Otherwise Crypt.crypt with no salt makes a SHA-512 crypt with
        // a random salt, which starts with $6$ and so takes the first branch of PASSWORDS.
        user.setPassword(password == null
                ? MinecraftServerRemote.getPlugin().getConfig().getString("Webserver.users." + name) : Crypt.crypt(password));
        // Every user gets the same home, the canonical current working directory, and
        // WritePermission lets them write there.
        user.setHomeDirectory(new File(".").getCanonicalPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
    }

    public static void removeUser(String name) throws FtpException {
        factory.getUserManager().delete(name);
    }

    public static void createServer(int port) throws IOException, GeneralSecurityException, OperatorCreationException {
        File keystore = new File("plugins/MinecraftServerRemote/cert/keystore.p12");
        // The key and certificate are only generated when the file is missing, so later calls
        // reuse the same certificate.
        if (!keystore.exists()) {
            // a self-signed certificate for explicit FTPS
            KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            X500Name name = new X500Name("CN=MinecraftServerRemote");
            long now = System.currentTimeMillis();
            // The serial is the current time in milliseconds, and the validity is 3650 days: 3650
            // * 86400000 is 315360000000 ms, which the L suffix keeps in long arithmetic, since it
            // does not fit in an int.
            Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now), new Date(now), new Date(now + 3650 * 86400000L), name, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading from a null stream initialises an empty store; setKeyEntry throws
            // KeyStoreException on a store that was never loaded.
            store.load(null, null);
            store.setKeyEntry("msr", keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {certificate});
            try (OutputStream out = new FileOutputStream(keystore)) {
                store.store(out, PASSWORD.toCharArray());
            }
        }
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore);
        ssl.setKeystorePassword(PASSWORD);
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        // Implicit SSL stays at its default of off, so clients connect in plain text and upgrade
        // with AUTH TLS.
        listener.setSslConfiguration(ssl.createSslConfiguration());
        factory.addListener("default", listener.createListener());
        // The server is only built here; start has to be called separately.
        server = factory.createServer();
    }

    public static void start() throws FtpException {
        server.start();
    }

    public static boolean isRunning() {
        // False before createServer, after closeAndDestroy, and once the built server reports that
        // it has stopped.
        return server != null && !server.isStopped();
    }

    public static void closeAndDestroy() throws IOException {
        server.stop();
        server = null;
    }
}
