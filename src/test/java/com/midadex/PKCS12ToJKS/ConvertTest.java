/*
 * Tests the convert tool end to end by building PKCS12 keystores with the JDK's keytool and
 * running convert as a separate java process. run starts each process with stderr merged into
 * stdout, stores the combined text in the shared output field and returns the exit code; keytool
 * and convert only put the executable and fixed arguments before the caller's. Each check on
 * output must follow the call it concerns, since every later run overwrites the field. Each test
 * calls source first to create its input file.
 */
package com.midadex.PKCS12ToJKS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs convert as its users do, as a child java process, on PKCS12 files made with keytool.
public class ConvertTest {

  /**
   * Each test gets a fresh directory, so a dest.jks written by one test never exists at the start
   * of another.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String output;

  private int run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reading all output before waitFor keeps the child from stalling on a full pipe.
    output = new String(process.getInputStream().readAllBytes());
    return process.waitFor();
  }

  private int keytool(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, command, 1, args.length);
    return run(command);
  }

  private int convert(String... args) throws Exception {
    // Four slots come before the arguments: the java executable, "-cp", the classpath and the main
    // class; the relative classpath requires running from the project root after compiling.
    String[] command = new String[args.length + 4];
    command[0] = System.getProperty("java.home") + "/bin/java";
    command[1] = "-cp";
    command[2] = "target/classes";
    command[3] = "com.midadex.PKCS12ToJKS.convert";
    System.arraycopy(args, 0, command, 4, args.length);
    return run(command);
  }

  // A PKCS12 file holding the private key entry "mykey" and the trusted certificate entry "trusted".
  private String source() throws Exception {
    String p12 = tmp.getRoot() + "/source.p12", cer = tmp.getRoot() + "/mykey.cer";
    // The pair's certificate is exported and re-imported under a second alias, so the file holds
    // both kinds of entry with one certificate.
    assertEquals(0, keytool("-genkeypair", "-alias", "mykey", "-keyalg", "RSA", "-dname", "CN=test",
        "-storetype", "PKCS12", "-keystore", p12, "-storepass", "sourcepass"));
    assertEquals(0, keytool("-exportcert", "-alias", "mykey", "-file", cer, "-keystore", p12,
        "-storepass", "sourcepass"));
    assertEquals(0, keytool("-importcert", "-noprompt", "-alias", "trusted", "-file", cer,
        "-keystore", p12, "-storepass", "sourcepass"));
    return p12;
  }

  @Test
  public void convertsEveryEntry() throws Exception {
    String p12 = source(), jks = tmp.getRoot() + "/dest.jks";
    assertEquals(output, 0, convert(p12, "sourcepass", jks, "destpass"));
    assertTrue(output, output.contains("importing key mykey"));
    assertTrue(output, output.contains("importing certificate trusted"));

    KeyStore in = KeyStore.getInstance("PKCS12"), out = KeyStore.getInstance("JKS");
    in.load(new FileInputStream(p12), "sourcepass".toCharArray());
    out.load(new FileInputStream(jks), "destpass".toCharArray());
    assertTrue(out.isCertificateEntry("trusted"));
    assertEquals(in.getCertificate("trusted"), out.getCertificate("trusted"));
    PrivateKey key = (PrivateKey) out.getKey("mykey", "destpass".toCharArray());
    assertNotNull(key);
    // Keys are compared by encoded bytes because the two stores return different key objects.
    assertArrayEquals(in.getKey("mykey", "sourcepass".toCharArray()).getEncoded(), key.getEncoded());
    assertArrayEquals(in.getCertificateChain("mykey"), out.getCertificateChain("mykey"));
  }

  @Test
  public void stopsOnBadRequests() throws Exception {
    String p12 = source(), jks = tmp.getRoot() + "/dest.jks";
    // With only three arguments convert prints its usage text yet still exits 0.
    assertEquals(0, convert(p12, "sourcepass", jks));
    assertTrue(output, output.startsWith("Usage: convert"));

    File existing = tmp.newFile("existing.jks");
    Files.write(existing.toPath(), "kept".getBytes());
    // An existing destination also gives exit 0, and its bytes must stay untouched.
    assertEquals(0, convert(p12, "sourcepass", existing.getPath(), "destpass"));
    assertEquals("kept", new String(Files.readAllBytes(existing.toPath())));

    assertEquals(1, convert(tmp.getRoot() + "/missing.p12", "sourcepass", jks, "destpass"));
    assertEquals(1, convert(p12, "", jks, "destpass"));
    assertEquals(1, convert(p12, "sourcepass", jks, ""));
    assertEquals(1, convert(p12, "wrongpass", jks, "destpass"));

    String secret = tmp.getRoot() + "/secret.p12";
    assertEquals(0, keytool("-genseckey", "-alias", "secret", "-keyalg", "AES", "-keysize", "128",
        "-storetype", "PKCS12", "-keystore", secret, "-storepass", "sourcepass"));
    // A store holding an AES secret key entry must fail with exit 1 and leave no destination file.
    assertEquals(1, convert(secret, "sourcepass", jks, "destpass"));
    assertFalse(new File(jks).exists());
  }

}
