/*
 * Maintains three kinds of RSA key stores for one controller: a self-signed D2D certificate
 * authority (ca.jks plus an exported ca.pem), a per-controller SSL trust store whose certificate
 * is issued by that authority through a PEM-encoded signing request, and a web server keystore
 * imported from PEM files. The ensure methods load a store, check the stored certificate's common
 * name, validity and CA signature, and on any failure regenerate the store and then call
 * themselves again to re-check the result. The CA store must exist before a trust store can be
 * issued, because signing reads ca.jks and verification reads ca.pem. All stores live under the
 * maintenance folder's local base, and each keeps its entry under the distribution name as alias.
 */
package de.prinonor.powerfolder.server.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.cache.ServerServices;
import de.prinonor.powerfolder.server.web.base.WebUrls;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * Create d2d certificates.
 */
public class CertificateManager extends PFComponent {

    /**
     * Weak hashmap of instances, weakly linked up to their controllers.
     */
    private static final Map<Controller, CertificateManager> instances = new WeakHashMap<Controller, CertificateManager>();

    private static final String SSL_PROTOCOL = "SSL";

    private static final String CITY = "Dusseldorf";
    private static final String STATE = "NRW";
    private static final String COUNTRY = "Germany";

    /**
     * Used both for key pair generation and as the RSA half of the signature algorithm below, so
     * changing one without the other breaks signing.
     */
    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Both CA paths are relative to the maintenance folder's local base and share the d2d
     * directory; the PEM copy is what verification reads, while the JKS holds the private key used
     * for signing.
     */
    public static final String CA_CERTIFICATE_FILE = "d2d/ca.pem";
    public static final String CA_KEYSTORE_FILE = "d2d/ca.jks";

    /**
     * Applies to the CA key pair and to freshly created trust store key pairs; updateCertificate
     * keeps whatever key size the existing entry already has.
     */
    private static final int KEY_SIZE = 2048;

    /**
     * Measured in seconds, so callers multiply by 1000 before adding to currentTimeMillis:
     * 365*24*60*60 = 31,536,000 s, and TEN_YEARS is 315,360,000 s.
     */
    private static final long ONE_YEAR = 365 * 24 * 60 * 60;
    private static final long TEN_YEARS = 10 * ONE_YEAR;

    /**
     * The password for the SSL stores.
     */
    public static final String PASSWORD = "password";

    /** Server certificate. */
    public static final String SERVER_CERTIFICATE_FILE = "ssl/server.crt.pem";

    /** Server key. */
    public static final String SERVER_KEY_FILE = "ssl/server.key.pem";

    /**
     * Written by importSslCertificate and returned by getServerKeyStorePath; unlike the D2D stores
     * it is protected by PASSWORD rather than an empty password.
     */
    public static final String SERVER_KEYSTORE_FILE = "ssl/server.jks";

    /**
     * Private so that instances come only from getInstance, which keeps exactly one per
     * controller.
     */
    private CertificateManager(Controller controller) {
        super(controller);
    }

    /**
     * Synchronized so that two threads asking for the same controller cannot both create a
     * manager.
     */
    public static synchronized CertificateManager getInstance(
        Controller controller) {
        Reject.ifNull(controller, "Controller is null");

        // Registers Bouncy Castle on every call; Security.addProvider does nothing when a provider
        // with the same name is already installed, so repeated calls are harmless and the "BC"
        // name used below resolves.
        Security.addProvider(new BouncyCastleProvider());

        // The map is weak on the controller, so a manager is dropped once its controller is no
        // longer reachable.
        return instances.computeIfAbsent(controller, CertificateManager::new);
    }

    /**
     * Verify the certificate.
     *
     * Criteria are:
     * 1) CN must be the server's hostname in the web config.
     * 2) Certificate validity date must not be expired.
     * 3) Certificate must be signed by the D2D CA.
     *
     * @param certificate
     * @param required
     *            The hostname that must match the CN in the certificate
     * @return true if the certificate is signed by the D2D CA certificate and is not expired and the CN matches the required common name.
     */
    private boolean verifyCertificate(X509Certificate certificate,
                                      String required) {

        // Only a server has the maintenance folder that holds the CA files, so on any other node
        // every certificate is reported invalid.
        if (getController().getMySelf().isServer()) {

            Path caCertPath = ServerServices.getInstance(getController()).getServerFolder()
                .getMaintenanceFolder().getLocalBase().resolve(CA_CERTIFICATE_FILE);
            // The CA certificate is read from the PEM export, not from ca.jks, so a CA keystore
            // without its ca.pem fails verification here.
            if (!Files.notExists(caCertPath)) {

                X509Certificate caCert = null;
                try (BufferedReader br = new BufferedReader(new InputStreamReader
                    (new FileInputStream(caCertPath.toString()), "UTF-8"))) {
                    // The whole file is read into a string first and then parsed; the first PEM
                    // object is cast to a certificate holder, so a file starting with another
                    // object type fails on the cast rather than with a parse error.
                    StringReader sr = new StringReader(IOUtils.toString(br));
                    PEMParser pemParser = new PEMParser(sr);
                    Security.addProvider(new BouncyCastleProvider());
                    caCert = new JcaX509CertificateConverter().setProvider("BC")
                        .getCertificate((X509CertificateHolder) pemParser.readObject());
                }
                catch (CertificateException | IOException e) {
                    logSevere(e.getClass().getSimpleName() + " thrown during D2D certificate check", e);
                    return false;
                }
                if (caCert == null) {
                    logSevere("Cannot read D2D CA certificate");
                    return false;
                }

                Properties properties = new Properties();
                // The subject DN such as "CN=host, OU=SSL, O=dist, C=country" becomes one line per
                // attribute once each comma turns into a newline, and Properties skips the leading
                // space of each following line, so getProperty("CN") yields "host".
                try {
                    properties.load(new StringReader(certificate.getSubjectDN().toString().replace(",", "\n")));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                String cn = properties.getProperty("CN");
                // The required name is the host of the resolved web URL, so changing the
                // configured web address makes every stored certificate fail this check and forces
                // a reissue.
                if (cn.equals(required)) {

                    // Check for expiration first
                    try {
                        // checkValidity compares against the current time; a certificate not yet
                        // valid is caught here too and logged with the same expiry message.
                        certificate.checkValidity();
                    } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                        logInfo("D2D SSL certificate is expired");
                        return false;
                    }

                    // If expiration is ok, then check that it is signed by the CA cert
                    try {
                        // For the self-signed CA certificate this also succeeds, because it is
                        // verified against its own public key as exported in ca.pem; that is how
                        // ensureCaTrustStore reuses this method.
                        certificate.verify(caCert.getPublicKey());
                        return true;
                    } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
                        logFine("D2D SSL certificate is invalid", e);
                        return false;
                    }
                }
                else {
                    logSevere("D2D Certificate signing error: Common name in certificate " + cn
                        + " does not match required common name " + required);
                    return false;
                }
            }
            else {
                logSevere("Cannot get CA certificate");
                return false;
            }
        }
        return false;
    }

    /**
     * Create a single SSL certificate.
     *
     * @param publicKey
     * @param privateKey
     * @return An X509Certificate
     */
    private X509Certificate createSslCertificate(PublicKey publicKey,
                                                 PrivateKey privateKey) {
        // The distribution name becomes the O attribute of the subject and is also the alias under
        // which every store in this class keeps its entry.
        String distName = getController().getDistribution().getName();
        String commonName;
        try {
            // Get the host name from the web url.
            URL url = new URL(WebUrls.resolveUrl(getController(), ""));
            commonName = url.getHost();
        } catch (MalformedURLException e) {
            logSevere("D2D SSL certificate error: Cannot get domain name.");
            return null;
        }

        JcaPKCS10CertificationRequestBuilder builder;

        // Produces, for example, "C=<country>, O=<dist>, OU=SSL, CN=example.org";
        // verifyCertificate later extracts the CN from exactly this format.
        String principal = "C=" + COUNTRY + ", O=" + distName +
                ", OU=SSL, CN=" + commonName;

        builder = new JcaPKCS10CertificationRequestBuilder(
            new X500Principal(principal), publicKey);

        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM);

        try {
            ContentSigner signer = csBuilder.build(privateKey);
            if (signer == null) {
                logSevere("Error during D2D certificate signing request.");
                return null;
            }

            // The request is serialized to PEM text because signCertificateRequest is public and
            // takes PEM, so the same code path serves local and externally supplied requests.
            StringWriter stringWriter = new StringWriter();
            JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
            PKCS10CertificationRequest csr = builder.build(signer);
            pemWriter.writeObject(csr);
            pemWriter.close();
            stringWriter.close();

            String sCsr = stringWriter.toString();
            // Passing commonName as the required name makes the CN check inside
            // signCertificateRequest pass for requests built here.
            String sCert = signCertificateRequest(sCsr, commonName);
            if (sCert == null) {
                logWarning("D2D SSL certificate error: Cannot sign CSR.");
                return null;
            }

            // The signed certificate returns as PEM text and is parsed back into an
            // X509Certificate; its public key is the one passed in, so it pairs with privateKey.
            PEMParser pemParser = new PEMParser(new StringReader(sCert));
            Security.addProvider(new BouncyCastleProvider());
            X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC")
                    .getCertificate((X509CertificateHolder) pemParser.readObject());
            return cert;

        } catch (IOException | NullPointerException | CertificateException | OperatorCreationException e) {
            logSevere(e.getClass().getSimpleName() + " thrown during D2D certificate creation", e);
            return null;
        }
    }

    /**
     * Issues a one-year leaf certificate for a PEM signing request, signed with the CA key from
     * ca.jks, and returns it as PEM text, or null if the CN differs from required, the CA entry is
     * missing or any step throws.
     */
    public String signCertificateRequest(String csr, String required) {

        Security.addProvider(new BouncyCastleProvider());

        PEMParser pemParser = new PEMParser(new StringReader(csr));
        Path caKeyPath = ServerServices.getInstance(getController()).getServerFolder()
            .getMaintenanceFolder().getLocalBase().resolve(CA_KEYSTORE_FILE);
        // The CA keystore is opened before the request is parsed, so a missing ca.jks is reported
        // as FileNotFoundException even when the request itself would be rejected.
        try (FileInputStream instream = new FileInputStream(caKeyPath.toString())) {
            // Check common name vs. required
            JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(
                (PKCS10CertificationRequest) pemParser.readObject());
            Properties properties = new Properties();
            // Same comma-to-newline trick as in verifyCertificate, applied to the request subject,
            // to pull out the CN.
            properties.load(new StringReader(request.getSubject().toString().replace(",", "\n")));
            String cn = properties.getProperty("CN");
            if (cn.equals(required)) {
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(instream, new char[0]);

                // Alias and key password follow the convention of createCaCertificate: the
                // distribution name and an empty password.
                X509Certificate caCert = (X509Certificate) ks.
                    getCertificate(getController().getDistribution().getName());
                if (caCert != null) {

                    PrivateKey caKey = (PrivateKey) ks.getKey(
                        getController().getDistribution().getName(), new char[0]);

                    // A random 32-bit positive serial, so values range from 0 to 4,294,967,295.
                    BigInteger serial = new BigInteger(32, new SecureRandom());

                    // Starting validity one minute in the past keeps a peer whose clock runs
                    // slightly behind from rejecting the certificate as not yet valid.
                    Date from = new Date(System.currentTimeMillis() - 1 * 60 * 1000);   // Offset 1 minute into past but don't worry about localized timezones
                    Date to = new Date(System.currentTimeMillis() + ONE_YEAR * 1000);
                    // Passing caCert makes its subject the issuer, which is what
                    // certificate.verify with the CA public key later relies on.
                    JcaX509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(
                            caCert,
                            serial,
                            from, to,
                            request.getSubject(),
                            request.getPublicKey());

                    JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
                    // Marks the certificate as an end entity that may not sign other certificates,
                    // and limits key use to signatures and key encipherment as used by TLS.
                    certGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                            .addExtension(Extension.subjectKeyIdentifier, false, extUtils.createSubjectKeyIdentifier(request.getPublicKey()))
                            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));

                    ContentSigner certSigner = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                            .setProvider("BC").build(caKey);
                    X509Certificate certBc = new JcaX509CertificateConverter()
                            .setProvider("BC")
                            .getCertificate(certGen.build(certSigner));
                    // Checks the fresh signature against the CA public key before it is returned;
                    // a mismatch throws and ends in the generic catch, returning null.
                    certBc.verify(caCert.getPublicKey());

                    try (StringWriter stringWriter = new StringWriter();) {
                        JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
                        pemWriter.writeObject(certBc);
                        pemWriter.close();
                        stringWriter.close();
                        return stringWriter.toString();
                    }
                } else {
                    return null;
                }
            } else {
                logSevere("D2D Certificate signing error: Common name in CSR " + cn
                    + " does not match required common name " + required);
                return null;
            }
        } catch (FileNotFoundException e) {
            logWarning("No D2D SSL CA trust store found.");
            return null;
        } catch (Exception e) {
            logSevere(e.getClass().getSimpleName() + " thrown during D2D certificate signing", e);
            return null;
        }
    }

    /**
     * Reissues the trust store certificate while keeping the existing key pair, then rewrites the
     * store; when no entry exists or the store cannot be read, falls back to building a new store
     * and re-running ensureTrustStore.
     */
    private boolean updateCertificate() {

        try (FileInputStream instream = new FileInputStream(
            getController().getSslTrustStoreFile().toString())) {

            KeyStore keyStore = KeyStore.getInstance("JKS");

                // The D2D stores use an empty password both for the store and for the key entry.
                keyStore.load(instream, new char[0]);
                instream.close();

                X509Certificate cert = (X509Certificate) keyStore.
                    getCertificate(getController().getDistribution().getName());
                if (cert != null) {
                    PublicKey publicKey = cert.getPublicKey();
                    PrivateKey privateKey =
                        (PrivateKey) keyStore.getKey(getController().getDistribution().getName(), new char[0]);

                    // A new CSR is signed for the current web host, so a host change is handled
                    // without generating a new key.
                    cert = createSslCertificate(publicKey, privateKey);
                    Certificate[] certChain = new X509Certificate[] { cert };
                    // setKeyEntry replaces the old entry under the same alias, so the store ends
                    // up holding only the reissued chain of length one.
                    keyStore.setKeyEntry(getController().getDistribution().getName(), privateKey, new char[0], certChain);

                    FileOutputStream os = new FileOutputStream(
                        getController().getSslTrustStoreFile().toString());
                    keyStore.store(os, new char[0]);
                    os.close();
                } else {
                    logInfo("Creating new D2D SSL truststore. No old certificate found.");
                    return createTrustStore() && ensureTrustStore();
                }
        }
        catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException | UnrecoverableKeyException e) {
            logInfo("Creating new D2D SSL truststore", e);
            if (createTrustStore()) {
                return ensureTrustStore();
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true once the trust store holds a certificate that verifyCertificate accepts;
     * otherwise it creates or reissues it, and each create path calls this method again to verify
     * the new result.
     */
    public boolean ensureTrustStore() {

        Path caCertFile = ServerServices.getInstance(getController()).getServerFolder().
            getMaintenanceFolder().getLocalBase().resolve(CA_CERTIFICATE_FILE);
        // Without ca.pem verification cannot succeed, so the method stops here instead of
        // regenerating a store that would fail again.
        if(Files.notExists(caCertFile)) {
            logWarning("Cannot get D2D CA certificate. To activate D2D for peer-to-peer see https://wiki.example/display/DOCS/Activate+D2D+Protocol");
            return false;
        }

        try (FileInputStream instream = new FileInputStream(
            getController().getSslTrustStoreFile().toString())) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
                keyStore.load(instream, new char[0]);
                instream.close();

                X509Certificate cert = (X509Certificate) keyStore.
                    getCertificate(getController().getDistribution().getName());
                // An empty or foreign store has no entry under the alias, which is handled like a
                // missing store.
                if (cert == null) {
                    logInfo("Creating new D2D SSL truststore. No old certificate found.");
                    return createTrustStore() && ensureTrustStore();
                }

                URL url = new URL(WebUrls.resolveUrl(getController(), ""));
                String hostname = url.getHost();
                // A failed check covers a wrong host, expiry or a CA change; updateCertificate
                // reuses the existing key and only reissues the certificate.
                if (verifyCertificate(cert, hostname)) {
                    return true;
                }
                else {
                    logInfo("Updating D2D SSL certificate");
                    return updateCertificate();
                }
        }
        catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            logInfo("Creating new D2D SSL truststore", e);
            return createTrustStore() && ensureTrustStore();
        }
    }

    /**
     * Makes sure ca.jks holds a self-signed CA whose CN matches the web host and which verifies
     * against ca.pem, regenerating the CA and re-checking until either the check passes or
     * creation fails.
     */
    public boolean ensureCaTrustStore() {

        Path caKeyPath = ServerServices.getInstance(getController()).getServerFolder().
            getMaintenanceFolder().getLocalBase().resolve(CA_KEYSTORE_FILE);
        boolean notExists = Files.notExists(caKeyPath);
        try {
            // The short-circuit skips Files.size when the file is missing; a zero-length file
            // counts as missing because an empty keystore stream cannot be loaded.
            notExists = notExists || Files.size(caKeyPath) ==0;
        } catch (IOException e) {
            // Files.size can still throw, for instance if the file vanishes between the two
            // checks; that case is treated like a missing store.
            return createCaCertificate() && ensureCaTrustStore();
        }
        if(notExists) {
            logInfo("Creating new D2D SSL CA truststore. File not found.");
            return createCaCertificate() && ensureCaTrustStore();
        }

        try (InputStream instream = Files.newInputStream(caKeyPath)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(instream, new char[0]);
            instream.close();

            X509Certificate cert = (X509Certificate) keyStore.
                    getCertificate(getController().getDistribution().getName());
            if (cert != null) {
                URL url = new URL(WebUrls.resolveUrl(getController(), ""));
                String hostname = url.getHost();
                // The CA certificate is checked against its own PEM copy, so a ca.jks and ca.pem
                // that were generated separately also count as invalid and are regenerated.
                if (verifyCertificate(cert, hostname)) {
                    return true;
                }
                logInfo("Creating new D2D SSL CA truststore. Common name mismatches the certificate's common name.");
                return createCaCertificate() && ensureCaTrustStore();
            }
            else {
                logInfo("Creating new D2D SSL CA truststore. No old certificate found.");
                return createCaCertificate() && ensureCaTrustStore();
            }
        }
        catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            logInfo("Creating new D2D SSL CA truststore", e);
            return createCaCertificate() && ensureCaTrustStore();
        }
    }

    /**
     * Builds a fresh trust store with a new RSA key pair and a CA-issued certificate, overwriting
     * any existing file; returns false if signing fails or writing throws.
     */
    public boolean createTrustStore() {
        try {
            try (FileOutputStream fos = new FileOutputStream(
                getController().getSslTrustStoreFile().toString());)
            {
                // No provider is named here, so the default JCA provider generates the key, unlike
                // createCaCertificate which asks for Bouncy Castle.
                KeyPairGenerator generator =
                    KeyPairGenerator.getInstance(KEY_ALGORITHM);
                generator.initialize(KEY_SIZE, new SecureRandom());
                KeyPair keyPair = generator.generateKeyPair();
                X509Certificate cert = createSslCertificate(keyPair.getPublic(),
                    keyPair.getPrivate());
                // A null certificate means createSslCertificate already logged why signing failed,
                // for example a missing CA keystore or web URL.
                if (cert == null) {
                    logWarning("Cannot create D2D SSL trust store.");
                    return false;
                }
                Certificate[] certChain = new X509Certificate[] { cert };
                KeyStore keyStore = KeyStore.getInstance("JKS");
                // Loading with a null stream initializes an empty keystore, which is required
                // before entries can be set.
                keyStore.load(null, null);
                keyStore.setKeyEntry(getController().getDistribution().getName(),
                        keyPair.getPrivate(), new char[0], certChain);
                keyStore.store(fos, new char[0]);
                fos.close();
            }
            return true;
        }
        catch (IOException | NullPointerException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            logSevere(e.getClass().getSimpleName() + " thrown during D2D SSL truststore creation", e);
        }
        return false;
    }

    /**
     * Generates a new self-signed CA valid for ten years, with the web host as CN, writes it with
     * its private key to ca.jks and its certificate alone to ca.pem, and then lets the maintenance
     * folder pick up the PEM file.
     */
    public boolean createCaCertificate() {
        Path caKeyPath = ServerServices.getInstance(getController()).getServerFolder().
            getMaintenanceFolder().getLocalBase().resolve(CA_KEYSTORE_FILE);
        // createDirectory creates only one level, so the maintenance folder's local base must
        // already exist.
        if (Files.notExists(caKeyPath.getParent())) {
            try {
                Files.createDirectory(caKeyPath.getParent());
            } catch (IOException e) {
                logSevere("Cannot create D2D CA certificate directory");
                return false;
            }
        }

        // The web URL supplies the CN; without it there is no host name to put in the CA
        // certificate.
        if (StringUtils.isBlank(WebUrls.resolveUrl(getController(), ""))) {
            logWarning("Cannot create D2D CA certificate without web url");
            return false;
        }

        Folder folder = ServerServices.getInstance(getController()).getServerFolder().getMaintenanceFolder();
        Path caPemPath = folder.getLocalBase().resolve(CA_CERTIFICATE_FILE);

        try (FileOutputStream fos = new FileOutputStream
                (caKeyPath.toString())){

            KeyPairGenerator generator =
                    KeyPairGenerator.getInstance(KEY_ALGORITHM, "BC");
            generator.initialize(KEY_SIZE, new SecureRandom());
            KeyPair keyPair = generator.generateKeyPair();
            PrivateKey privateKey = keyPair.getPrivate();

            String commonName = new URL(WebUrls.resolveUrl(getController(), "")).getHost();
            // Subject and issuer are the same name, which is what makes the certificate
            // self-signed.
            X500Name name = new X500Name("CN=" + commonName);

            Date from = new Date(System.currentTimeMillis() - 1 * 60 * 1000);   // Offset 1 minute into past but don't worry about localized timezones
            Date to = new Date(System.currentTimeMillis() + TEN_YEARS * 1000);
            // A random 64-bit serial, so values range from 0 to 2^64 - 1.
            BigInteger serial = new BigInteger(64, new SecureRandom());

            X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder
                    (name, serial, from, to, name, keyPair.getPublic());

            X509CertificateHolder certHolder = certGen
                    .build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                    .build(privateKey));

            X509Certificate cert = new JcaX509CertificateConverter()
                    .setProvider("BC").getCertificate(certHolder);

            // Confirms the self-signature with the matching public key; a failure throws into the
            // catch and the method returns false.
            cert.verify(keyPair.getPublic());

            X509Certificate[] certChain = new X509Certificate[] { cert };
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(null, null);
            ks.setKeyEntry(getController().getDistribution().getName(),
                    keyPair.getPrivate(), new char[0], certChain);
            ks.store(fos, new char[0]);
            fos.close();

            Path caPemDir = caPemPath.getParent();
            if (caPemDir == null) {
                logSevere("Cannot get D2D CA certificate directory");
                return false;
            }
            if (Files.notExists(caPemDir)) {
                Files.createDirectories(caPemDir);
            }
            X509Certificate x509Certificate = certChain[0];
            // The PEM export is written after the keystore, so both describe the same key pair;
            // verifyCertificate and ensureTrustStore read this file.
            PrintWriter writer = new PrintWriter(caPemPath.toString(), "UTF-8");
            JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
            pemWriter.writeObject(x509Certificate);
            pemWriter.close();
            writer.close();

            logInfo("Successfuly generated new D2D CA certificate: " + cert);

        }
        catch (Exception e) {
            logSevere(e.getClass().getSimpleName() + " thrown during D2D SSL CA truststore creation", e);
            return false;
        }

        // Runs only after both files are written; it registers the new ca.pem with the maintenance
        // folder, whose content may be synchronized to other members.
        folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, caPemPath));
        return true;
    }

    /**
     * Returns "Valid until" followed by the CA's expiry date in day.month.four-digit-year form
     * when the CA in ca.jks verifies against ca.pem for the current web host, and "Invalid" in
     * every other case, including any exception.
     */
    public String getCaCertificateStatus() {
        Path caKeyPath = ServerServices.getInstance(getController()).getServerFolder().
            getMaintenanceFolder().getLocalBase().resolve(CA_KEYSTORE_FILE);
        // Only the directory is checked here; a missing keystore file inside it throws on open and
        // also yields "Invalid".
        if (Files.notExists(caKeyPath.getParent())) {
            return "Invalid";
        }

        try (FileInputStream instream = new FileInputStream(
                caKeyPath.toString())) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(instream, new char[0]);
            instream.close();

            X509Certificate cert = (X509Certificate) keyStore.
                    getCertificate(getController().getDistribution().getName());
            if (cert != null) {
                URL url = new URL(WebUrls.resolveUrl(getController(), ""));
                String hostname = url.getHost();
                if (verifyCertificate(cert, hostname)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                    return "Valid until " + dateFormat.format(cert.getNotAfter());
                }
                return "Invalid";
            }
            else {
                return "Invalid";
            }
        }
        catch (Exception e) {
            return "Invalid";
        }
    }

    /**
     * Imports the server certificate and key into the server keystore.
     */
    public void init() {
        // Both init and getServerKeyStorePath resolve the same keystore location that
        // importSslCertificate writes.
        Path keystorePath = ServerServices.getInstance(getController()).getServerFolder().
            getMaintenanceFolder().getLocalBase().resolve(SERVER_KEYSTORE_FILE);

        importSslCertificate();
    }

    /**
     * Converts the PEM key and certificate files into a fresh server keystore; if either file is
     * missing it returns early and leaves any existing keystore in place.
     */
    private void importSslCertificate() {

        logFine("Importing new SSL web certificate...");
        Path server = ServerServices.getInstance(getController()).getServerFolder().
            getMaintenanceFolder().getLocalBase();
        Path keystorePath = server.resolve(SERVER_KEYSTORE_FILE);
        Path certPath = server.resolve(SERVER_CERTIFICATE_FILE);
        Path keyPath = server.resolve(SERVER_KEY_FILE);
        if (Files.notExists(certPath)) {
            logFine("Cannot find SSL certificate file " + certPath);
            return;
        }
        if (Files.notExists(keyPath)) {
            logInfo("Cannot find SSL key file " + keyPath);
            return;
        }
        try {
            // The old keystore is removed before reading the PEM files, so after a failed parse
            // below no keystore remains at this path.
            Files.deleteIfExists(keystorePath);
        }
        catch(IOException e) {
            logSevere("Unable to delete and recreated " + keystorePath, e);
            return;
        }

        Security.addProvider(new BouncyCastleProvider());
        try (BufferedReader keyReader = Files.newBufferedReader(keyPath);
             BufferedReader certReader = Files.newBufferedReader(certPath);
             OutputStream keyStoreOut = Files.newOutputStream(keystorePath);
        ) {
            PEMParser keyParser = new PEMParser(keyReader);
            PrivateKey privateKey = null;
            JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter().setProvider("BC");
            Object keyObject = keyParser.readObject();
            // A traditional PEM key such as "RSA PRIVATE KEY" parses as a key pair, while PKCS#8
            // "PRIVATE KEY" parses as PrivateKeyInfo; encrypted keys match neither and end here.
            if (keyObject instanceof PEMKeyPair) {
                privateKey = keyConverter.getKeyPair((PEMKeyPair) keyObject).getPrivate();
            }
            else if (keyObject instanceof PrivateKeyInfo){
                privateKey = keyConverter.getPrivateKey((PrivateKeyInfo) keyObject);
            } else {
                logSevere("Cannot open SSL key file " + keyPath + ". Found in file: " + keyObject);
                return;
            }

            PEMParser pemParser = new PEMParser(certReader);
            Security.addProvider(new BouncyCastleProvider());
            JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider("BC");
            List<X509Certificate> certificates = new ArrayList<>();
            Object certObject = pemParser.readObject();
            // Reads every PEM block in the certificate file, so a leaf followed by intermediates
            // becomes a full chain kept in file order; the chain passed to setKeyEntry must start
            // with the certificate for the private key.
            do {
                certificates.add(certConverter.getCertificate((X509CertificateHolder) certObject));
            } while((certObject = pemParser.readObject()) != null);

            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null, null);
            // The entry and the store share PASSWORD, so whatever opens this keystore must supply
            // that value for both.
            keyStore.setKeyEntry(getController().getDistribution().getName(),
                privateKey, PASSWORD.toCharArray(), certificates.toArray(new X509Certificate[0]));
            keyStore.store(keyStoreOut, PASSWORD.toCharArray());
        }
        catch(IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            logSevere(e.getClass().getSimpleName() + " thrown during SSL web certificate import", e);
        }

        logInfo("Imported new SSL web certificate to " + keystorePath);
    }

    /**
     * @return path to the imported server keystore.
     */
    @NotNull
    public Path getServerKeyStorePath() {
        // Only resolves the location; the file exists only after a successful import.
        Path server = ServerServices.getInstance(getController()).getServerFolder().
            getMaintenanceFolder().getLocalBase();
        return server.resolve(SERVER_KEYSTORE_FILE);
    }
}
