// Stand-in for the external support-upload host, which is not rebuilt: a plain HTTPS server on
// 127.0.0.1 that takes the two POST /upload requests of a support message (the payload named by
// X-FILENAME, then "<name>.commit" carrying the payload's MD5) and stores them in a folder; a
// commit whose MD5 does not match the stored payload is refused. It asks for no sign-in.
// It makes a self-signed certificate for 127.0.0.1 at start and writes it to a trust store (JKS,
// password "changeit") for the server's -Djavax.net.ssl.trustStore.
// Start: SupportUploadStandInServer <port> <upload dir> <trust store file>; then set
// nav.support.upload.host=127.0.0.1 and nav.support.upload.port=<port>.
package com.wellerix.standin.support;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public class SupportUploadStandInServer {

  private static final char[] PASSWORD = "changeit".toCharArray();

  private final File dir;
  private final HttpsServer server;

  public SupportUploadStandInServer(int port, File dir, File trustStore)
      throws IOException, GeneralSecurityException {
    this.dir = dir;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keys = generator.generateKeyPair();
    X500Name name = new X500Name("CN=127.0.0.1");
    long now = System.currentTimeMillis();
    AlgorithmIdentifier sha256WithRsa =
        new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
    V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
    tbs.setSerialNumber(new ASN1Integer(now));
    tbs.setSignature(sha256WithRsa);
    tbs.setIssuer(name);
    tbs.setSubject(name);
    tbs.setStartDate(new Time(new Date(now - 60000L)));
    tbs.setEndDate(new Time(new Date(now + 365L * 86400000L)));
    tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
    tbs.setExtensions(new Extensions(new Extension(Extension.subjectAlternativeName, false,
        new DEROctetString(new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1"))))));
    TBSCertificate tbsCert = tbs.generateTBSCertificate();
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(keys.getPrivate());
    signature.update(tbsCert.getEncoded());
    ASN1EncodableVector certificate = new ASN1EncodableVector();
    certificate.add(tbsCert);
    certificate.add(sha256WithRsa);
    certificate.add(new DERBitString(signature.sign()));
    X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(new DERSequence(certificate).getEncoded()));

    KeyStore keyStore = KeyStore.getInstance("JKS");
    keyStore.load(null, null);
    keyStore.setKeyEntry("standin", keys.getPrivate(), PASSWORD, new Certificate[] { cert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, PASSWORD);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    KeyStore trusted = KeyStore.getInstance("JKS");
    trusted.load(null, null);
    trusted.setCertificateEntry("standin", cert);
    OutputStream out = new FileOutputStream(trustStore);
    try {
      trusted.store(out, PASSWORD);
    } finally {
      out.close();
    }

    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/upload", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          reply(exchange, upload(exchange));
        } finally {
          exchange.close();
        }
      }
    });
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      System.err.println("usage: SupportUploadStandInServer <port> <upload dir> <trust store>");
      System.exit(2);
    }
    SupportUploadStandInServer s = new SupportUploadStandInServer(Integer.parseInt(args[0]),
        new File(args[1]), new File(args[2]));
    System.out.println("Support upload stand-in listening on https://127.0.0.1:" + s.getPort()
        + "/upload");
  }

  /** Stores the payload, or checks a commit against it; returns the status. */
  private int upload(HttpExchange exchange) throws IOException {
    byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
    String name = exchange.getRequestHeaders().getFirst("X-FILENAME");
    if (!"POST".equals(exchange.getRequestMethod()) || name == null || name.contains("/")
        || name.contains("\\") || name.startsWith(".")) {
      return 400;
    }
    if (name.endsWith(".commit")) {
      File payload = new File(dir, name.substring(0, name.length() - ".commit".length()));
      if (!payload.isFile() || !DigestUtils.md5Hex(FileUtils.readFileToByteArray(payload))
          .equals(new String(body, StandardCharsets.UTF_8))) {
        return 400;
      }
    }
    FileUtils.writeByteArrayToFile(new File(dir, name), body);
    System.out.println("Support upload stand-in stored " + name);
    return 200;
  }

  private static void reply(HttpExchange exchange, int status) throws IOException {
    exchange.sendResponseHeaders(status, -1);
  }
}
